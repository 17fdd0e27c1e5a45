/*
 * Keeps one PostgreSQL connection per instance and runs queries on it through the inherited static
 * helpers. The constructors load the driver and open the connection. Each instance query method
 * first runs isValidPostgreSQL; when that check fails, the method returns null, false or -1
 * without touching the database. getInstancePostgreSQL can be called again to reopen a dropped
 * connection, and closeConnection releases it.
 */
package fr.fenvavio.sgbd.PostgreSql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgreSqlManager extends PostgreSQLQuery
{
	private static final Logger _log = LoggerFactory.getLogger(PostgreSqlManager.class);
	
	private Connection m_connection=null;
	private Properties m_properties = new Properties();

	/**
	 * A missing driver class is only logged, and the connection attempt below still runs.
	 */
	public PostgreSqlManager(String sUrl,String sUser, String sPwd)
	{
		try {
			Class.forName("org.postgresql.Driver");
		} catch (ClassNotFoundException e) {
			_log.error("PostgreSQL", e);
		}
		getInstancePostgreSQL(sUrl,sUser,sPwd);
	}
	
	public PostgreSqlManager(String sUrl,String sUser, String sPwd, Logger m_logger)
	{
		try {
			Class.forName("org.postgresql.Driver");
		} catch (ClassNotFoundException e) {
			_log.error("PostgreSQL", e);
		}
		getInstancePostgreSQL(sUrl,sUser,sPwd);
	}
	
	public void getInstancePostgreSQL(String sUrl,String sUser, String sPwd) 
	{
		m_properties.setProperty("user",sUser); 
		m_properties.setProperty("password",sPwd);
		
		if (m_connection == null)
		{
			try {
				m_connection =	DriverManager.getConnection("jdbc:postgresql:"+sUrl, m_properties);
			} catch (SQLException e) {
				_log.error("PostgreSQL", e);
			}
		}
		// si l'objet est déconnecté
		else if (!isValidPostgreSQL())
		{
			try {
				m_connection.close();
			} catch (SQLException e) {
				_log.error("PostgreSQL", e);
			}
			
			try {
				m_connection =	DriverManager.getConnection("jdbc:postgresql:"+sUrl, m_properties);
			} catch (SQLException e) {
				_log.error("PostgreSQL", e);
			}
			
			try {
				m_connection.setAutoCommit(true);
			} catch (SQLException e) {
				_log.error("PostgreSQL", e);
			}
		}
		//si l'objet n'est toujours pas fonctionnel
		if(m_connection==null)
		{
			_log.warn("PostgreSQL", "Connection fail !");
		}	
	}

	/**
	 * Three checks: isValid with a timeout in seconds, then isClosed, then a "SELECT 1" round
	 * trip. The probe result set is closed with its statement.
	 */
	public boolean isValidPostgreSQL() 
	{
		if(m_connection==null)
		{
			return false;
		}
		
		ResultSet ping = null;
	    try 
	    {
	    	// isValid waits up to 100 seconds for an answer, and every wrapped query method runs
	    	// this whole check first.
	    	if(!m_connection.isValid(100))
	    	{
	    		_log.warn("PostgreSQL", "Not connected");
	    		return false;
	     	}
	    	if(m_connection.isClosed())
	    	{
	    		_log.warn("PostgreSQL", "Connection closed");
	    		return false;
	     	}
	    	ping = m_connection.createStatement().executeQuery("SELECT 1");
	    	if(!ping.next())
	    	{
	    		_log.warn("PostgreSQL", "Ping fail");
	    		return false;
	     	}
	        return true;
	    } 
	    catch (SQLException sqle) 
	    {
	    	_log.warn("PostgreSQL", sqle);
	    	return false;
	    }
	    finally 
	    {
	    	if (ping != null) 
	    	{
	    		try {ping.getStatement().close();} catch (Exception e) {_log.warn("PostgreSQL", e);}
	    	}
	    }
	}

	public void closeConnection() 
	{
		if (m_connection != null)
		{
			try {
				m_connection.close();
			} catch (SQLException e) {
				_log.error("PostgreSQL", e);
			}
		}
		// The field is cleared even when close fails, so the next getInstancePostgreSQL call opens
		// a fresh connection.
		m_connection = null;
	}
	
	public Connection getM_connection() {
		return m_connection;
	}

	/**
	 * Replaces the held connection without closing the previous one.
	 */
	public void setM_connection(Connection m_connection) {
		this.m_connection = m_connection;
	}

	public boolean executePostgreSQLUpdateQuery(String sRequest) 
	{
		if(isValidPostgreSQL())
		{
			return executePostgreSQLUpdateQuery(m_connection, sRequest);
		}
		return false;
	}
	
	public ResultSet executePostgreSQLUpdateQueryResultSet(String sRequest) 
	{
		if(isValidPostgreSQL())
		{
			return executePostgreSQLUpdateQueryResultSet(m_connection, sRequest);
		}
		return null;
	}
	
	/**
	 * -1 marks an invalid connection, distinct from the 0 the helper returns when the update
	 * itself fails.
	 */
	public int executePostgreSQLUpdateQueryCount(String sRequest)
	{
		if(isValidPostgreSQL())
		{
			return executePostgreSQLUpdateQueryCount(m_connection, sRequest);
		}
		
		return -1;
	}
	
	public ResultSet executePostgreSQLQuery(String sRequest) 
	{
		if(isValidPostgreSQL())
		{
			return executePostgreSQLQuery(m_connection, sRequest);
		}
		return null;
	}
	
	public int[] executePostgreSQLBatch(ArrayList<String> sRequest) 
	{
		if(isValidPostgreSQL())
		{
			return executePostgreSQLBatch(m_connection, sRequest);
		}
		return null;
	}
	
	/**
	 * A failure to close is only logged.
	 */
	public void closeResultSet(ResultSet resultSet)
	{
		if (resultSet != null){
			try {
				resultSet.close();
			} catch (SQLException e) {
				_log.error("PostgreSQL", e);
			}
			resultSet = null;	
		}
	}
}
