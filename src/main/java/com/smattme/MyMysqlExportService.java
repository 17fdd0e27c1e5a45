/*
 * Builds a SQL dump of one MySQL database as a single string and writes it to a file. export takes
 * the database name from the JDBC URL and opens one connection and statement. For each table not
 * ignored, it appends a CREATE TABLE chunk followed by one INSERT chunk of the table's rows, then
 * appends each kept view's CREATE VIEW. showCreate, appendInserts and value all work through that
 * one Statement, and each query's ResultSet is closed before the next query runs. clearTempFiles
 * relies on the sqlFile that export sets.
 */
package com.smattme;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This project's export service, placed beside mysql-backup4j's classes to use MysqlBaseService's
 * helpers. It writes MysqlExportService's format, each statement between the "-- start" and
 * "-- end" lines that MysqlImportService splits on, and leaves out the tables and views the caller
 * names.
 */
public class MyMysqlExportService {
	private static final Logger _log = LoggerFactory.getLogger(MyMysqlExportService.class);

	private final Properties properties;
	/**
	 * Keeps the previous export's text until an export gets through its whole database block; an
	 * export that throws before then leaves it unchanged.
	 */
	private String generatedSql = "";
	/**
	 * Set by export once the file path is chosen; clearTempFiles deletes the file and resets this
	 * to null.
	 */
	private File sqlFile = null;

	public MyMysqlExportService(Properties properties) {
		this.properties = properties;
	}

	/**
	 * Generates the structure and rows of every table, then every view, of the connection string's
	 * database, except those in ignoreTables, and writes them to a temporary file under TEMP_DIR.
	 */
	public void export(List<String> ignoreTables) throws IOException, SQLException, ClassNotFoundException {
		String jdbcURL = properties.getProperty(MysqlExportService.JDBC_CONNECTION_STRING);
		String database = jdbcURL.substring(jdbcURL.lastIndexOf('/') + 1);
		if (database.contains("?")) {
			database = database.substring(0, database.indexOf('?'));
		}
		// parseBoolean turns a missing property (null), or any text other than true in any case,
		// into false.
		boolean addIfNotExists = Boolean.parseBoolean(properties.getProperty(MysqlExportService.ADD_IF_NOT_EXISTS));

		StringBuilder sql = new StringBuilder("-- Dump of database ").append(database).append('\n');
		try (Connection connection = MysqlBaseService.connectWithURL(properties.getProperty(MysqlExportService.DB_USERNAME),
				properties.getProperty(MysqlExportService.DB_PASSWORD), jdbcURL,
				properties.getProperty(MysqlExportService.JDBC_DRIVER_NAME));
				Statement stmt = connection.createStatement()) {
			TablesResponse tablesAndViews = MysqlBaseService.getAllTablesAndViews(database, stmt);
			for (String table : tablesAndViews.getTables()) {
				// Names are matched exactly and case-sensitively; a null list keeps every table.
				if (ignoreTables != null && ignoreTables.contains(table)) {
					continue;
				}
				String create = showCreate(stmt, "TABLE", table);
				if (addIfNotExists) {
					// The anchored pattern only rewrites the statement's opening clause, never
					// text inside the column definitions.
					create = create.replaceFirst("^CREATE TABLE", "CREATE TABLE IF NOT EXISTS");
				}
				// Structure goes before rows, so replaying the dump in order creates each table
				// before inserting into it.
				appendChunk(sql, "table dump : " + table, create);
				appendInserts(sql, stmt, table);
			}
			// Views come after all tables, so when the dump is replayed every table exists before
			// any view is created.
			for (String view : tablesAndViews.getViews()) {
				if (ignoreTables == null || !ignoreTables.contains(view)) {
					appendChunk(sql, "view dump : " + view, showCreate(stmt, "VIEW", view));
				}
			}
		}
		generatedSql = sql.toString();

		// mkdirs returns false when the folder already exists, which is why isDirectory is checked
		// first.
		File sqlFolder = new File(properties.getProperty(MysqlExportService.TEMP_DIR), "sql");
		if (!sqlFolder.isDirectory() && !sqlFolder.mkdirs()) {
			throw new IOException("Unable to create temp dir: " + sqlFolder.getAbsolutePath());
		}
		// The same database always gives the same file name, and Files.writeString truncates an
		// existing file, so a later export overwrites the earlier one.
		sqlFile = new File(sqlFolder, database + "_database_dump.sql");
		Files.writeString(sqlFile.toPath(), generatedSql);
		_log.debug("Export of {} written to {}", database, sqlFile.getAbsolutePath());
	}

