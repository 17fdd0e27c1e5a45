/*
 * Tests the static MySQLQuery helpers on the connection a MySQLManager opened, with a q_t table
 * recreated holding three rows before each test. One test checks the schema tree: a BDD root, a
 * node for each visible database with only the current one expanded, and per-column nodes for
 * type, nullability, key, default and extra. The other checks that counting rows leaves the result
 * set readable from its first row.
 */
package fr.fenvavio.sgbd.MySQL;

import static fr.fenvavio.sgbd.TestServers.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MySQLQueryTest {
	private MySQLManager manager;
	private Connection connection;

	@BeforeEach
	void open() throws Exception {
		mysql("DROP TABLE IF EXISTS q_t",
				"CREATE TABLE q_t (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(10) DEFAULT 'x')",
				"INSERT INTO q_t (name) VALUES ('a'), ('b'), ('c')");
		manager = new MySQLManager(MYSQL_URL, USER, PASSWORD);
		connection = manager.getM_connection();
	}

	@AfterEach
	void close() {
		manager.closeConnection();
	}

	@Test
	void databaseTreeDescribesCurrentDatabaseOnly() {
		DefaultMutableTreeNode root = MySQLQuery.getDatabase(connection);
		assertEquals("BDD", root.toString());
		assertTrue(children(root).containsAll(List.of("information_schema", DATABASE)));
		// information_schema is listed but has no children, so only the connected database is
		// walked.
		assertEquals(0, child(root, "information_schema").getChildCount());

		TreeNode table = child(child(root, DATABASE), "TABLE - q_t");
		assertEquals(List.of("FIEDS - id", "FIEDS - name"), children(table));
		// A column with no declared default is expected to show "Default - null".
		assertEquals(List.of("Type - int(11)", "Null - NO", "Key - PRI", "Default - null", "Extra - auto_increment"),
				children(child(table, "FIEDS - id")));
		assertEquals(List.of("Type - varchar(10)", "Null - YES", "Key - ", "Default - x", "Extra - "),
				children(child(table, "FIEDS - name")));
	}

	@Test
	void structureSizeCountsRowsAndRewinds() throws Exception {
		ResultSet rows = manager.executeMySQLQuery("SELECT name FROM q_t ORDER BY id");
		assertEquals(3, MySQLQuery.getStructureSize(rows));
		assertEquals(List.of("a", "b", "c"), values(rows));
		manager.closeResultSet(rows);
	}
}
