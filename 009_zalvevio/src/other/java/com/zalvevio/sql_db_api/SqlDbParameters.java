/*
 * Mutable holder for the settings of a database connection: host, port, database name, credentials
 * and driver. It does no validation, so any field may be null.
 */
package com.zalvevio.sql_db_api;

public final class SqlDbParameters {

	private String host;
	private String port;
	private String username;
	private String password;
	private String driver;
	private String databaseName;
	
	/**
	 * Leaves every field null until the setters fill them in.
	 */
	public SqlDbParameters(){}

	/**
	 * Argument order differs from field order, with databaseName third and username, password and
	 * driver after it, so mixing them up will compile but swap values.
	 */
	public SqlDbParameters( String host, String port, String databaseName, String username, String password, String driver){
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.driver = driver;
		this.databaseName = databaseName;
	}
	
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String type) {
		this.driver = type;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}
	
	
	
}
