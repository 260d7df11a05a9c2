package com.zalvevio.api.server.facade.model.exception;

import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;

/**
 * 
 * Exception thrown when a slave node is not configured to accept 
 * the user credentials
 * 
 */
public class NoSlaveNodeAccessException extends NotAuthorizedException {

	private static final long serialVersionUID = 4909430401355871477L;

	private String masterHost;
	/**
	 * The port is kept as a string, exactly as passed in.
	 */
	private String masterPort;
	
	
	public NoSlaveNodeAccessException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	/**
	 * Only this constructor records the master host and port; with every other constructor both
	 * getters return null.
	 */
	public NoSlaveNodeAccessException(String msg, String masterHost, String masterPort) {
		super(msg);
		this.masterHost = masterHost;
		this.masterPort = masterPort;
	}
	

	public NoSlaveNodeAccessException(Throwable cause) {
		super(cause);
	}


	public NoSlaveNodeAccessException() {
	}
	
	
	/**
	 * @return the host name of the master node the user must connect to
	 */
	public String getMasterHost() {
		return masterHost;
	}

	
	/**
	 * @return the port of the master node the user must connect to
	 */
	public String getMasterPort() {
		return masterPort;
	}
	

}
