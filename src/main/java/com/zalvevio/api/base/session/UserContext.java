package com.zalvevio.api.base.session;

/**
 * Who the user of the session is.
 */
public class UserContext {

	private String username;
	private char[] password;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the password, or null if none is known.
	 */
	public char[] getPassword() {
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

}
