/*
 * Runs SQL on a MySQL connection passed in by the caller and lets every SQLException reach the
 * caller. Each method gets a scroll-insensitive, read-only statement from createMySQLStatement and
 * runs its SQL. Depending on the method, it returns generated keys, a flag, an affected-row count,
 * a result set, batch counts or a tree describing the server. Methods that return a ResultSet
 * leave its statement open, because closing a JDBC statement also closes its result sets; the
 * other methods close the statement before returning.
 */
package fr.fenvavio.sgbd.MySQL;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class MySQLQueryThrowable 
{
	/**
	 * The statement stays open here because the returned generated-keys result set belongs to it
	 * and would close with it.
	 */
	protected ResultSet executeMySQLUpdateQueryResultSet(Connection m_connection, String sRequest) throws SQLException
	{
		ResultSet MySQLResultSet=null;
		
		Statement MySQLStatement = createMySQLStatement(m_connection);

		if(MySQLStatement!=null)
		{
			MySQLStatement.executeUpdate(sRequest, Statement.RETURN_GENERATED_KEYS);
			
			MySQLResultSet = MySQLStatement.getGeneratedKeys();
		}
		return MySQLResultSet;
	}
	
	/**
	 * Returns true once the update has run; an SQL error still propagates, but only after the
	 * finally block has closed the statement.
	 */
	protected boolean executeMySQLUpdateQuery(Connection m_connection, String sRequest) throws SQLException
	{
		Statement MySQLStatement = createMySQLStatement(m_connection);

		if(MySQLStatement!=null)
		{
			try
			{
				MySQLStatement.executeUpdate(sRequest);
			}
			finally
			{
				MySQLStatement.close();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the driver's affected-row count, for example 3 for an UPDATE touching three rows; it
	 * stays 0 only when no statement was created.
	 */
	protected int executeMySQLUpdateQueryCount(Connection m_connection, String sRequest) throws SQLException
	{
		Statement MySQLStatement = createMySQLStatement(m_connection);
		int iCount = 0;
		
		if(MySQLStatement!=null)
		{
			try
			{
				iCount = MySQLStatement.executeUpdate(sRequest);
			}
			finally
			{
				MySQLStatement.close();
			}
		}
		
		return iCount;
	}
	
	protected ResultSet executeMySQLQuery(Connection m_connection, String sRequest) throws SQLException
	{
		ResultSet MySQLResultSet=null;
		
		Statement MySQLStatement = createMySQLStatement(m_connection);

		if(MySQLStatement!=null)
		{
			 MySQLResultSet = MySQLStatement.executeQuery(sRequest);
		}
		return MySQLResultSet;
	}
	
	/**
	 * Runs every string of the list in one transaction: auto-commit is turned off, each string is
	 * queued, and the batch runs and is committed. If the driver reports no batch support, nothing
	 * runs and null is returned. On an SQL error the statement is closed, the transaction is
	 * rolled back and the error is rethrown; auto-commit is turned back on in either case.
	 */
	protected int[] executeMySQLBatch(Connection m_connection, ArrayList<String> sRequest) throws SQLException
	{
		Statement MySQLStatement = createMySQLStatement(m_connection);
		int Result[] = null;
		
		if(MySQLStatement!=null)
		{
			if (m_connection.getMetaData().supportsBatchUpdates()) 
	        { 
				try
				{
					m_connection.setAutoCommit(false);
	
		            MySQLStatement.clearBatch();
		            
		            for(int iCount=0;iCount<sRequest.size();iCount++){
		            	MySQLStatement.addBatch(sRequest.get(iCount));
		            }
		            
		            Result = MySQLStatement.executeBatch();
		            
		            m_connection.commit(); 
				}
				catch (SQLException e)
				{
					MySQLStatement.close();
					m_connection.rollback();
					throw e;
				}
				finally
				{
					m_connection.setAutoCommit(true);
				}
	        } 
			
			MySQLStatement.close();
		}
		
		return Result;
	}
	
	/**
	 * Builds a tree rooted at "BDD" with one node per database. Only the database matching the
	 * connection's catalog gets "TABLE - " children, each holding one node per column with Type,
	 * Null, Key, Default and Extra leaves read from DESCRIBE. Three statements are needed because
	 * the loops are nested, and re-executing a statement closes its previous result set.
	 */
	protected DefaultMutableTreeNode getDatabase(Connection m_connection) throws SQLException
	{
		DefaultMutableTreeNode m_DefaultMutableTreeNode=new DefaultMutableTreeNode("BDD");
		String DATABASE = "SHOW DATABASES";
		String TABLE = "SHOW TABLES FROM ";
		String DESCRIBE_TABLE = "DESCRIBE ";
		ResultSet MySQLResultSet =null;
		ResultSet MySQLResultSet2 =null;
		ResultSet MySQLResultSet3 =null;
				
		Statement MySQLStatement = createMySQLStatement(m_connection);
		Statement MySQLStatement2 = createMySQLStatement(m_connection);
		Statement MySQLStatement3 = createMySQLStatement(m_connection);

		if(MySQLStatement!=null)
		{
			try
			{
				MySQLResultSet = MySQLStatement.executeQuery(DATABASE);
				System.out.println("//**DATABASE*//");
				if(MySQLResultSet !=null){	
					while(MySQLResultSet .next()){
						System.out.println(MySQLResultSet .getString(1));
					
						DefaultMutableTreeNode currentNode = new DefaultMutableTreeNode(MySQLResultSet .getString(1));
						m_DefaultMutableTreeNode.add(currentNode);
					
						// Databases listed before the current catalog find MySQLResultSet2 still
						// null. Those listed after it find that set already read to its end, so
						// next() returns false and they get no tables.
						if(MySQLResultSet .getString(1).equals(m_connection.getCatalog()))
						{
							MySQLResultSet2 = MySQLStatement2.executeQuery(TABLE+MySQLQuery.quoteIdentifier(MySQLResultSet .getString(1)));
						}
						System.out.println("//**TABLE**//");
						if(MySQLResultSet2 !=null){	
							while(MySQLResultSet2 .next()){
								System.out.println(MySQLResultSet2 .getString(1));
							
								DefaultMutableTreeNode currentNode2 = new DefaultMutableTreeNode("TABLE - "+MySQLResultSet2 .getString(1));
								currentNode.add(currentNode2);
							
								MySQLResultSet3 = MySQLStatement3.executeQuery(DESCRIBE_TABLE+MySQLQuery.quoteIdentifier(MySQLResultSet2.getString(1)));
								System.out.println("//**DESCRIBE_TABLE**//");
								if(MySQLResultSet3 !=null){	
									while(MySQLResultSet3.next()){
									
										System.out.println(MySQLResultSet3.getString(1));									
																		
										DefaultMutableTreeNode currentNode3 = new DefaultMutableTreeNode("FIEDS - "+MySQLResultSet3.getString("Field"));
									
										currentNode3.add(new DefaultMutableTreeNode("Type - "+MySQLResultSet3.getString("Type")));
										currentNode3.add(new DefaultMutableTreeNode("Null - "+MySQLResultSet3.getString("Null")));
										currentNode3.add(new DefaultMutableTreeNode("Key - "+MySQLResultSet3.getString("Key")));
										currentNode3.add(new DefaultMutableTreeNode("Default - "+MySQLResultSet3.getString("Default")));
										currentNode3.add(new DefaultMutableTreeNode("Extra - "+MySQLResultSet3.getString("Extra")));
									
										currentNode2.add(currentNode3);
									}
								}
							}
						}
					}
				}
			}
			finally
			{
				MySQLStatement.close();
				MySQLStatement2.close();
				MySQLStatement3.close();
			}
		}
		return m_DefaultMutableTreeNode;
	}
	
	/**
	 * Counts rows by jumping to the last row and reading its 1-based number, then rewinds to
	 * before the first row so the caller can still iterate. With three rows getRow gives 3; an
	 * empty set gives 0. This needs a scrollable result set, such as those from
	 * createMySQLStatement.
	 */
	protected int getStructureSize(ResultSet MySQLResultSet) throws SQLException
	{
		int iCount=0;
		
		MySQLResultSet.last();
		iCount = MySQLResultSet.getRow();
		MySQLResultSet.beforeFirst();
		
		return iCount;
	}
	
	protected Statement createMySQLStatement(Connection m_connection) throws SQLException
	{
		// Scrollable, so that getStructureSize can count the rows of a query's result set.
		return m_connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	}
}
