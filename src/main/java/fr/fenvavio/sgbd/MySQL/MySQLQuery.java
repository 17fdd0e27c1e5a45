/*
 * Each helper takes a caller-owned Connection, creates its statement with createMySQLStatement and
 * turns most SQL failures into a log entry plus a neutral result: null, false, 0, or the tree
 * built so far. The batch helper switches the connection to manual commit for one transaction and
 * restores auto-commit afterwards. getDatabase lists databases, and for the current catalog its
 * tables and columns, into a Swing tree, while getStructureSize counts rows by relying on the
 * scrollable result sets that createMySQLStatement requests.
 */
package fr.fenvavio.sgbd.MySQL;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that log SQL errors instead of throwing. Every call opens a new Statement; the
 * update, batch and tree helpers close it, a query's or keys' stays open with its result set.
 */
public abstract class MySQLQuery
{
  private static final Logger _log = LoggerFactory.getLogger(MySQLQuery.class);

  /**
   * Returns the generated keys; their statement stays open, so the caller closes it through the
   * result set's getStatement.
   */
  public static ResultSet executeMySQLUpdateQueryResultSet(Connection m_connection, String sRequest) {
    ResultSet MySQLResultSet = null;
    Statement MySQLStatement = createMySQLStatement(m_connection);
    if (MySQLStatement != null) {
      try {
        // A failed update is logged and answered with null, as no keys were generated.
        MySQLStatement.executeUpdate(sRequest, Statement.RETURN_GENERATED_KEYS);
      } catch (SQLException e) {
        _log.error("MySQL", e);
        try {
          MySQLStatement.close(); } catch (Exception ie) { }
        return null;
      }
      try {
        MySQLResultSet = MySQLStatement.getGeneratedKeys();
      } catch (SQLException e) {
        _log.error("MySQL", e);
      }
    }
    return MySQLResultSet;
  }

  /**
   * True for any update that runs, even one touching zero rows; false when the statement cannot be
   * created or the update fails.
   */
  public static boolean executeMySQLUpdateQuery(Connection m_connection, String sRequest) {
	Statement MySQLStatement = createMySQLStatement(m_connection);
	if (MySQLStatement != null) {
		try {
			MySQLStatement.executeUpdate(sRequest);
			return true;
		}
		catch (SQLException e) {
			_log.error("MySQL", e);
			return false;
		}
		finally {
			try {
				MySQLStatement.close(); } catch (Exception ie) { }
		}
	}
	return false;
  }


  public static int executeMySQLUpdateQueryCount(Connection m_connection, String sRequest)
  {
    // 0 is returned both for zero affected rows and after a logged SQL error, so the two cannot be
    // told apart.
    Statement MySQLStatement = createMySQLStatement(m_connection);
    int iCount = 0;
    if (MySQLStatement != null) {
      try {
        iCount = MySQLStatement.executeUpdate(sRequest);
      } catch (SQLException e) {
        _log.error("MySQL", e);
      } finally {
        try {
          MySQLStatement.close(); } catch (Exception ie) { }
      }
    }
    return iCount;
  }

  /**
   * Null when the statement cannot be created or the query fails.
   */
  public static ResultSet executeMySQLQuery(Connection m_connection, String sRequest) {
    ResultSet MySQLResultSet = null;
    Statement MySQLStatement = createMySQLStatement(m_connection);
    if (MySQLStatement != null) {
      try {
        MySQLResultSet = MySQLStatement.executeQuery(sRequest);
      } catch (SQLException e) {
        _log.error("MySQL", e);
      }
    }
    return MySQLResultSet;
  }

  public static int[] executeMySQLBatch(Connection m_connection, ArrayList<String> sRequest)
  {
    Statement MySQLStatement = createMySQLStatement(m_connection);
    int[] Result = null;
    if (MySQLStatement != null) {
      try {
        // A driver without batch support runs nothing, and the method returns null.
        if (m_connection.getMetaData().supportsBatchUpdates())
        {
          // Auto-commit off puts all commands in one transaction, committed only after
          // executeBatch succeeds; any error rolls it back.
          m_connection.setAutoCommit(false);
          MySQLStatement.clearBatch();
          for (int iCount = 0; iCount < sRequest.size(); ++iCount)
          {
            MySQLStatement.addBatch(sRequest.get(iCount));
          }

          Result = MySQLStatement.executeBatch();
          m_connection.commit();
          m_connection.setAutoCommit(true); }
      }
      catch (BatchUpdateException ex)
      {
        // The update counts are only printed to standard output with their length; the batch is
        // rolled back and null returned.
        int[] commandesExecutees = ex.getUpdateCounts();
        System.out.println(commandesExecutees.length + " commandes ont d\ufffdj\ufffd \ufffdt\ufffd ex\ufffdcut\ufffdes avant l'erreur ");
        try
        {
          m_connection.rollback();
        }
        catch (SQLException e) {
          e.printStackTrace();
        }
      }
      catch (SQLException sqle) {
        _log.error("MySQL", sqle);
        try {
          m_connection.rollback(); } catch (Exception ie) { }
      } finally {
        try {
          // Runs on every path, so the connection leaves in auto-commit mode whatever its mode was
          // before.
          m_connection.setAutoCommit(true); } catch (Exception ie) { }
        try {
          MySQLStatement.close(); } catch (Exception ie) {
        }
      }
    }
    return Result;
  }

