package com.zalvevio.server.model;

import com.zalvevio.api.base.util.EncryptionUtils;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.admin.UserStatus;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserMetainformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class corresponding to an application session. In this case corresponds to the
 * server user. Stores the password and the username of the user (encrypted and
 * in char[]), all its HTTP sessions, login time and server information.
 */
public class CLCServerApplicationSession {

	/**
	 * Holds the encrypted form. The constructor encrypts plain input, and transferPermissions
	 * copies another session's array as is.
	 */
	private char[] password;
	private String username;
	/**
	 * Keyed by HTTP session id; created lazily as a synchronized map.
	 */
	private Map<String, CLCServerHttpSession> httpSessions;
	private boolean isAdmin;
	private long lastLogin;
	private String lastServerName;
	private int lastServerPort;
	private String lastHttpSessionId;
	private String lastClientIpAddress;
	private UserMetainformation userMetainformation;

	/**
	 * Constructor
	 * 
	 * @param password the password of the user
	 * @param username the username of the user
	 */
	public CLCServerApplicationSession(char[] password, String username) {
		// Input that is already encrypted is kept as given, so passing another session's stored
		// password does not encrypt it twice. The array is stored without copying.
		if (EncryptionUtils.isEncrypted(new String(password))) {
			this.password = password;
		} else {
			this.password = EncryptionUtils.encrypt(new String(password)).toCharArray();
		}
		this.username = username;
	}

	/**
	 * Adds the given {@link CLCServerHttpSession} to this Map of HTTP session.
	 * 
	 * @param session the session to add
	 * @return the previous CLCServerHttpSession that matched the same id or null
	 *         if that was the first one.
	 */
	public CLCServerHttpSession addUserHttpSession(CLCServerHttpSession session) {
		// The "last" fields are overwritten even when the id is already present. lastLogin is the
		// time of this call, not when the HTTP session began.
		lastServerName = session.getServerName();
		lastServerPort = session.getServerPort();
		lastHttpSessionId = session.getSessionId();
		lastLogin = System.currentTimeMillis();
		lastClientIpAddress = session.getClientHost();
		// A duplicate id replaces the earlier session, and the earlier one is returned.
		return getHttpSessionMap().put(session.getSessionId(), session);
	}

	/**
	 * Removes the CLCServerHttpSession with the given sessionId from this Map of
	 * HTTP session.
	 * 
	 * @param sessionId the id of the session to remove
	 * @return the CLCServerHttpSession that was removed
	 */
	public CLCServerHttpSession removeUserCLCServerHttpSessionFromId(String sessionId) {
		return getHttpSessionMap().remove(sessionId);
	}

	/**
	 * Finds the CLCServerHttpSession with the given sessionId from this Map of
	 * HTTP session that is returned or null if no matching CLCServerHttpSession
	 * was found.
	 * 
	 * @param sessionId the id of the session to find
	 * @return the CLCServerHttpSession with the given sessionId or null if no
	 *         match
	 */
	public CLCServerHttpSession getUserCLCServerHttpSessionFromId(String sessionId) {
		return getHttpSessionMap().get(sessionId);
	}

	/**
	 * Determines whether the specified key is in this map of HTTP session.
	 * 
	 * @param sessionId the session id to search for
	 * @return boolean true if sessionId is a key in the map
	 */
	public boolean containsUserCLCServerHttpSessionFromId(String sessionId) {
		return getHttpSessionMap().containsKey(sessionId);
	}

	/**
	 * Returns the number of HTTP session for this application sesssion.
	 * 
	 * @return number of session
	 */
	public int getNummberOfHttpSessions() {
		return getHttpSessionMap().size();
	}

	/**
	 * Returns the Map containing the HTTP session created for a user.
	 * 
	 * @return Map of CLCServerHttpSession objects with the http session id as key
	 */
	private Map<String, CLCServerHttpSession> getHttpSessionMap() {
		// Created on first use. Single map calls are synchronized by the wrapper, but iterating
		// over a view needs a lock on the map itself.
		if (httpSessions == null) {
			httpSessions = Collections.synchronizedMap(new HashMap<String, CLCServerHttpSession>());
		}
		return httpSessions;
	}

	/**
	 * returns the user password in encrypted form in a char array.
	 */
	public char[] getPassword() {
		// Returns the stored encrypted array itself, not a copy.
		return password;
	}

	/**
	 * returns the user name.
	 */
	public String getUsername() {
		return username;
	}

	public String getLastClientIpAddress() {
		return lastClientIpAddress;
	}

	public void setLastClientIpAddress(String lastClientIpAddress) {
		this.lastClientIpAddress = lastClientIpAddress;
	}

	/**
	 * Creates a List of the HTTP sessions in client format for display (@see
	 * CLCSeverHttpSession#createClientSession() ).
	 * 
	 * @return List of HTTP sessions in client API form
	 */
	private List<CLCClientSession> createClientSessions() {
		final Map<String, CLCServerHttpSession> map = getHttpSessionMap();
		Collection<CLCServerHttpSession> values = map.values();
		List<CLCClientSession> ret = new ArrayList<CLCClientSession>(values.size());
		// Collections.synchronizedMap requires holding the map's lock while iterating a view.
		// Without it, a concurrent add or remove may throw ConcurrentModificationException.
		synchronized (map) {
			for (CLCServerHttpSession session : values) {
				ret.add(session.createClientSession());
			}
		}
		return ret;
	}

