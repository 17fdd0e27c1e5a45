/*
 * Keeps one JDBC connection opened through DriverManager and runs statements on it with the
 * logging helpers inherited from MySQLQuery, so failures end as log entries and sentinel returns
 * rather than exceptions. The constructors load a driver class and call getInstanceMySQL, which
 * opens the connection, or closes and reopens one that fails the ping; if opening fails,
 * m_connection stays null. Each execute method pings through isValidMySQL first and, when that
 * fails, logs a warning and returns null, false or -1 without reconnecting. Result sets from the
 * query and generated-keys methods keep their statements open until closeResultSet.
 */
package fr.fenvavio.sgbd.MySQL;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySQLManager extends MySQLQuery {
	private static final Logger _log = LoggerFactory.getLogger(MySQLManager.class);

	private Connection m_connection = null;
	private Properties m_properties = new Properties();

	public MySQLManager(String sUrl, String sUser, String sPwd) {
		try {
			// A missing driver class is only logged; the constructor still tries to connect.
			Class.forName("org.gjt.mm.mysql.Driver");
	    } catch (ClassNotFoundException e) {
	      _log.warn("MySQL", e);
	    }
	    getInstanceMySQL(sUrl, sUser, sPwd, 5);
	}

	@Deprecated
	public MySQLManager(String sUrl, String sUser, String sPwd, Logger m_logger) {
		try {
			Class.forName("org.gjt.mm.mysql.Driver");
		}
		catch (ClassNotFoundException e) {
			_log.error("MySQL", e);
		}
		getInstanceMySQL(sUrl, sUser, sPwd, 5);
	}

	private void getInstanceMySQL(String sUrl, String sUser, String sPwd, int timeout) {
		m_properties.setProperty("user", sUser);
		m_properties.setProperty("password", sPwd);
		m_properties.setProperty("autoReconnect","false");
		m_properties.setProperty("zeroDateTimeBehavior","convertToNull");		
		if (m_connection == null) {
			try {
				// DriverManager.setLoginTimeout is static, so these seconds apply to every driver
				// login in the JVM, and only this first-connect branch sets it.
				DriverManager.setLoginTimeout(timeout);
				m_connection = DriverManager.getConnection("jdbc:mysql:" + sUrl, m_properties);
				try {
					m_connection.setAutoCommit(true);
				} catch (SQLException e) {
					_log.error("MySQL", e);
				}
			} catch (Exception e) {
				// Any failure leaves m_connection null, so isValidMySQL returns false and every
				// execute method refuses until a new connection is set.
				m_connection = null;
				_log.error("MySQL", e);
			}
		} else if (!isValidMySQL()) {
			try {
				m_connection.close();
			} catch (SQLException e) {
				_log.error("MySQL", e);
			}
			try {
				m_connection = DriverManager.getConnection("jdbc:mysql:" + sUrl, m_properties);
				try {
					m_connection.setAutoCommit(true);
				} catch (SQLException e) {
					_log.error("MySQL", e);
				}
			} catch (Exception e) {
				m_connection = null;
				_log.error("MySQL", e);
			}
		}
		if (m_connection == null) {
			_log.warn("MySQL - Connection fail !");
		}
	}

	/**
	 * Pings with SELECT 1 on a new statement; a null or closed connection, an empty answer or any
	 * SQLException gives false. Closing the ping's statement in finally also closes its result
	 * set.
	 */
	public boolean isValidMySQL() {
		if (m_connection == null) {
			return false;
		}
		ResultSet ping = null;
		try {
			if (m_connection.isClosed()) {
				return false;
			}

			ping = m_connection.createStatement().executeQuery("SELECT 1");

			if (!ping.next()) {
				return false;
			}
		} catch (SQLException sqle) {
			return false;
		} finally {
			if (ping != null) {
				try {
					ping.getStatement().close(); } catch (Exception e) {}
			}
		}
		return true;
	}
	
	
	/**
	 * Adds Connection.isValid with the timeout in seconds, where 0 means no limit, before the
	 * ping, and logs which check failed.
	 */
	public boolean isValidMySQL(int timeout) {
		if (m_connection == null) {
			return false;
		}
		ResultSet ping = null;
		try {
			if (!m_connection.isValid(timeout)) {
				_log.warn("MySQL - Not connected");
				return false;
			}

			if (m_connection.isClosed()) {
				_log.warn("MySQL - Connection closed");
				return false;
			}

			ping = m_connection.createStatement().executeQuery("SELECT 1");

			if (!ping.next()) {
				_log.warn("MySQL - Ping fail");
				return false;
			}
		} catch (SQLException sqle) {
			_log.warn("MySQL", sqle);
			return false;
		} finally {
			if (ping != null) {
				try {
					ping.getStatement().close(); } catch (Exception e) { _log.warn("MySQL", e);}
			}
		}
		return true;
	}


	
	

	public void closeConnection() {
		if (m_connection != null) {
			try {
				m_connection.close(); } catch (SQLException e) {
				_log.warn("MySQL", e);
			}
		}
		// Cleared even when close throws, so later checks see no connection.
		m_connection = null;
	}

	public Connection getM_connection() {
		return m_connection;
	}

	/**
	 * The previous connection is not closed here; its owner must close it.
	 */
	public void setM_connection(Connection m_connection) {
		this.m_connection = m_connection;
	}

	/**
	 * Like each execute method below, this runs isValidMySQL's ping first, so every statement
	 * costs one extra round trip.
	 */
	public boolean executeMySQLUpdateQuery(String sRequest) {
		if (isValidMySQL())
			return executeMySQLUpdateQuery(m_connection, sRequest);
		_log.warn("MySQL - Update fail, server is not connected");
		return false;
	}

	public ResultSet executeMySQLUpdateQueryResultSet(String sRequest) {
		if (isValidMySQL())
			return executeMySQLUpdateQueryResultSet(m_connection, sRequest);	  
		_log.warn("MySQL - Update fail, server is not connected");
		return null;
	}

	/**
	 * -1 means not connected; the helper's 0 covers both zero rows and an SQL error.
	 */
	public int executeMySQLUpdateQueryCount(String sRequest) {
		if (isValidMySQL())
			return executeMySQLUpdateQueryCount(m_connection, sRequest);	  
		_log.warn("MySQL - Update fail, server is not connected");
		return -1;
	}

	public ResultSet executeMySQLQuery(String sRequest) {
		if (isValidMySQL())
			return executeMySQLQuery(m_connection, sRequest);
		_log.warn("MySQL - Query fail, server is not connected");
		return null;
	}

	/**
	 * The caller owns and must close the returned statement.
	 */
	public PreparedStatement preparStatement(String sRequest) {
		if (isValidMySQL())
			return prepareStatement(m_connection, sRequest);
		_log.warn("MySQL - Query fail, server is not connected");
		return null;
	}

	public int[] executeMySQLBatch(ArrayList<String> sRequest) {
		if (isValidMySQL())
			return executeMySQLBatch(m_connection, sRequest);
		_log.warn("MySQL - Batch fail, server is not connected");
		return null;
	}
	
  public void closeResultSet(ResultSet resultSet) {
    Statement MySQLStatement = null;
    
    try {
      if (resultSet != null) {
        // The statement is fetched before the result set is closed, since JDBC lets getStatement
        // throw on a closed result set.
        MySQLStatement = resultSet.getStatement();
      }
    } catch (SQLException e1) {
      e1.printStackTrace();
    }
    
    if (resultSet != null) {
      try {
        resultSet.close();
      } catch (SQLException e) {
        _log.warn("MySQL", e);
      }
      resultSet = null;
    }
    
    if (MySQLStatement != null) {
      try {
        MySQLStatement.close();
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
  }
}
