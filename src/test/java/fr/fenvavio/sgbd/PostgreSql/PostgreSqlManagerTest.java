/*
 * Tests PostgreSqlManager and the static PostgreSQLQuery helpers against a live PostgreSQL server,
 * with a pg_t table recreated before each test. The tests cover updates, counts, batches and
 * queries, and a failed batch that rolls back while the manager stays usable. They also cover the
 * schema tree, a wrong password that gives false, -1 or null, reopening after close, and reading
 * generated keys by column name.
 */
package fr.fenvavio.sgbd.PostgreSql;

import static fr.fenvavio.sgbd.TestServers.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PostgreSqlManagerTest {
	private PostgreSqlManager manager;

	@BeforeEach
	void open() throws Exception {
		// Dropping the table drops its SERIAL sequence too, so ids begin at 1 in each test.
		postgres("DROP TABLE IF EXISTS pg_t", "CREATE TABLE pg_t (id SERIAL PRIMARY KEY, name VARCHAR(20))");
		manager = new PostgreSqlManager(PG_URL, USER, PASSWORD);
	}

	@AfterEach
	void close() {
		manager.closeConnection();
	}

	@Test
	void executesUpdatesQueriesAndBatches() throws Exception {
		assertTrue(manager.isValidPostgreSQL());
		assertTrue(manager.executePostgreSQLUpdateQuery("INSERT INTO pg_t (name) VALUES ('a'), ('b')"));
		// || is PostgreSQL string concatenation; both rows change, giving ax and bx.
		assertEquals(2, manager.executePostgreSQLUpdateQueryCount("UPDATE pg_t SET name = name || 'x'"));
		// The insert adds c and the delete removes ax, each touching one row.
		assertArrayEquals(new int[] { 1, 1 }, manager.executePostgreSQLBatch(new ArrayList<>(List.of(
				"INSERT INTO pg_t (name) VALUES ('c')", "DELETE FROM pg_t WHERE name = 'ax'"))));
		ResultSet rows = manager.executePostgreSQLQuery("SELECT name FROM pg_t ORDER BY id");
		// Two rows remain, bx and c; values then reads both, so the count must not use them up.
		assertEquals(2, PostgreSQLQuery.getStructureSize(rows));
		assertEquals(List.of("bx", "c"), values(rows));
		manager.closeResultSet(rows);
		assertTrue(rows.isClosed());
	}

	@Test
	void failedBatchKeepsNoRowAndLeavesManagerUsable() throws Exception {
		assertNull(manager.executePostgreSQLBatch(new ArrayList<>(List.of(
				"INSERT INTO pg_t (name) VALUES ('a')", "INSERT INTO pg_missing VALUES (1)"))));
		// Nothing from the batch is committed, so the first insert was undone along with the
		// failing second one.
		assertEquals(List.of(), postgresColumn("SELECT name FROM pg_t"));
		assertTrue(manager.isValidPostgreSQL());
		// PostgreSQL refuses further statements in a transaction after an error until it ends, so
		// this insert succeeding shows the failed batch was closed off.
		assertTrue(manager.executePostgreSQLUpdateQuery("INSERT INTO pg_t (name) VALUES ('b')"));
		assertEquals(List.of("b"), postgresColumn("SELECT name FROM pg_t"));
	}

	@Test
	void databaseTreeDescribesCurrentDatabase() {
		DefaultMutableTreeNode root = PostgreSQLQuery.getDatabase(manager.getM_connection());
		TreeNode table = child(child(root, DATABASE), "TABLE - pg_t");
		// Columns follow the table definition: index 0 is id and index 1 is name.
		assertEquals("FIEDS - name", table.getChildAt(1).toString());
		// PostgreSQL reports VARCHAR as character varying, while the labels match the MySQL tree,
		// with empty key and extra.
		assertEquals(List.of("Type - character varying(20)", "Null - YES", "Key - ", "Default - null", "Extra - "),
				children(table.getChildAt(1)));
		assertEquals("Key - PRI", table.getChildAt(0).getChildAt(2).toString());
	}

	@Test
	void wrongPasswordLeavesItInvalid() {
		PostgreSqlManager refused = new PostgreSqlManager(PG_URL, USER, PASSWORD + "-wrong");
		assertFalse(refused.isValidPostgreSQL());
		assertFalse(refused.executePostgreSQLUpdateQuery("INSERT INTO pg_t (name) VALUES ('a')"));
		assertEquals(-1, refused.executePostgreSQLUpdateQueryCount("DELETE FROM pg_t"));
		assertNull(refused.executePostgreSQLUpdateQueryResultSet("INSERT INTO pg_t (name) VALUES ('a')"));
		assertNull(refused.executePostgreSQLQuery("SELECT 1"));
		assertNull(refused.executePostgreSQLBatch(new ArrayList<>(List.of("SELECT 1"))));
	}

	@Test
	void reopensAfterClose() {
		Connection first = manager.getM_connection();
		manager.closeConnection();
		assertFalse(manager.isValidPostgreSQL());
		// Expected to open a new connection on the same manager rather than reuse the closed one.
		manager.getInstancePostgreSQL(PG_URL, USER, PASSWORD);
		assertNotSame(first, manager.getM_connection());
		assertTrue(manager.isValidPostgreSQL());
	}

	@Test
	void insertReturnsNewKey() throws Exception {
		List<String> keys = new ArrayList<>();
		for (String name : List.of("a", "b")) {
			ResultSet key = manager.executePostgreSQLUpdateQueryResultSet("INSERT INTO pg_t (name) VALUES ('" + name + "')");
			assertTrue(key.next());
			// The key is read by the column name id rather than by position.
			keys.add(key.getString("id"));
			manager.closeResultSet(key);
		}
		assertEquals(postgresColumn("SELECT id FROM pg_t ORDER BY name"), keys);
		assertNotEquals(keys.get(0), keys.get(1));
	}
}