  public static PreparedStatement prepareStatement(Connection m_connection, String sRequest) {
    try {
      // Unlike createMySQLStatement, this uses the connection's default result set type; a failure
      // prints a stack trace and returns null.
      return m_connection.prepareStatement(sRequest);
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Builds a tree rooted at "BDD" with one node per database; for the current catalog only, it
   * adds "TABLE - name" children, each with "FIEDS - column" nodes holding Type, Null, Key,
   * Default and Extra leaves. For example, a catalog shop with table item and column id gives BDD
   * > shop > TABLE - item > FIEDS - id > Type - .... Three statements are needed because running a
   * new query on a statement closes its open result set, which would end the outer loops.
   */
  public static DefaultMutableTreeNode getDatabase(Connection m_connection)
  {
    DefaultMutableTreeNode m_DefaultMutableTreeNode = new DefaultMutableTreeNode("BDD");
    String DATABASE = "SHOW DATABASES";
    String TABLE = "SHOW TABLES FROM ";
    String DESCRIBE_TABLE = "DESCRIBE ";

    ResultSet MySQLResultSet = null;
    ResultSet MySQLResultSet2 = null;
    ResultSet MySQLResultSet3 = null;
    Statement MySQLStatement = createMySQLStatement(m_connection);
    Statement MySQLStatement2 = createMySQLStatement(m_connection);
    Statement MySQLStatement3 = createMySQLStatement(m_connection);
    if (MySQLStatement != null) {
      try {
        MySQLResultSet = MySQLStatement.executeQuery(DATABASE);
        System.out.println("//**DATABASE*//");
        if (MySQLResultSet != null) {
          while (MySQLResultSet.next()) {
            System.out.println(MySQLResultSet.getString(1));
            DefaultMutableTreeNode currentNode = new DefaultMutableTreeNode(MySQLResultSet.getString(1));
            m_DefaultMutableTreeNode.add(currentNode);

            // Other databases stay leaves; if no database is selected, getCatalog returns null and
            // nothing is expanded.
            if (MySQLResultSet.getString(1).equals(m_connection.getCatalog())) {
              try {
                MySQLResultSet2 = MySQLStatement2.executeQuery(TABLE + quoteIdentifier(MySQLResultSet.getString(1)));
                System.out.println("//**TABLE**//");
                if (MySQLResultSet2 != null) {
                  while (MySQLResultSet2.next()) {
                    System.out.println(MySQLResultSet2.getString(1));
                    DefaultMutableTreeNode currentNode2 = new DefaultMutableTreeNode("TABLE - " + MySQLResultSet2.getString(1));
                    currentNode.add(currentNode2);
                    try
                    {
                      // DESCRIBE takes the bare table name, resolved in the current database,
                      // which is the one being listed.
                      MySQLResultSet3 = MySQLStatement3.executeQuery(DESCRIBE_TABLE + quoteIdentifier(MySQLResultSet2.getString(1)));
                      System.out.println("//**DESCRIBE_TABLE**//");
                      if (MySQLResultSet3 != null) {
                        while (MySQLResultSet3.next()) {
                          System.out.println(MySQLResultSet3.getString(1));
                          DefaultMutableTreeNode currentNode3 = new DefaultMutableTreeNode("FIEDS - " + MySQLResultSet3.getString("Field"));
                          currentNode3.add(new DefaultMutableTreeNode("Type - " + MySQLResultSet3.getString("Type")));
                          currentNode3.add(new DefaultMutableTreeNode("Null - " + MySQLResultSet3.getString("Null")));
                          currentNode3.add(new DefaultMutableTreeNode("Key - " + MySQLResultSet3.getString("Key")));
                          currentNode3.add(new DefaultMutableTreeNode("Default - " + MySQLResultSet3.getString("Default")));
                          currentNode3.add(new DefaultMutableTreeNode("Extra - " + MySQLResultSet3.getString("Extra")));
                          currentNode2.add(currentNode3);
                        }
                      }
                    }
                    catch (SQLException e) {
                      _log.error("MySQL", e);
                    }
                  }
                }
              }
              catch (SQLException e) {
                _log.error("MySQL", e);
              }
            }
          }
        }
      } catch (SQLException e) {
        _log.error("MySQL", e);
      } finally {
        try {
          MySQLStatement.close(); MySQLStatement2.close(); MySQLStatement3.close(); } catch (Exception ie) { }
      }
    }
    return m_DefaultMutableTreeNode;
  }

  /**
   * Moves to the last row and reads its number, then rewinds before the first row so a caller can
   * iterate from the start. Three rows give 3; an empty set gives 0, as getRow returns 0 with no
   * current row. A forward-only result set throws, which is logged and gives 0.
   */
  public static int getStructureSize(ResultSet MySQLResultSet) {
    int iCount = 0;
    try {
      MySQLResultSet.last();
      iCount = MySQLResultSet.getRow();
      MySQLResultSet.beforeFirst();
    } catch (SQLException e) {
      _log.error("MySQL", e);
    }
    return iCount;
  }

  /**
   * A database or table name between backticks, as the tree's SHOW TABLES and DESCRIBE take it.
   */
  static String quoteIdentifier(String name) {
    // Doubles inner backticks: my`db becomes `my``db`.
    return "`" + name.replace("`", "``") + "`";
  }

  public static Statement createMySQLStatement(Connection m_connection) {
    Statement MySQLStatement = null;
    try {
      // Scrollable, so that getStructureSize can count the rows of a query's result set.
      MySQLStatement = m_connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    }
    catch (SQLException e) {
      _log.error("MySQL", e);
    }
    // Returns null after logging a failure.
    return MySQLStatement;
  }
}
