/*
 * Tests MySQLManagerThrowable on a mt_t table recreated before each test; this manager is expected
 * to throw SQLException where MySQLManager returns false or null. The tests cover plain execution
 * and rejected SQL, reconnecting on demand after closeConnection, blocking while another thread
 * holds the manager's lock, the schema tree, constructor failure, generated keys and
 * all-or-nothing batches. Committed data is checked through TestServers' second connection.
 */
package fr.fenvavio.sgbd.MySQL;

import static fr.fenvavio.sgbd.TestServers.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MySQLManagerThrowableTest {
	private MySQLManagerThrowable manager;

	@BeforeEach
	void open() throws Exception {
		mysql("DROP TABLE IF EXISTS mt_t", "CREATE TABLE mt_t (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20))");
		manager = new MySQLManagerThrowable(MYSQL_URL, USER, PASSWORD);
	}

	@AfterEach
	void close() throws SQLException {
		manager.closeConnection();
	}

	@Test
	void executesAndThrowsBadSql() throws Exception {
		assertTrue(manager.executeMySQLUpdateQuery("INSERT INTO mt_t (name) VALUES ('a'), ('b')"));
		assertEquals(2, manager.executeMySQLUpdateQueryCount("UPDATE mt_t SET name = UPPER(name)"));
		assertArrayEquals(new int[] { 1 }, manager.executeMySQLBatch(new ArrayList<>(List.of("DELETE FROM mt_t WHERE name = 'B'"))));
		ResultSet rows = manager.executeMySQLQuery("SELECT name FROM mt_t");
		Statement statement = rows.getStatement();
		// Counting must not use up the rows: values reads the same set straight afterwards and
		// still finds A, the only row left after B was deleted.
		assertEquals(1, manager.getStructureSize(rows));
		assertEquals(List.of("A"), values(rows));
		manager.closeResultSet(rows);
		assertTrue(statement.isClosed());
		// SELEC is not a keyword, so the server rejects the query and the manager must pass the
		// error on.
		assertThrows(SQLException.class, () -> manager.executeMySQLQuery("SELEC name FROM mt_t"));
		assertThrows(SQLException.class, () -> manager.executeMySQLUpdateQuery("INSERT INTO mt_missing VALUES (1)"));
	}

	@Test
	void reconnectsAfterClose() throws Exception {
		manager.closeConnection();
		// After the close, getConnection gives null, yet the next update is expected to open a
		// connection by itself.
		assertNull(manager.getConnection());
		assertTrue(manager.executeMySQLUpdateQuery("INSERT INTO mt_t (name) VALUES ('a')"));
		assertEquals(List.of("a"), mysqlColumn("SELECT name FROM mt_t"));
	}

	@Test
	void waitsWhileAnotherThreadHoldsTheLock() throws Exception {
		// The test thread holds the lock and closes the connection, so the worker must both wait
		// and reconnect.
		manager.lock();
		manager.closeConnection();
		CompletableFuture<Boolean> insert = CompletableFuture.supplyAsync(() -> {
			try {
				return manager.executeMySQLUpdateQuery("INSERT INTO mt_t (name) VALUES ('a')");
			} catch (SQLException e) {
				// Wrapping lets the checked exception leave the supplier; get would then throw an
				// ExecutionException whose cause is the SQLException.
				throw new CompletionException(e);
			}
		});
		// The worker gets half a second to run and must still be pending, because the lock is
		// held.
		Thread.sleep(500);
		assertFalse(insert.isDone());
		manager.unlock();
		// Releasing the lock must let the blocked insert finish within ten seconds and return
		// true.
		assertTrue(insert.get(10, TimeUnit.SECONDS));
		assertEquals(List.of("a"), mysqlColumn("SELECT name FROM mt_t"));
	}

	@Test
	void databaseTreeDescribesCurrentDatabase() throws Exception {
		// The tree is expected to nest the database, then "TABLE - name", then "FIEDS - column"
		// nodes, with the key label as each column's third child.
		DefaultMutableTreeNode root = manager.getDatabase(manager.getConnection());
		TreeNode table = child(child(root, DATABASE), "TABLE - mt_t");
		assertEquals("FIEDS - id", table.getChildAt(0).toString());
		assertEquals("Key - PRI", table.getChildAt(0).getChildAt(2).toString());
	}

	@Test
	void wrongPasswordThrowsFromConstructor() {
		assertThrows(SQLException.class, () -> new MySQLManagerThrowable(MYSQL_URL, USER, PASSWORD + "-wrong"));
	}

	@Test
	void insertReturnsNewKey() throws Exception {
		List<String> keys = new ArrayList<>();
		for (String name : List.of("a", "b")) {
			ResultSet key = manager.executeMySQLUpdateQueryResultSet("INSERT INTO mt_t (name) VALUES ('" + name + "')");
			assertTrue(key.next());
			keys.add(key.getString(1));
			manager.closeResultSet(key);
		}
		// Ordering by name puts a's id before b's, the same order in which the keys were
		// collected.
		assertEquals(mysqlColumn("SELECT id FROM mt_t ORDER BY name"), keys);
		assertNotEquals(keys.get(0), keys.get(1));
	}

	@Test
	void failedBatchKeepsNoRowAndLeavesAutoCommit() throws Exception {
		// Here the failed batch throws instead of returning null.
		assertThrows(SQLException.class, () -> manager.executeMySQLBatch(new ArrayList<>(List.of(
				"INSERT INTO mt_t (name) VALUES ('a')", "INSERT INTO mt_missing VALUES (1)"))));
		assertEquals(List.of(), mysqlColumn("SELECT name FROM mt_t"));
		// The row is read on the second connection, so it only appears if the manager commits each
		// statement again after the failed batch.
		assertTrue(manager.executeMySQLUpdateQuery("INSERT INTO mt_t (name) VALUES ('b')"));
		assertEquals(List.of("b"), mysqlColumn("SELECT name FROM mt_t"));
	}
}