	/**
	 * Create a user status in client format containing all information about active
	 * sessions of this user.
	 */
	public UserStatus createUserStatusForClient() {
		UserStatus userStatus = new UserStatus();
		userStatus.setUsername(getUsername());
		userStatus.setLastLogin(lastLogin);
		userStatus.setHttpSessions(createClientSessions());
		return userStatus;
	}

	/**
	 * checks if this user is assigned to the role administrator.
	 */
	public boolean isAdmin() {
		// Adapt this if you need
		return isAdmin;
	}

	/**
	 * Copies only the admin flag and the encrypted password. Username, HTTP sessions and login
	 * data stay unchanged, and the password array is shared rather than copied.
	 */
	public void transferPermissions(CLCServerApplicationSession useression) {
		isAdmin = useression.isAdmin;
		password = useression.password;
	}

	/**
	 * The flag defaults to false until it is set here or copied by transferPermissions.
	 */
	public void setAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public long getLastLogin() {
		return lastLogin;
	}

	public String getLastServerName() {
		return lastServerName;
	}

	public int getLastServerPort() {
		return lastServerPort;
	}

	public void setLastServerName(String lastServerName) {
		this.lastServerName = lastServerName;
	}

	public void setLastServerPort(int lastServerPort) {
		this.lastServerPort = lastServerPort;
	}

	public String getLastHttpSessionId() {
		return lastHttpSessionId;
	}

	public void setLastHttpSessionId(String lastHttpSessionId) {
		this.lastHttpSessionId = lastHttpSessionId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Every field takes part, including the HTTP session map and login data, so the hash
		// changes whenever a session is added or a login is recorded.
		result = prime * result + ((httpSessions == null) ? 0 : httpSessions.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (isAdmin ? 1231 : 1237);
		result = prime * result + ((lastClientIpAddress == null) ? 0 : lastClientIpAddress.hashCode());
		result = prime * result + ((lastHttpSessionId == null) ? 0 : lastHttpSessionId.hashCode());
		// Folds the 64-bit value into an int the way Long.hashCode does. For example, 4294967297
		// (2^32 + 1) has high and low halves of 1, which XOR to 0.
		result = prime * result + (int) (lastLogin ^ (lastLogin >>> 32));
		result = prime * result + ((lastServerName == null) ? 0 : lastServerName.hashCode());
		result = prime * result + lastServerPort;
		// Hashes the array contents, which matches the Arrays.equals comparison in equals.
		result = prime * result + Arrays.hashCode(password);
		result = prime * result + ((userMetainformation == null) ? 0 : userMetainformation.hashCode());
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		// Compares every field: the password array by content and the HTTP session maps by their
		// entries.
		CLCServerApplicationSession other = (CLCServerApplicationSession) obj;
		if (httpSessions == null) {
			if (other.httpSessions != null) {
				return false;
			}
		} else if (!httpSessions.equals(other.httpSessions)) {
			return false;
		}
		if (isAdmin != other.isAdmin) {
			return false;
		}
		if (lastClientIpAddress == null) {
			if (other.lastClientIpAddress != null) {
				return false;
			}
		} else if (!lastClientIpAddress.equals(other.lastClientIpAddress)) {
			return false;
		}
		if (lastHttpSessionId == null) {
			if (other.lastHttpSessionId != null) {
				return false;
			}
		} else if (!lastHttpSessionId.equals(other.lastHttpSessionId)) {
			return false;
		}
		if (lastLogin != other.lastLogin) {
			return false;
		}
		if (lastServerName == null) {
			if (other.lastServerName != null) {
				return false;
			}
		} else if (!lastServerName.equals(other.lastServerName)) {
			return false;
		}
		if (lastServerPort != other.lastServerPort) {
			return false;
		}
		if (!Arrays.equals(password, other.password)) {
			return false;
		}
		if (userMetainformation == null) {
			if (other.userMetainformation != null) {
				return false;
			}
		} else if (!userMetainformation.equals(other.userMetainformation)) {
			return false;
		}
		if (username == null) {
			if (other.username != null) {
				return false;
			}
		} else if (!username.equals(other.username)) {
			return false;
		}
		return true;
	}

	public UserMetainformation getUserMetainformation() {
		return userMetainformation;
	}

	public void setUserMetainformation(UserMetainformation userMetainformation) {
		this.userMetainformation = userMetainformation;
	}

	@Override
	public String toString() {
		return "CLCServerApplicationSession [password=" + Arrays.toString(password) + ", username=" + username
				+ ", httpSessions=" + httpSessions + ", isAdmin=" + isAdmin + ", lastLogin=" + lastLogin
				+ ", lastServerName=" + lastServerName + ", lastServerPort=" + lastServerPort + ", lastHttpSessionId="
				+ lastHttpSessionId + ", lastClientIpAddress=" + lastClientIpAddress + ", userMetainformation="
				+ userMetainformation + "]";
	}

}
