/*
 * Backs up a MySQL database to an SQL file and restores a database from such a file, using the
 * imported export and import services. Both paths build the JDBC URL as "jdbc:mysql:" followed by
 * address, with zero dates converted to null, so address must begin with "//". The overloads that
 * take a database name build that form and delegate.
 */
package fr.fenvavio.sgbd.MySQL;

import com.smattme.MyMysqlExportService;
import com.smattme.MysqlImportService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySQLTools {
	
	private static final Logger _log = LoggerFactory.getLogger(MySQLTools.class);
	
	public static boolean dump(String address, String database, String user, String password, String filepath, String filename, List<String> ignoreTables) throws IOException, InterruptedException, ClassNotFoundException, SQLException 
	{		
		return dump("//" + address + "/" + database, user, password, filepath, filename, ignoreTables);
	}
	
	/**
	 * Exports every table not named in ignoreTables, then writes the generated SQL to
	 * filepath/filename. Returns true whenever no exception is thrown, since any failure surfaces
	 * as an exception instead.
	 */
	public static boolean dump(String address, String user, String password, String filepath, String filename, List<String> ignoreTables) throws IOException, InterruptedException, ClassNotFoundException, SQLException 
	{		
		// Add export properties
		Properties properties = new Properties();
		properties.setProperty("DB_USERNAME", user);
		properties.setProperty("DB_PASSWORD", password);
		properties.setProperty("PRESERVE_GENERATED_ZIP", "true");
		properties.setProperty("ADD_IF_NOT_EXISTS", "true");
		properties.setProperty("JDBC_DRIVER_NAME", "com.mysql.cj.jdbc.Driver");
		properties.setProperty("JDBC_CONNECTION_STRING", "jdbc:mysql:" + address + "?zeroDateTimeBehavior=convertToNull");
		// The service's TEMP_DIR is given the same directory that receives the output file.
		properties.setProperty("TEMP_DIR", new File(filepath).getPath());
		
		MyMysqlExportService mysqlExportService = new MyMysqlExportService(properties);
		
		System.out.println("Démarrage export backup");	
		// The export runs completely before the output file is opened, so a failed export leaves
		// any existing file of that name untouched.
		mysqlExportService.export(ignoreTables);
		System.out.println("Fin export, création du fichier");	
		
					
		// Export fichier
		FileWriter fileWriter = new FileWriter(filepath + File.separatorChar + filename);

		BufferedWriter writer = new BufferedWriter(fileWriter);

		// Writes into filepath/filename. Any existing file of that name is overwritten. Temporary
		// files are cleared after this write, even when it fails.
		try {
			writer.write(mysqlExportService.getGeneratedSql());
		} finally {
			writer.close();
			
			// Suppression des fichiers temporaires
			mysqlExportService.clearTempFiles();
		}
		
		return true;
	}
	
	public static boolean restore(String address, String database, String user, String password, String filepath, String filename) throws IOException, InterruptedException, ClassNotFoundException, SQLException {
		
		return restore("//" + address + "/" + database, user, password, filepath, filename);
		
	}
	
	/**
	 * Loads filepath/filename into one SQL string and imports it. The importer is set to delete
	 * and drop existing content first, and its boolean result is returned unchanged.
	 */
	public static boolean restore(String address, String user, String password, String filepath, String filename) throws IOException, InterruptedException, ClassNotFoundException, SQLException 
	{
		FileReader fileReader = new FileReader(filepath + File.separatorChar + filename);
		BufferedReader br = new BufferedReader(fileReader);

		String ligne;
		StringBuilder generatedSql = new StringBuilder();
		// readLine drops line breaks, so one is put back after each line: the importer's chunks
		// begin with a "-- start" comment line that must end before the statement.
		while ((ligne = br.readLine()) != null) {
			generatedSql.append(ligne).append('\n');
		}
		
		br.close();
		
		_log.debug("Start {} restoration", address);
		
		// Import the script, replacing the existing content
		boolean res = MysqlImportService.builder().setJdbcDriver("com.mysql.cj.jdbc.Driver")
							.setJdbcConnString("jdbc:mysql:" + address + "?zeroDateTimeBehavior=convertToNull")
							.setUsername(user)
							.setPassword(password)
							.setDeleteExisting(true)
							.setDropExisting(true)
							.setSqlString(generatedSql.toString())
							.importDatabase();

		_log.debug("Restore {} : {}", address, res);
		
		return res;

	}
}
