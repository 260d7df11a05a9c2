/*
 * Opens JDBC connections from a SqlDriver and runs schema setup against them. createTablesFromFile
 * reads createTables<driver name>.sql and then createData.sql from one fixed relative directory.
 * It splits each script into statements at lines containing ';' or starting with '/', then
 * executes them one by one, logging and skipping any statement that fails.
 * updateElementsTableWithAttributesColumn adds an attributes column to the elements table of an
 * existing database. Both open and close their own connection.
 */
package com.zalvevio.sql_db_api;

import com.zalvevio.api.base.logging.ClcLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;

public class SqlUtils {
    private static final Logger logger = 
            ClcLogger.getLogger(ClcLogger.Persistence, 
                                SqlUtils.class);
    
    private static Connection openConnectionWithDefaultPort(SqlDriver driver,
                                     String host, String database,
                                     String user, String pwd)  
                                     throws SQLException {
        
        // The port becomes text by string concatenation, e.g. a default port of 1234 becomes
        // "1234", because openConnection and the driver URL take it as a string.
        return openConnection(driver, host, "" + driver.getDefaultPort(), 
                              database, user, pwd);
    }
    
    private static Connection openConnection(SqlDriver driver,
                                             String host, String port, String database,
                                             String user, String pwd)  
                                             throws SQLException {
        Connection connection = null;

        try {
            // A missing driver class is only logged; getConnection below then depends on
            // DriverManager finding some driver that accepts the URL.
            Class.forName(driver.getDriver());
        } catch (ClassNotFoundException e) {
            logger.error("", e);
        }
        
        String url = driver.getUrl(host, port, database);
        logger.info(url);
        connection = DriverManager.getConnection(url, user, pwd);
        
        // Only PostgreSQL connections get auto-commit turned off, so for them changes last only
        // through the commit calls made by the callers.
        if ( driver == SqlDriver.POSTGRESQL ){
            connection.setAutoCommit(false);
        }
        return connection;
    }
    
