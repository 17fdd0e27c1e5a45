/*
 * Tests MySQLManager against a live MySQL server; the wrong-password test shows it reports failure
 * through false, -1 or null rather than exceptions. Each test recreates the mm_t table through
 * TestServers' second plain connection and closes the manager afterwards. Committed results are
 * read back through that second connection, not through the manager's own session.
 */
package fr.fenvavio.sgbd.MySQL;

import static fr.fenvavio.sgbd.TestServers.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MySQLManagerTest {
	private MySQLManager manager;

	@BeforeEach
	void open() throws Exception {
		// Dropping and recreating the table resets AUTO_INCREMENT, so ids start at 1 in every
		// test.
		mysql("DROP TABLE IF EXISTS mm_t", "CREATE TABLE mm_t (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20))");
		manager = new MySQLManager(MYSQL_URL, USER, PASSWORD);
	}

	@AfterEach
	void close() {
		manager.closeConnection();
	}

	@Test
	void validUntilClosed() {
		assertTrue(manager.isValidMySQL());
		assertTrue(manager.isValidMySQL(2));
		manager.closeConnection();
		assertFalse(manager.isValidMySQL());
		assertFalse(manager.isValidMySQL(2));
	}

	@Test
	void updatesQueriesAndPreparedStatements() throws Exception {
		assertTrue(manager.executeMySQLUpdateQuery("INSERT INTO mm_t (name) VALUES ('a'), ('b')"));
		// Both rows from the previous insert match, so the count is 2, and they become ax and bx.
		assertEquals(2, manager.executeMySQLUpdateQueryCount("UPDATE mm_t SET name = CONCAT(name, 'x')"));

		ResultSet keys = manager.executeMySQLUpdateQueryResultSet("INSERT INTO mm_t (name) VALUES ('c')");
		assertTrue(keys.next());
		// The key read from the returned set must equal the id the server gave row c.
		assertEquals(mysqlColumn("SELECT id FROM mm_t WHERE name = 'c'"), List.of(keys.getString(1)));
		manager.closeResultSet(keys);

		ResultSet rows = manager.executeMySQLQuery("SELECT name FROM mm_t ORDER BY id");
		// The statement is kept before closing so the test can check that closeResultSet closes it
		// too.
		Statement statement = rows.getStatement();
		assertEquals(List.of("ax", "bx", "c"), values(rows));
		manager.closeResultSet(rows);
		assertTrue(rows.isClosed());
		assertTrue(statement.isClosed());

		PreparedStatement prepared = manager.preparStatement("SELECT name FROM mm_t WHERE id = ?");
		// With ids starting at 1, id 2 is row b, which the update renamed to bx.
		prepared.setInt(1, 2);
		assertEquals(List.of("bx"), values(prepared.executeQuery()));
		prepared.close();
	}

	@Test
	void batchCommitsWholeOrNothing() throws Exception {
		assertArrayEquals(new int[] { 1, 1 }, manager.executeMySQLBatch(new ArrayList<>(List.of(
				"INSERT INTO mm_t (name) VALUES ('a')", "INSERT INTO mm_t (name) VALUES ('b')"))));
		// The second statement targets a missing table, so null is expected and row c must be
		// rolled back with it.
		assertNull(manager.executeMySQLBatch(new ArrayList<>(List.of(
				"INSERT INTO mm_t (name) VALUES ('c')", "INSERT INTO mm_missing VALUES (1)"))));
		assertEquals(List.of("a", "b"), mysqlColumn("SELECT name FROM mm_t ORDER BY id"));
		// This row is checked on the second connection, so the test only passes if the manager
		// still commits after the failed batch.
		assertTrue(manager.executeMySQLUpdateQuery("INSERT INTO mm_t (name) VALUES ('d')"));
		assertEquals(List.of("a", "b", "d"), mysqlColumn("SELECT name FROM mm_t ORDER BY id"));
	}

	@Test
	void wrongPasswordRefusesEveryCall() {
		MySQLManager refused = new MySQLManager(MYSQL_URL, USER, PASSWORD + "-wrong");
		assertFalse(refused.isValidMySQL());
		assertFalse(refused.isValidMySQL(2));
		assertFalse(refused.executeMySQLUpdateQuery("INSERT INTO mm_t (name) VALUES ('a')"));
		assertEquals(-1, refused.executeMySQLUpdateQueryCount("DELETE FROM mm_t"));
		assertNull(refused.executeMySQLUpdateQueryResultSet("INSERT INTO mm_t (name) VALUES ('a')"));
		assertNull(refused.executeMySQLQuery("SELECT 1"));
		assertNull(refused.preparStatement("SELECT 1"));
		assertNull(refused.executeMySQLBatch(new ArrayList<>(List.of("SELECT 1"))));
	}
}
