/*
 * Tests the pooled MySQL connection source against a live server. One test checks that a borrowed
 * connection answers SELECT 1 and that the success flag stays true. The other uses a wrong
 * password: every getConnection throws, yet the flag stays true through three failures in a row
 * and only turns false on the fourth.
 */
package fr.fenvavio.sgbd.MySQL;

import static fr.fenvavio.sgbd.TestServers.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

class MySQLDataSourceManagerTest {

	@Test
	void poolHandsWorkingConnection() throws Exception {
		MySQLDataSourceManager pool = new MySQLDataSourceManager(MYSQL_URL, USER, PASSWORD);
		try (Connection connection = pool.getConnection()) {
			assertEquals(List.of("1"), values(connection.createStatement().executeQuery("SELECT 1")));
		}
		assertTrue(pool.isLastConnectionSuccess());
		pool.closeConnection();
	}

	@Test
	void fourthFailureInARowIsReported() throws Exception {
		MySQLDataSourceManager pool = new MySQLDataSourceManager(MYSQL_URL, USER, PASSWORD + "-wrong");
		for (int failure = 1; failure <= 3; failure++) {
			assertThrows(SQLException.class, pool::getConnection);
			assertTrue(pool.isLastConnectionSuccess(), "after failure " + failure);
		}
		assertThrows(SQLException.class, pool::getConnection);
		assertFalse(pool.isLastConnectionSuccess());
		pool.closeConnection();
	}
}
