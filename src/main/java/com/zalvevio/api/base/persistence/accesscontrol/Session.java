package com.zalvevio.api.base.persistence.accesscontrol;

/**
 * The credentials of an authenticated user, for the time the user works.
 *
 * @see Authenticator#beginSession(String, String)
 */
public class Session {

	private final String userId;
	private final String password;

	/**
	 * @param password the password as given, which may be encrypted.
	 */
	public Session(String userId, String password) {
		this.userId = userId;
		this.password = password;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * @return the password as it was given, which may be encrypted.
	 */
	public String getPassword() {
		return password;
	}

}
