/*
 * Builds a DBCP2 pool of MySQL connections once, in the constructor through getInstanceMySQL, and
 * lends them out through getConnection. getConnection counts consecutive borrow failures and
 * resets the count on success, and isLastConnectionSuccess reads that count. lock and unlock
 * expose a ReentrantLock that no method here takes, so callers can use it to serialize their own
 * work.
 */
package fr.fenvavio.sgbd.MySQL;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.dbcp2.BasicDataSource;

public class MySQLDataSourceManager extends MySQLQueryThrowable {
	private BasicDataSource ds;
	private int failNumber = 0;
	private ReentrantLock mutex = new ReentrantLock();


	public void lock() {
		this.mutex.lock();
	}
	public void unlock() {
		this.mutex.unlock();
	}
	/**
	 * Uses a 5 second socket and connect timeout.
	 */
	public MySQLDataSourceManager(String sUrl, String sUser, String sPwd,
			boolean autoReconnect) throws SQLException {
		getInstanceMySQL(sUrl, sUser, sPwd, 5, autoReconnect);
	}
	public MySQLDataSourceManager(String sUrl, String sUser, String sPwd,
			int timeout, boolean autoReconnect) throws SQLException {
		getInstanceMySQL(sUrl, sUser, sPwd, timeout, autoReconnect);
	}
	public MySQLDataSourceManager(String sUrl, String sUser, String sPwd)
			throws SQLException {
		this(sUrl, sUser, sPwd, false);
	}
	@Override
	protected void finalize() throws Throwable {
		try {
			this.ds.close();
		} finally {
			super.finalize();
		}
	}
	private void getInstanceMySQL(String sUrl, String sUser, String sPwd,
			int timeout, boolean autoReconnect) throws SQLException {
		this.ds = new BasicDataSource();
		this.ds.setDriverClassName("com.mysql.cj.jdbc.Driver");
		// sUrl is the part after the JDBC prefix, for example "//host:3306/db".
		this.ds.setUrl("jdbc:mysql:" + sUrl);
		this.ds.setUsername(sUser);
		this.ds.setPassword(sPwd);
		this.ds.setDefaultAutoCommit(true);
		this.ds.setRemoveAbandonedOnBorrow(true);
		this.ds.setMaxTotal(40);
		this.ds.setMaxIdle(10);
		this.ds.setMinIdle(5);
		// A borrow waits at most 2 s for a free connection when all 40 are lent out, then throws.
		this.ds.setMaxWaitMillis(2000L);
		// timeout is in seconds and the driver takes milliseconds, so 5 becomes "5000".
		this.ds.addConnectionProperty("socketTimeout", Integer.toString(timeout * 1000));
		this.ds.addConnectionProperty("connectTimeout", Integer.toString(timeout * 1000));
		this.ds.setTestOnBorrow(true);
		this.ds.setValidationQuery("select 1");	
		this.ds.addConnectionProperty("autoReconnect", Boolean.toString(autoReconnect));
		this.ds.addConnectionProperty("zeroDateTimeBehavior","convertToNull");
	}
	
	public void closeConnection() throws SQLException {	
		this.ds.close();
	}
	
	public Connection getConnection() throws SQLException {		
		Connection retour = null;
		try {
			retour = this.ds.getConnection();
		}
		catch (Exception e) {
			failNumber++;
			throw e;
		}
		failNumber = 0;
		return retour; 	
	}

    public boolean isLastConnectionSuccess() {
    	// Turns false from the fourth failure in a row: three failures still give true, and any
    	// success resets the count to 0.
    	return failNumber < 4;
	}
}
