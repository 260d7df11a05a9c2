package com.zalvevio.server.model.command.request;

import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.util.Arrays;

/**
 * Holds the information needed to start a new command.
 */
public class BareCommandExecutionRequest {
	
	private String username;
	/**
	 * Kept as a char array and copied on every way in and out, so clearing or changing a caller's
	 * array never touches the stored value.
	 */
	private char[] password;
	private ServerCommandReference commandExecutionRequest;
	/**
	 * A primitive, so the no-arg constructor leaves it at 0.
	 */
	private long requestOriginServerFacadeVersion;
	
	public BareCommandExecutionRequest() {
		//Beanification
	}
	
	public BareCommandExecutionRequest(String username, 
										char[] password, 
										ServerCommandReference commandExecutionRequest,
										long requestOriginServerFacadeVersion) {
		this.username = username;
		// Null stays null, because Arrays.copyOf would throw on a null array.
		if (password == null) {
			this.password = null;
		}else {
			this.password = Arrays.copyOf(password, password.length);
		}
		this.commandExecutionRequest = commandExecutionRequest;
		this.requestOriginServerFacadeVersion = requestOriginServerFacadeVersion;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public char[] getPassword() {
		if (password == null) {
			return null;
		}
		// Returns a copy, so a caller changing the result does not alter the stored password.
		return Arrays.copyOf(password, password.length);
	}

	public void setPassword(char[] password) {
		if (password == null) {
			this.password = null;
		} else {
			this.password = Arrays.copyOf(password, password.length);
		}
	}

	public ServerCommandReference getCommandExecutionRequest() {
		return commandExecutionRequest;
	}

	public void setCommandExecutionRequest(ServerCommandReference commandExecutionRequest) {
		this.commandExecutionRequest = commandExecutionRequest;
	}

	/**
	 * Sets the server facade version from which this request originates.
	 * 
	 * @param requestOriginServerFacadeVersion the server facade version of the request's origin
	 */
	public void setRequestOriginServerFacadeVersion(long requestOriginServerFacadeVersion) {
		this.requestOriginServerFacadeVersion = requestOriginServerFacadeVersion;
	}

	/**
	 * Returns the server facade version from which this request originates.
	 * 
	 * @return the server facade version of the request's origin
	 */
	public long getRequestOriginServerFacadeVersion() {
		return requestOriginServerFacadeVersion;
	}
	
	
}
