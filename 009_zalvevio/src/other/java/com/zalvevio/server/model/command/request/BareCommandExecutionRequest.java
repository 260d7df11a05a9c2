/*
 * Groups a username, a password as a char array, a command reference and the facade version of the
 * requesting server into one mutable holder. The no-argument constructor leaves the references
 * null and the version 0.
 */
package com.zalvevio.server.model.command.request;

import com.zalvevio.client.thin.model.command.ServerCommandReference;

public class BareCommandExecutionRequest
{
	private String username;
	private char[] password;
	private ServerCommandReference commandExecutionRequest;
	private long requestOriginServerFacadeVersion;

	public BareCommandExecutionRequest()
	{
	}

	public BareCommandExecutionRequest( String username, char[] password, ServerCommandReference commandExecutionRequest, long requestOriginServerFacadeVersion )
	{
		this.username = username;
		// Stores the caller's array itself, so clearing or changing it afterwards also changes
		// this request's password, and getPassword hands out that same array.
		this.password = password;
		this.commandExecutionRequest = commandExecutionRequest;
		this.requestOriginServerFacadeVersion = requestOriginServerFacadeVersion;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername( String username )
	{
		this.username = username;
	}

	public char[] getPassword()
	{
		return password;
	}

	public void setPassword( char[] password )
	{
		this.password = password;
	}

	public ServerCommandReference getCommandExecutionRequest()
	{
		return commandExecutionRequest;
	}

	public void setCommandExecutionRequest( ServerCommandReference commandExecutionRequest )
	{
		this.commandExecutionRequest = commandExecutionRequest;
	}

	public void setRequestOriginServerFacadeVersion( long requestOriginServerFacadeVersion )
	{
		this.requestOriginServerFacadeVersion = requestOriginServerFacadeVersion;
	}

	public long getRequestOriginServerFacadeVersion()
	{
		return requestOriginServerFacadeVersion;
	}

}