    /**
     * used to update an existing database
     * @param driver
     * @param host
     * @param database
     * @param user
     * @param pwd
     * @throws SQLException
     */
    public static void updateElementsTableWithAttributesColumn(
            SqlDriver driver,
            String host,
            String database,
            String user,
            String pwd
    ) throws SQLException {
        Connection connection = null;
        try {
            connection = openConnectionWithDefaultPort(driver,
                                             host, database,
                                             user, pwd);
         
             Statement statement = connection.createStatement();
             // The column's SQL type comes from driver.getBlobType(), so the command text differs
             // per database.
             String alterCmd = "ALTER TABLE elements ADD attributes " + driver.getBlobType();
             statement.executeUpdate(alterCmd);
             statement.close();
             connection.commit();
        }
        finally {
            // Closes the connection even when the ALTER fails; the SQLException still propagates
            // to the caller.
            if ( connection != null ){
                connection.close();
            }
        }
    }

    
    // Executes the sql scripts for creating the tables and containers
    public static void createTablesFromFile(SqlDriver driver,
                                            String host, String database,
                                            String user, String pwd)
                                            throws SQLException {
        // Fills in the driver's default port as text and delegates to the overload that takes an
        // explicit port.
        createTablesFromFile(driver, host, "" + driver.getDefaultPort(),
                             database, user, pwd);
    }

    
    // Executes the sql scripts for creating the tables and containers
    public static void createTablesFromFile(SqlDriver driver,
                                            String host, String port, String database,
                                            String user, String pwd)
                                            throws SQLException {
        Connection c = null;
        Statement stmt = null;
        
        // Relative to the JVM's working directory, so the scripts are found only when the process
        // runs beside an api-database directory.
        File scriptsDir = new File( "../api-database", "sql scripts" );
        // The driver name picks the table script, so each database has its own
        // createTables<name>.sql.
        File scriptFile = new File(scriptsDir, "createTables" + driver.getName() + ".sql");
       
        // Opened outside the try, so a connection failure propagates as SQLException. Anything
        // failing after this point, including a missing script file, is only logged by the catch
        // below.
        c = openConnection(driver, host, port, database, user, pwd);
        stmt = c.createStatement();
        try {

            logger.info(scriptFile.getAbsolutePath());
            BufferedReader reader = new BufferedReader(new FileReader(scriptFile));
            StringBuffer statementBuf = new StringBuffer();
            String line;
            while(true) {
                line = reader.readLine();
                if(line == null) {
                	break;
                }
                // Kept lines are concatenated without a separator, e.g. "CREATE TABLE t" then "(id
                // INT);" becomes "CREATE TABLE t(id INT);".
                if(!line.startsWith("--") && !line.startsWith("/")) { //Ignore SQL and Oracle comments
                    statementBuf.append(line);
                }
                // A line with ';' anywhere, or starting with '/', ends the statement. The ';'
                // stays in the text here, and a '/' line adds nothing itself, so it runs whatever
                // has accumulated.
                if(line.indexOf(";") != -1 || line.indexOf("/") == 0) { //Statement end found, execute statement
                	try {
                		stmt.executeUpdate(statementBuf.toString());
                		logger.info("Executed: ");
                		logger.info(statementBuf.toString());
                	} catch (SQLException e) {
                		// A failing statement is logged and skipped so the rest of the script
                		// still runs.
                		logger.error("Error executing: " + statementBuf.toString(), e);
                	}
                	// After every statement the buffer is reset, the Statement is replaced and the
                	// work is committed, so each table-script statement is its own transaction.
                	statementBuf = new StringBuffer();
                    stmt.close();
                    c.commit();
                    stmt = c.createStatement();
                }
            }
            reader.close();
            logger.info( "=============== DONE Creating tables ==============");
            
            // The data script sits in the same directory for all drivers; driver-specific values
            // enter only through placeholders.
            scriptFile = new File(scriptsDir, "createData.sql");
            
            reader = new BufferedReader(new FileReader(scriptFile));
            statementBuf = new StringBuffer();
            String dbName = null;
            while(true) {
                line = reader.readLine();
                if(line == null) {
                    break;
                }
                if(!line.startsWith("--") && !line.startsWith("/")) { //Ignore SQL and Oracle comments
                    // Unlike the table script, semicolons are stripped here, e.g. "INSERT INTO t
                    // VALUES(1);" runs as "INSERT INTO t VALUES(1)".
                    statementBuf.append(line.replaceAll(";", ""));
                }
                if(line.indexOf(";") != -1 || line.indexOf("/") == 0) { //Statement end found, execute statement
                	String s = statementBuf.toString();
                    try {
                    	// Every occurrence of <databasename>, <host> and <driver> is replaced with
                    	// the short database name, the host and the driver name.
                    	s = s.replaceAll("<databasename>", driver.getShortDbName(database));
                    	s = s.replaceAll("<host>", host);
                    	s = s.replaceAll("<driver>", driver.getName());
                        
                        stmt.executeUpdate(s);
                        logger.info("Executed: ");
                        logger.info(s.toString());
                        // The Statement is renewed only after a successful execution. There is no
                        // per-statement commit in this loop, so the data inserts are committed in
                        // the finally block.
                        stmt.close();
                        stmt = c.createStatement();
                   
                    } catch (SQLException e) {
                        logger.error("Error executing: " + s.toString(), e);
                    }
                   
                    statementBuf = new StringBuffer();
                }
            }
            reader.close();
            logger.info( "=============== DONE Creating data ==============");
            
        } catch (Exception ex) {
            logger.error("", ex);
        } finally {
            if (stmt != null) {
                try { stmt.close(); } catch (SQLException e) {
                	logger.error("", e);
                }
            }
            if (c != null) {
            	// Commits before closing so the data-script statements, which had no commit of
            	// their own, are kept.
            	c.commit();
                try { c.close(); } catch (SQLException e) { 
                	logger.error("", e);
               }
            }        
        }    
    }   
}
