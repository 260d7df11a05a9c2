/*
 * Bundles a CommandExecutionRequest with two credential strings and the host name and port of an
 * application session server into one serializable bean. Each value has a plain getter and setter,
 * with no checks or copying.
 */
package com.zalvevio.server.model.command.execution;

import com.zalvevio.client.thin.model.CommonBeanSerialization;

public class CommandExecutionRequestSerializationHolder implements CommonBeanSerialization {
	
	private static final long serialVersionUID = 3157723223032583237L;
	
	private String encUsrName;
	private String encPsw;
	private String applicationSessionServerHostName;
	/**
	 * A primitive int, so it reads 0 until setApplicationSessionServerPort is called.
	 */
	private int applicationSessionServerPort;
	/**
	 * Under Java serialization the request's transient attachments, servlet context and session
	 * are not written, so they come back null until setNonBeanFields restores the last two.
	 */
	private CommandExecutionRequest request;
	
	public String getEncUsrName() {
		return encUsrName;
	}

	public void setEncUsrName(String encUsrName) {
		this.encUsrName = encUsrName;
	}

	public String getEncPsw() {
		return encPsw;
	}

	public void setEncPsw(String encPsw) {
		this.encPsw = encPsw;
	}

	public CommandExecutionRequest getRequest() {
		return request;
	}

	public void setRequest(CommandExecutionRequest request) {
		this.request = request;
	}

	public String getApplicationSessionServerHostName() {
		return applicationSessionServerHostName;
	}

	public void setApplicationSessionServerHostName(
			String applicationSessionServerHostName) {
		this.applicationSessionServerHostName = applicationSessionServerHostName;
	}

	public int getApplicationSessionServerPort() {
		return applicationSessionServerPort;
	}

	public void setApplicationSessionServerPort(int applicationSessionServerPort) {
		this.applicationSessionServerPort = applicationSessionServerPort;
	}

}