	public String getGeneratedSql() {
		return generatedSql;
	}

	/**
	 * Deletes the temporary SQL file of the last export, and its folder once empty.
	 */
	public void clearTempFiles() {
		// The folder is removed only after the file itself is deleted; File.delete fails on a
		// folder that still holds other files and leaves them in place.
		if (sqlFile != null && sqlFile.delete()) {
			sqlFile.getParentFile().delete();
		}
		// Reset even when deletion failed, so a second call does nothing.
		sqlFile = null;
	}

	/**
	 * Doubles inner backticks before wrapping, so a`b becomes `a``b`.
	 */
	private static String quoteName(String name) {
		return "`" + name.replace("`", "``") + "`";
	}

	private static String showCreate(Statement stmt, String kind, String name) throws SQLException {
		// Column 1 of SHOW CREATE's result is the name and column 2 is the statement text.
		try (ResultSet rs = stmt.executeQuery("SHOW CREATE " + kind + " " + quoteName(name))) {
			rs.next();
			return rs.getString(2);
		}
	}

	private static void appendChunk(StringBuilder sql, String label, String statement) {
		// The semicolon is added here, so the statement passed in must not end with one.
		sql.append('\n').append(MysqlBaseService.SQL_START_PATTERN).append(' ').append(label).append('\n')
				.append(statement).append(";\n")
				.append(MysqlBaseService.SQL_END_PATTERN).append(' ').append(label).append('\n');
	}

	/**
	 * All the rows of a table go into one INSERT; an empty table gives none.
	 */
	private static void appendInserts(StringBuilder sql, Statement stmt, String table) throws SQLException {
		// Rows are gathered first because the column list is only written when there is at least
		// one row.
		StringBuilder insert = new StringBuilder();
		try (ResultSet rs = stmt.executeQuery("SELECT * FROM " + quoteName(table))) {
			ResultSetMetaData metaData = rs.getMetaData();
			while (rs.next()) {
				// The builder's length acts as the first-row flag, so two rows give (1, 'a'),\n(2,
				// 'b').
				insert.append(insert.length() == 0 ? "" : ",\n").append('(');
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					insert.append(i > 1 ? ", " : "").append(value(rs, i, metaData.getColumnType(i)));
				}
				insert.append(')');
			}
			if (insert.length() > 0) {
				StringBuilder columns = new StringBuilder();
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					columns.append(i > 1 ? ", " : "").append(quoteName(metaData.getColumnName(i)));
				}
				appendChunk(sql, "table insert : " + table,
						"INSERT INTO " + quoteName(table) + " (" + columns + ") VALUES\n" + insert);
			}
		}
	}

	/**
	 * Renders one cell as a SQL literal chosen by its JDBC type; a SQL NULL becomes the bare word
	 * NULL in every branch.
	 */
	private static String value(ResultSet rs, int column, int type) throws SQLException {
		switch (type) {
		case Types.BIT:
		case Types.BOOLEAN:
			// getLong returns 0 for both a stored 0 and NULL, so wasNull is what tells them apart;
			// true is written as 1.
			long bits = rs.getLong(column);
			return rs.wasNull() ? "NULL" : Long.toString(bits);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			byte[] bytes = rs.getBytes(column);
			// Bytes 00 and ff give X'00ff', so binary data needs no escaping.
			return bytes == null ? "NULL" : "X'" + HexFormat.of().formatHex(bytes) + "'";
		default:
			String text = rs.getString(column);
			if (text == null) {
				return "NULL";
			}
			switch (type) {
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.DECIMAL:
			case Types.NUMERIC:
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
				return text;
			default:
				// Backslashes are doubled before quotes are escaped, so the backslash added for a
				// quote is not doubled again: it's becomes 'it\'s'.
				return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
			}
		}
	}
}
