/*
 * Tests a full dump-and-restore round trip through MySQLTools on the live server. It creates two
 * tables and passes dump_skip as ignored. It then checks that the folder holds only backup.sql,
 * that the dump creates and fills dump_keep and never names dump_skip, and that a restore after
 * changes brings back the dumped rows.
 */
package fr.fenvavio.sgbd.MySQL;

import static fr.fenvavio.sgbd.TestServers.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MySQLToolsTest {

	@Test
	void dumpLeavesIgnoredTableOutAndRestoreBringsRowsBack(@TempDir Path folder) throws Exception {
		mysql("DROP TABLE IF EXISTS dump_keep", "DROP TABLE IF EXISTS dump_skip",
				"CREATE TABLE dump_keep (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20), price DECIMAL(5,2), data BLOB)",
				"INSERT INTO dump_keep (name, price, data) VALUES ('it''s', 1.50, X'00ff'), ('back\\\\slash', NULL, NULL)",
				"CREATE TABLE dump_skip (id INT PRIMARY KEY)", "INSERT INTO dump_skip VALUES (7)");
		// CONCAT_WS skips NULLs, so the rows read 1|it's|1.50|00FF and 2|back\slash, and HEX makes
		// the blob comparable as text.
		String rows = "SELECT CONCAT_WS('|', id, name, price, HEX(data)) FROM dump_keep ORDER BY id";
		List<String> dumped = mysqlColumn(rows);
		String address = HOST + ":" + MYSQL_PORT;

		assertTrue(MySQLTools.dump(address, DATABASE, USER, PASSWORD, folder.toString(), "backup.sql", List.of("dump_skip")));
		try (Stream<Path> files = Files.walk(folder)) {
			// The sorted walk must list only the folder and its one file, so the dump may leave
			// nothing else behind.
			assertEquals(List.of(folder, folder.resolve("backup.sql")), files.sorted().collect(Collectors.toList()));
		}
		String sql = Files.readString(folder.resolve("backup.sql"));
		assertTrue(sql.contains("CREATE TABLE IF NOT EXISTS `dump_keep`"), sql);
		assertTrue(sql.contains("INSERT INTO `dump_keep`"), sql);
		assertFalse(sql.contains("dump_skip"), sql);

		// After a rename and an extra row, the restored table must equal the dumped rows exactly.
		mysql("UPDATE dump_keep SET name = 'changed'", "INSERT INTO dump_keep (name) VALUES ('new')");
		assertTrue(MySQLTools.restore(address, DATABASE, USER, PASSWORD, folder.toString(), "backup.sql"));
		assertEquals(dumped, mysqlColumn(rows));
	}
}
