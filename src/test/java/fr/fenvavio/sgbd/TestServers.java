package fr.fenvavio.sgbd;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * Connection settings the tests read from the environment, defaulting to the servers that
 * .ci/servers starts on this machine.
 */
public final class TestServers {
	public static final String HOST = env("SGBD_HOST", "localhost");
	public static final String MYSQL_PORT = env("SGBD_MYSQL_PORT", "3306");
	public static final String PG_PORT = env("SGBD_PG_PORT", "5432");
	public static final String USER = env("SGBD_USER", "sgbd");
	public static final String PASSWORD = env("SGBD_PASSWORD", "sgbd");
	public static final String DATABASE = env("SGBD_DATABASE", "sgbd");
	/** The "//host:port/database" form that the managers append to their JDBC prefix. */
	public static final String MYSQL_URL = "//" + HOST + ":" + MYSQL_PORT + "/" + DATABASE;
	public static final String PG_URL = "//" + HOST + ":" + PG_PORT + "/" + DATABASE;

	private TestServers() {
	}

	private static String env(String name, String fallback) {
		String value = System.getenv(name);
		return value == null || value.isEmpty() ? fallback : value;
	}

	/** Runs statements on a second, plain JDBC connection to the MySQL server. */
	public static void mysql(String... sql) throws SQLException {
		run("jdbc:mysql:" + MYSQL_URL, sql);
	}

	public static void postgres(String... sql) throws SQLException {
		run("jdbc:postgresql:" + PG_URL, sql);
	}

	/** The first column of every row, read on a second connection: what is committed. */
	public static List<String> mysqlColumn(String query) throws SQLException {
		return column("jdbc:mysql:" + MYSQL_URL, query);
	}

	public static List<String> postgresColumn(String query) throws SQLException {
		return column("jdbc:postgresql:" + PG_URL, query);
	}

	private static void run(String url, String... sql) throws SQLException {
		try (Connection c = DriverManager.getConnection(url, USER, PASSWORD); Statement s = c.createStatement()) {
			for (String statement : sql) {
				s.execute(statement);
			}
		}
	}

	private static List<String> column(String url, String query) throws SQLException {
		try (Connection c = DriverManager.getConnection(url, USER, PASSWORD);
				ResultSet rs = c.createStatement().executeQuery(query)) {
			return values(rs);
		}
	}

	/** The names of a tree node's children, in order. */
	public static List<String> children(TreeNode node) {
		List<String> names = new ArrayList<>();
		for (TreeNode child : Collections.list(node.children())) {
			names.add(child.toString());
		}
		return names;
	}

	public static TreeNode child(TreeNode node, String name) {
		return Collections.list(node.children()).stream().filter(c -> c.toString().equals(name)).findFirst()
				.orElseThrow(() -> new AssertionError(name + " not in " + children(node)));
	}

	public static List<String> values(ResultSet rs) throws SQLException {
		List<String> values = new ArrayList<>();
		while (rs.next()) {
			values.add(rs.getString(1));
		}
		return values;
	}
}
