/*
 * Bundles a CommandExecutionRequest with the values stored in encUsrName and encPsw and the host
 * name and port of an application session server. Every field is plain get/set state with no
 * checks, and the port stays 0 until it is set.
 */
package com.zalvevio.server.model.command.execution;

public class CommandExecutionRequestSerializationHolder
{
	private String encUsrName;
	private String encPsw;
	private String applicationSessionServerHostName;
	private int applicationSessionServerPort;
	/**
	 * Holds the request as given, not a copy, so changes made through either reference show in
	 * both.
	 */
	private CommandExecutionRequest request;

	public String getEncUsrName()
	{
		return encUsrName;
	}

	public void setEncUsrName( String encUsrName )
	{
		this.encUsrName = encUsrName;
	}

	public String getEncPsw()
	{
		return encPsw;
	}

	public void setEncPsw( String encPsw )
	{
		this.encPsw = encPsw;
	}

	public CommandExecutionRequest getRequest()
	{
		return request;
	}

	public void setRequest( CommandExecutionRequest request )
	{
		this.request = request;
	}

	public String getApplicationSessionServerHostName()
	{
		return applicationSessionServerHostName;
	}

	public void setApplicationSessionServerHostName( String applicationSessionServerHostName )
	{
		this.applicationSessionServerHostName = applicationSessionServerHostName;
	}

	public int getApplicationSessionServerPort()
	{
		return applicationSessionServerPort;
	}

	public void setApplicationSessionServerPort( int applicationSessionServerPort )
	{
		this.applicationSessionServerPort = applicationSessionServerPort;
	}

}
