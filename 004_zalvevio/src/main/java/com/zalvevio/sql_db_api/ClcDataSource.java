/*
 * Adapts another DataSource so that every connection it hands out has auto-commit turned off,
 * which leaves commit and rollback to the caller. The no-argument getConnection also sets
 * READ_COMMITTED isolation. Timeout and log-writer calls pass straight through to the wrapped
 * source.
 */
package com.zalvevio.sql_db_api;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Wraps an existing JDBC data source, allowing for some more control over isolation levels and autocommit
 */
class ClcDataSource implements DataSource
{
	private DataSource dataSource;
	
	/**
	 * Stores the given source without opening a connection.
	 */
	public ClcDataSource(DataSource oldDataSource) throws SQLException
	{
		dataSource=oldDataSource;
	}
	
	public DataSource getDataSource()
	{
		return dataSource;
	}
	
	@Override
	public Connection getConnection() throws SQLException
	{
		Connection con=dataSource.getConnection();
		// Only this overload sets the isolation level; the credentialed overload below leaves the
		// driver's level in place.
		con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		con.setAutoCommit(false);
		return con;
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException
	{
		Connection con=dataSource.getConnection(username, password);
		con.setAutoCommit(false);
		return con;
	}

	@Override
	public int getLoginTimeout() throws SQLException
	{
		return dataSource.getLoginTimeout();
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException
	{
		return dataSource.getLogWriter();
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException
	{
		dataSource.setLoginTimeout(seconds);
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException
	{
		dataSource.setLogWriter(out);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		return null;
	}

	@Override
	public Logger getParentLogger()
	{
		return Logger.global;
	}
}
