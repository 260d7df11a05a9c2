/*
 * Wraps another DataSource so that connections come back with auto-commit turned off, and the
 * no-argument variant also sets READ_COMMITTED isolation. Callers must therefore commit or roll
 * back themselves. Other settings are passed straight to the wrapped source.
 */
package com.zalvevio.sql_db_api;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.sql.DataSource;

class ClcDataSource implements DataSource {

	private DataSource dataSource;

	public ClcDataSource(DataSource dataSource) throws SQLException {
		this.dataSource = dataSource;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public Connection getConnection() throws SQLException {
		Connection connection = dataSource.getConnection();
		connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		connection.setAutoCommit(false);
		return connection;
	}

	public Connection getConnection(String username, String password) throws SQLException {
		// Unlike getConnection(), this leaves the isolation level at the driver's default.
		Connection conn = dataSource.getConnection(username, password);
		conn.setAutoCommit(false);
		return conn;
	}

	public int getLoginTimeout() throws SQLException {
		return dataSource.getLoginTimeout();
	}

	public PrintWriter getLogWriter() throws SQLException {
		return dataSource.getLogWriter();
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		dataSource.setLoginTimeout(seconds);
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		dataSource.setLogWriter(out);
	}
    
    /**
     * Reports no wrapped types and unwrap returns null, even though a DataSource is held inside.
     */
    public boolean isWrapperFor(Class arg0) throws SQLException{
        return false;
    }

    public Object unwrap(Class arg0) throws SQLException{
        return null;
    }

    public Logger getParentLogger(){
        return Logger.global;
    }
         
}
