/*
 * Holds one DriverManager connection, opened in the constructor with any failure thrown to the
 * caller, and runs every execute method through checkAndReconnect so that a connection failing
 * Connection.isValid is replaced before use. The field is volatile and replacement happens under
 * the same ReentrantLock that lock and unlock expose, so a caller holding it makes reconnects by
 * other threads wait. Statements are run by the Connection-taking overloads inherited from
 * MySQLQueryThrowable.
 */
package fr.fenvavio.sgbd.MySQL;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySQLManagerThrowable extends MySQLQueryThrowable
{
	private volatile Connection m_connection = null;
	private String m_url="";
	private final Properties m_properties = new Properties();
	private static final Logger _log = LoggerFactory.getLogger(MySQLManagerThrowable.class);
	private ReentrantLock mutex = new ReentrantLock();

	public void lock()
	{
		this.mutex.lock();
	}
	public void unlock()
	{
		this.mutex.unlock();
	}
	public MySQLManagerThrowable(String sUrl, String sUser, String sPwd,
			boolean autoReconnect) throws SQLException
	{
		getInstanceMySQL(sUrl, sUser, sPwd, 5, autoReconnect);
	}

	public MySQLManagerThrowable(String sUrl, String sUser, String sPwd)
			throws SQLException
	{
		this(sUrl, sUser, sPwd, false);
	}

	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			this.closeConnection();
		}
		finally
		{
			super.finalize();
		}
	}

	private void getInstanceMySQL(String sUrl, String sUser, String sPwd,
			int timeout, boolean autoReconnect) throws SQLException
	{
		// URL and properties are kept so checkAndReconnect can reopen with the same settings.
		this.m_url = "jdbc:mysql:" + sUrl;
		this.m_properties.setProperty("user", sUser);
		this.m_properties.setProperty("password", sPwd);
		this.m_properties.setProperty("zeroDateTimeBehavior", "convertToNull");
		if (this.m_connection == null)
		{
			DriverManager.setLoginTimeout(timeout);
			this.m_connection = DriverManager.getConnection(this.m_url, this.m_properties);
			this.m_connection.setAutoCommit(true);
		}
	}

	private void checkAndReconnect() throws SQLException
	{
		// Fast path without the lock; isValid waits up to one second for the server.
		if (this.m_connection != null && this.m_connection.isValid(1))
		{
			return;
		}

		// respawn connection when MySQL state is not valid; a thread that finds the lock taken waits
		// for it, so that it never goes on with the connection being replaced
		mutex.lock();
		try
		{
		        // Checked again because another thread may have replaced the connection while this
		        // one waited for the lock.
		        if (m_connection == null || !m_connection.isValid(1))
		        {
			_log.error("MySQL connection is not valid, try to reconnect");
			if (this.m_connection != null)
			{
				// If close throws, the exception leaves with the old connection still in place,
				// and finally still releases the lock.
				this.m_connection.close();
			}
			this.m_connection = DriverManager.getConnection(this.m_url, this.m_properties);
			_log.error("MySQL reconnection done");
		        }
		}
		finally
		{
			mutex.unlock();
		}

	}

	public void closeConnection() throws SQLException
	{
			if (this.m_connection != null)
			{
				this.m_connection.close();
			}
			// After this, the next execute call finds null and opens a new connection in
			// checkAndReconnect.
			this.m_connection = null;
	}

	public Connection getConnection()
	{
		return this.m_connection ;
	}

	public boolean executeMySQLUpdateQuery(String sRequest)
			throws SQLException
	{
		this.checkAndReconnect();
		return executeMySQLUpdateQuery(this.m_connection, sRequest) ;
	}

	public ResultSet executeMySQLUpdateQueryResultSet(String sRequest)
			throws SQLException
	{
		this.checkAndReconnect();
			return executeMySQLUpdateQueryResultSet(m_connection, sRequest);
	}

	public int executeMySQLUpdateQueryCount(String sRequest) throws SQLException
	{
		this.checkAndReconnect();
			return executeMySQLUpdateQueryCount(m_connection, sRequest);
	}

	public ResultSet executeMySQLQuery(String sRequest) throws SQLException
	{
		this.checkAndReconnect();
			return executeMySQLQuery(m_connection, sRequest);
	}

	public int[] executeMySQLBatch(ArrayList<String> sRequest) throws SQLException
	{
		this.checkAndReconnect();
			return executeMySQLBatch(m_connection, sRequest);
	}

	/**
	 * The statement is taken before the result set is closed, as getStatement may throw on a
	 * closed set; a null res throws NullPointerException.
	 */
	public void closeResultSet(ResultSet res) throws SQLException
	{
		Statement s = res.getStatement();
		res.close();
		res = null;
		s.close();
		s = null;
	}
}
