/*
 * Static JDBC helpers for PostgreSQL that cover the same operations as the MySQL helpers. Every
 * SQLException is caught and logged, and a fallback value is returned. Each query method gets a
 * scroll-insensitive, read-only statement from createPostgreSQLStatement, which itself returns
 * null on failure; that is why every caller checks for null before use. Methods that return a
 * ResultSet leave the statement open for the caller, while the others close it in a finally block.
 */
package fr.fenvavio.sgbd.PostgreSql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgreSQLQuery 
{
	private static final Logger _log = LoggerFactory.getLogger(PostgreSQLQuery.class);

	/**
	 * Returns null when the update failed, as no keys were generated.
	 */
	public static ResultSet executePostgreSQLUpdateQueryResultSet(Connection m_connection, String sRequest) 
	{
		ResultSet PostgreSQLResultSet=null;
		
		Statement PostgreSQLStatement = createPostgreSQLStatement(m_connection);

		if(PostgreSQLStatement!=null)
		{
			try{
				// On failure the statement is closed at once, since no keys will be read from it;
				// on success it stays open because the keys result set depends on it.
				PostgreSQLStatement.executeUpdate(sRequest, Statement.RETURN_GENERATED_KEYS);
			} catch (SQLException e) {
				_log.error("PostgreSQL", e);
				try {
					PostgreSQLStatement.close(); } catch (SQLException ie) { _log.error("PostgreSQL", ie); }
				return null;
			}
			
			try{
				PostgreSQLResultSet = PostgreSQLStatement.getGeneratedKeys();
			} catch (SQLException e) {
				_log.error("PostgreSQL", e);
			}
		}
		return PostgreSQLResultSet;
	}
	
	/**
	 * Returns true only when executeUpdate completed. The finally block closes the statement on
	 * both paths and runs before the true is handed back.
	 */
	public static boolean executePostgreSQLUpdateQuery(Connection m_connection, String sRequest) 
	{
		Statement PostgreSQLStatement = createPostgreSQLStatement(m_connection);

		if(PostgreSQLStatement!=null)
		{
			try {
				PostgreSQLStatement.executeUpdate(sRequest);
				return true;	
			} catch (SQLException e) {
				_log.error("PostgreSQL", e);
			} finally {
				try {
					PostgreSQLStatement.close(); } catch (SQLException ie) { _log.error("PostgreSQL", ie); }
			}
		}
		return false;
	}
	
	/**
	 * Returns the affected-row count. A failed update is logged and also gives 0, the same value
	 * as an update matching no rows.
	 */
	public static int executePostgreSQLUpdateQueryCount(Connection m_connection, String sRequest)
	{
		Statement PostgreSQLStatement = createPostgreSQLStatement(m_connection);
		int iCount = 0;
		
		if(PostgreSQLStatement!=null)
		{
			try {
				iCount = PostgreSQLStatement.executeUpdate(sRequest);
			} catch (SQLException e) {
				_log.error("PostgreSQL", e);
			} finally {
				try {
					PostgreSQLStatement.close(); } catch (SQLException ie) { _log.error("PostgreSQL", ie); }
			}
		}
		
		return iCount;
	}
	
	/**
	 * Returns null if the statement could not be created or the query failed; otherwise the caller
	 * owns both the result set and its open statement.
	 */
	public static ResultSet executePostgreSQLQuery(Connection m_connection, String sRequest) 
	{
		ResultSet PostgreSQLResultSet = null;
		
		Statement PostgreSQLStatement = createPostgreSQLStatement(m_connection);

		if(PostgreSQLStatement!=null)
		{
			try {
				 PostgreSQLResultSet = PostgreSQLStatement.executeQuery(sRequest);
			} catch (SQLException e) {
				_log.error("PostgreSQL", e);
			}
		}
		return PostgreSQLResultSet;
	}
	
	/**
	 * Runs all strings as one transaction with auto-commit off, and a failure rolls it back.
	 * Result stays null when the driver reports no batch support or when the error comes before
	 * executeBatch returns.
	 */
	public static int[] executePostgreSQLBatch(Connection m_connection, ArrayList<String> sRequest)
	{
		Statement PostgreSQLStatement = createPostgreSQLStatement(m_connection);
		int Result[] = null;
		
		if(PostgreSQLStatement!=null)
		{
			try {
				if (m_connection.getMetaData().supportsBatchUpdates()) 
		        { 
					m_connection.setAutoCommit(false);
					
		            PostgreSQLStatement.clearBatch();
		            
		            for(int iCount=0;iCount<sRequest.size();iCount++){
		            	PostgreSQLStatement.addBatch(sRequest.get(iCount));
		            }
		            
		            Result = PostgreSQLStatement.executeBatch();
		            
		            m_connection.commit(); 
		        } 
			} catch (SQLException e) {
				_log.error("PostgreSQL", e);
				try {
					m_connection.rollback(); } catch (SQLException ie) { _log.error("PostgreSQL", ie); }
			} finally {
				// Auto-commit is set back to true whether the batch was committed or rolled back.
				try {
					m_connection.setAutoCommit(true); } catch (SQLException ie) { _log.error("PostgreSQL", ie); }
				try {
					PostgreSQLStatement.close(); } catch (SQLException ie) { _log.error("PostgreSQL", ie); }
			}
		}
		
		return Result;
	}
	
	/**
	 * Same tree shape as the MySQL version, read from PostgreSQL's catalog: the tables are those of
	 * the current schema. Each level has its own try, so a failing column listing skips only that
	 * table, and a failing table listing skips only that database.
	 */
	public static DefaultMutableTreeNode getDatabase(Connection m_connection) 
	{
		DefaultMutableTreeNode m_DefaultMutableTreeNode=new DefaultMutableTreeNode("BDD");
		// Template databases are left out, and names come back sorted.
		String DATABASE = "SELECT datname FROM pg_database WHERE NOT datistemplate ORDER BY datname";
		// pg_tables only covers the database the connection is on, which is why tables are listed
		// only under the node matching getCatalog.
		String TABLE = "SELECT tablename FROM pg_tables WHERE schemaname = current_schema() ORDER BY tablename";
		// The aliases match MySQL's DESCRIBE column names, so the node-building code reads the
		// same labels. Null is "NO" for NOT NULL columns, Key is "PRI" for columns in the primary
		// key index, and Extra is always empty. The conditions attnum > 0 and NOT attisdropped
		// keep only live user columns. The table name is a bound parameter, so it needs no
		// quoting.
		String DESCRIBE_TABLE = "SELECT a.attname AS \"Field\", format_type(a.atttypid, a.atttypmod) AS \"Type\","
				+ " CASE WHEN a.attnotnull THEN 'NO' ELSE 'YES' END AS \"Null\","
				+ " CASE WHEN EXISTS (SELECT 1 FROM pg_index i WHERE i.indrelid = a.attrelid AND i.indisprimary"
				+ " AND a.attnum = ANY (i.indkey)) THEN 'PRI' ELSE '' END AS \"Key\","
				+ " pg_get_expr(d.adbin, d.adrelid) AS \"Default\", '' AS \"Extra\""
				+ " FROM pg_attribute a LEFT JOIN pg_attrdef d ON d.adrelid = a.attrelid AND d.adnum = a.attnum"
				+ " WHERE a.attrelid = (SELECT c.oid FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace"
				+ " WHERE n.nspname = current_schema() AND c.relname = ?) AND a.attnum > 0 AND NOT a.attisdropped"
				+ " ORDER BY a.attnum";
		ResultSet PostgreSQLResultSet =null;
		ResultSet PostgreSQLResultSet2 =null;
		ResultSet PostgreSQLResultSet3 =null;
				
		// Separate statements are needed because executing a statement again closes its previous
		// ResultSet, and the three loops are nested; each table's columns take a prepared one.
		Statement PostgreSQLStatement = createPostgreSQLStatement(m_connection);
		Statement PostgreSQLStatement2 = createPostgreSQLStatement(m_connection);

		if(PostgreSQLStatement!=null)
		{
			try {
				PostgreSQLResultSet = PostgreSQLStatement.executeQuery(DATABASE);
				System.out.println("//**DATABASE*//");
				if(PostgreSQLResultSet !=null){	
					while(PostgreSQLResultSet .next()){
						System.out.println(PostgreSQLResultSet .getString(1));
						
						DefaultMutableTreeNode currentNode = new DefaultMutableTreeNode(PostgreSQLResultSet .getString(1));
						m_DefaultMutableTreeNode.add(currentNode);
						
						// Only the node of the connected database gets table children, because the
						// catalog views used for tables and columns cannot see other databases.
						if(m_connection.getCatalog().equals(PostgreSQLResultSet .getString(1)))
						{
							try {
								PostgreSQLResultSet2 = PostgreSQLStatement2.executeQuery(TABLE);
								System.out.println("//**TABLE**//");
								if(PostgreSQLResultSet2 !=null){	
									while(PostgreSQLResultSet2 .next()){
										System.out.println(PostgreSQLResultSet2 .getString(1));
										
										DefaultMutableTreeNode currentNode2 = new DefaultMutableTreeNode("TABLE - "+PostgreSQLResultSet2 .getString(1));
										currentNode.add(currentNode2);
										
										// A new prepared statement is created per table and closed
										// by try-with-resources once its columns are read; closing
										// it also closes PostgreSQLResultSet3.
										try (PreparedStatement PostgreSQLStatement3 = m_connection.prepareStatement(DESCRIBE_TABLE)) {
											PostgreSQLStatement3.setString(1, PostgreSQLResultSet2.getString(1));
											PostgreSQLResultSet3 = PostgreSQLStatement3.executeQuery();
											System.out.println("//**DESCRIBE_TABLE**//");
											if(PostgreSQLResultSet3 !=null){	
												while(PostgreSQLResultSet3.next()){
													
													System.out.println(PostgreSQLResultSet3.getString(1));									
																						
													DefaultMutableTreeNode currentNode3 = new DefaultMutableTreeNode("FIEDS - "+PostgreSQLResultSet3.getString("Field"));
													
													currentNode3.add(new DefaultMutableTreeNode("Type - "+PostgreSQLResultSet3.getString("Type")));
													currentNode3.add(new DefaultMutableTreeNode("Null - "+PostgreSQLResultSet3.getString("Null")));
													currentNode3.add(new DefaultMutableTreeNode("Key - "+PostgreSQLResultSet3.getString("Key")));
													currentNode3.add(new DefaultMutableTreeNode("Default - "+PostgreSQLResultSet3.getString("Default")));
													currentNode3.add(new DefaultMutableTreeNode("Extra - "+PostgreSQLResultSet3.getString("Extra")));
													
													currentNode2.add(currentNode3);
												}
											}
										} catch (SQLException e) {
											_log.error("PostgreSQL", e);
										}
									}
								}
							} catch (SQLException e) {
								_log.error("PostgreSQL", e);
							}
						}
					}
				}
			} catch (SQLException e) {
				_log.error("PostgreSQL", e);
			} finally {
				try {
					PostgreSQLStatement.close(); PostgreSQLStatement2.close(); } catch (Exception ie) { _log.error("PostgreSQL", ie); }
			}
		}
		return m_DefaultMutableTreeNode;
	}
	
	/**
	 * Counts rows as MySQLQueryThrowable's getStructureSize does: it jumps to the last row, reads
	 * its number and rewinds before the first row, so five rows give 5. A result set that is not
	 * scrollable makes last() throw; that error is logged and the method returns 0.
	 */
	public static int getStructureSize(ResultSet PostgreSQLResultSet) 
	{
		int iCount=0;
		
		try {
			PostgreSQLResultSet.last();
			iCount = PostgreSQLResultSet.getRow();
			PostgreSQLResultSet.beforeFirst();
		} catch (SQLException e) {
			_log.error("PostgreSQL", e);
		}
		
		return iCount;
	}
	
	/**
	 * Returns null instead of throwing when creation fails, which is what the callers' null checks
	 * guard against.
	 */
	public static Statement createPostgreSQLStatement(Connection m_connection) 
	{
		Statement PostgreSQLStatement = null;
		try {
			// Scrollable, so that getStructureSize can count the rows of a query's result set.
			PostgreSQLStatement = m_connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		} catch (SQLException e) 
		{
			_log.error("PostgreSQL", e);
		}
	
		return PostgreSQLStatement;
	}
}
