/*
 * Chooses the backend that checks server users once, at construction, and passes every
 * Authenticator call on to it unchanged. If the authentication configuration holds an LDAP
 * configuration with a non-empty host, an LdapAuthenticator receives it together with the group
 * names the API permission configuration grants for the login restriction. Otherwise the nested
 * UserConfigurationAuthenticator checks passwords against the users configuration. That store
 * reads the configuration afresh on each call. Its edits clone the configuration, change the clone
 * and save it through ServerConfigurationHelper while holding a lock on the users module constant.
 * A later configuration change does not switch the backend of an existing instance.
 */
package com.zalvevio.server.model;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationConfigurationException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.accesscontrol.Session;
import com.zalvevio.api.base.persistence.accesscontrol.UsersGroupsChangedListener;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clientserver.services.serialization.BeanCloner;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.client.thin.helper.LoginRestrictionGrantId;
import com.zalvevio.client.thin.interpretation.GrantConfigurationInterpreter;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.authentication.AuthenticationConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.authentication.LdapConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.permission.ServerApiPermissionConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserMetainformation;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.sql_db_api.LdapAuthenticator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * The server's authenticator: the persistence models and the model service check their users with
 * it. The login method is taken from the authentication configuration when the server starts:
 * with an LDAP host configured, every call goes to an {@link LdapAuthenticator} for that
 * configuration (restricted to the groups the API permissions grant the login); otherwise to the
 * server's built-in user store, the users configuration: the user "root" and the users of its
 * password map.
 */
public class ServerAuthenticator extends Authenticator {

	/**
	 * Logs under the Auth category, which both this class and the nested store use.
	 */
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Auth, ServerAuthenticator.class);

	/**
	 * The built-in store's administrator.
	 */
	static final String ROOT_USER = "root";

	/**
	 * Set once in the constructor; each override below passes its arguments, results and
	 * exceptions straight through to it.
	 */
	private final Authenticator authenticator;

	/**
	 * A null authentication configuration, a null LDAP configuration, or a null or empty host
	 * selects the built-in store; the permission configuration is read only in the LDAP case.
	 */
	public ServerAuthenticator() throws ServiceException, AuthenticationConfigurationException {
		AuthenticationConfiguration authenticationConfiguration =
				(AuthenticationConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_AUTH);
		LdapConfiguration ldapConfiguration = authenticationConfiguration == null ? null : authenticationConfiguration.getLdapConfiguration();
		if (ldapConfiguration != null && !StringTools.isEmptyOrNull(ldapConfiguration.getHost())) {
			logger.info("Users log in through LDAP at " + ldapConfiguration.getHost());
			// The group names are computed once here, so permission changes made later do not
			// reach this authenticator.
			authenticator = new LdapAuthenticator(ldapConfiguration, getGroupNamesRestrictingLogin());
		} else {
			logger.info("Users log in through the server's built-in user store");
			authenticator = new UserConfigurationAuthenticator();
		}
	}

	/**
	 * The groups the API permissions grant the login; empty when the login is not restricted.
	 */
	private static Set<String> getGroupNamesRestrictingLogin() throws ServiceException {
		ServerApiPermissionConfiguration conf = (ServerApiPermissionConfiguration)
				ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_API_PERMISSION);
		Set<String> groupNames = GrantConfigurationInterpreter.getGrantedGroupNamesIntersectionFor(conf,
				GrantConfigurationInterpreter.getGrantedGroupsFor(conf, LoginRestrictionGrantId.getModule(), LoginRestrictionGrantId.getModuleGrantedGroupsId()));
		// A null result from the interpreter becomes an empty set, which stands for a login that
		// is not restricted, so the LDAP authenticator never receives null.
		if (groupNames == null) {
			return Collections.emptySet();
		}
		return groupNames;
	}

	@Override
	public List<String> getUsers(Session s) {
		return authenticator.getUsers(s);
	}

	@Override
	public UserMetainformation getUserMetainformation(String userId) {
		return authenticator.getUserMetainformation(userId);
	}

	@Override
	public void removeUser(String userId, Session s) throws AuthenticationFailureException {
		authenticator.removeUser(userId, s);
	}

	@Override
	public void addUser(String userId, String password, Session s) throws AuthenticationFailureException {
		authenticator.addUser(userId, password, s);
	}

	@Override
	public void setPassword(String userId, String password, Session s) throws AuthenticationFailureException {
		authenticator.setPassword(userId, password, s);
	}

	@Override
	public boolean isEditable() {
		return authenticator.isEditable();
	}

	@Override
	public Session getSession() {
		return authenticator.getSession();
	}

	@Override
	public void checkAdminPermission() throws PersistenceException {
		authenticator.checkAdminPermission();
	}

	@Override
	public void beginSession(String userId, String password) throws AuthenticationFailureException {
		authenticator.beginSession(userId, password);
	}

	@Override
	public void endSession() {
		authenticator.endSession();
	}

	@Override
	public void isAuthenticated() throws AuthenticationFailureException {
		authenticator.isAuthenticated();
	}

	@Override
	public void authorize(String userId, String password) throws AuthenticationFailureException {
		authenticator.authorize(userId, password);
	}

	@Override
	public void deauthorize(String userId) {
		authenticator.deauthorize(userId);
	}

	@Override
	public List<String> getGroups(String userId, Session s) throws UserGroupException {
		return authenticator.getGroups(userId, s);
	}

	@Override
	public List<String> getAllGroups(Session s) throws UserGroupException {
		return authenticator.getAllGroups(s);
	}

	@Override
	public List<String> getUsersInGroup(String group, Session s) throws UserGroupException {
		return authenticator.getUsersInGroup(group, s);
	}

	@Override
	public void addUserToGroup(String userId, String groupName, Session s) throws UserGroupException {
		authenticator.addUserToGroup(userId, groupName, s);
	}

	@Override
	public void removeUserFromGroup(String userId, String groupName, Session s) throws UserGroupException {
		authenticator.removeUserFromGroup(userId, groupName, s);
	}

	@Override
	public void removeGroup(String group, Session s) throws UserGroupException {
		authenticator.removeGroup(group, s);
	}

	@Override
	public void addGroup(String group, Session s) throws UserGroupException {
		authenticator.addGroup(group, s);
	}

	@Override
	public void addListener(UsersGroupsChangedListener listener) {
		authenticator.addListener(listener);
	}

	@Override
	public void removeListener(UsersGroupsChangedListener listener) {
		authenticator.removeListener(listener);
	}

	@Override
	public String getAdminGroupID() {
		return authenticator.getAdminGroupID();
	}

	/**
	 * The built-in user store: the users configuration holds the root user's password and a
	 * password for each other user, stored as the configuration stores them. It holds no groups:
	 * root is the administrator, there is no administrators' group, and the group edits are
	 * refused. An account without a password cannot log in.
	 */
	private static class UserConfigurationAuthenticator extends Authenticator {

		/**
		 * Read on every call and never cached, so an edit saved by one call is seen by the next
		 * read.
		 */
		private static UserConfiguration readUserConfiguration() throws ServiceException {
			return (UserConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_USERS);
		}

		/**
		 * The stored password of the user, or null for an unknown user.
		 */
		private static String getStoredPassword(UserConfiguration conf, String userId) {
			// Root's password lives in its own field and is checked first, so a map entry keyed
			// "root" is never consulted.
			if (ROOT_USER.equals(userId)) {
				return conf.getRootPassword();
			}
			Map<String, String> passwords = conf.getUserPasswordMap();
			// A missing map or a missing key both yield null, which the callers treat as an
			// unknown user.
			return passwords == null ? null : passwords.get(userId);
		}

		private static boolean isUser(UserConfiguration conf, String userId) {
			// Root counts as a user whether or not a root password is set.
			return ROOT_USER.equals(userId) || (conf.getUserPasswordMap() != null && conf.getUserPasswordMap().containsKey(userId));
		}

		/**
		 * Saves the changed copy of the users configuration through the server configuration, as
		 * the session's user.
		 */
		private static void saveUserConfiguration(UserConfiguration changed, Session s) throws AuthenticationFailureException {
			try {
				// The save runs as the session's user, built from its id and password; s and its
				// password must be non-null, because toCharArray is called on the password.
				ServerConfigurationHelper.setServerConfiguration(changed,
						new CLCServerApplicationSession(s.getPassword().toCharArray(), s.getUserId()));
			} catch (ServiceException e) {
				logger.warn("Unable to save the users configuration", e);
				// Read and save failures during edits both surface as EDIT_FAILURE.
				throw new AuthenticationFailureException(AuthenticationFailureException.EDIT_FAILURE, e);
			}
		}

		private static UserConfiguration copyOf(UserConfiguration conf) {
			// Edits go to this clone, so the object returned by the read stays unchanged; if the
			// save fails, nothing has been altered.
			UserConfiguration copy = BeanCloner.beanClone(conf, BaseImplementationProvider.getCloneContext());
			// Guarantees a map, so the put and remove calls in the edit methods never meet null.
			if (copy.getUserPasswordMap() == null) {
				copy.setUserPasswordMap(new HashMap<String, String>());
			}
			return copy;
		}

		@Override
		public void authorize(String userId, String password) throws AuthenticationFailureException {
			// Rejected before the configuration is read, so a blank id never costs a lookup.
			if (StringTools.isEmptyOrNull(userId)) {
				throw new AuthenticationFailureException(AuthenticationFailureException.INVALID_LOGIN);
			}
			String storedPassword;
			try {
				storedPassword = getStoredPassword(readUserConfiguration(), userId);
			} catch (ServiceException e) {
				logger.error("Unable to read the users configuration", e);
				// A read failure is reported as NO_CONNECTION, kept apart from a wrong password.
				throw new AuthenticationFailureException(AuthenticationFailureException.NO_CONNECTION, e);
			}
			// An unknown user (null), an account whose stored password is empty, and a mismatch
			// all fail the same way; a stored "abc" accepts only "abc", and a null password never
			// matches.
			if (StringTools.isEmptyOrNull(storedPassword) || !storedPassword.equals(password)) {
				logger.info("Unable to authenticate user: " + userId);
				throw new AuthenticationFailureException(AuthenticationFailureException.INVALID_LOGIN);
			}
		}

		@Override
		public void deauthorize(String userId) {
			// Nothing is kept for a user between the checks of its password.
		}

		@Override
		public List<String> getUsers(Session s) {
			// Root is added only after a successful read, so a failed read returns an empty list
			// instead of throwing.
			List<String> users = new ArrayList<String>();
			try {
				UserConfiguration conf = readUserConfiguration();
				users.add(ROOT_USER);
				if (conf.getUserPasswordMap() != null) {
					users.addAll(conf.getUserPasswordMap().keySet());
				}
				// Natural String order, so root takes its alphabetical place among the other
				// users.
				Collections.sort(users);
			} catch (ServiceException e) {
				logger.warn("Unable to list the users of the users configuration", e);
			}
			return users;
		}

		@Override
		public UserMetainformation getUserMetainformation(String userId) {
			try {
				// A known user gets a blank UserMetainformation; an unknown user or a failed read
				// gets null.
				if (isUser(readUserConfiguration(), userId)) {
					return new UserMetainformation();
				}
			} catch (ServiceException e) {
				logger.warn("Unable to read the users configuration", e);
			}
			return null;
		}

		@Override
		public void addUser(String userId, String password, Session s) throws AuthenticationFailureException {
			// Locking on the module constant serializes the read, check, copy and save steps of
			// the three edit methods in this process; without it, two concurrent adds could each
			// save a copy that lacks the other's user.
			synchronized (ServerConfigurationModule.SUBSYSTEM_USERS) {
				UserConfiguration conf = readForEdit();
				// Root always counts as existing, so adding "root" fails too; the password is not
				// checked, and a null or empty one creates an account that authorize always
				// rejects.
				if (StringTools.isEmptyOrNull(userId) || isUser(conf, userId)) {
					throw new AuthenticationFailureException(AuthenticationFailureException.EDIT_NO_EFFECT);
				}
				UserConfiguration changed = copyOf(conf);
				changed.getUserPasswordMap().put(userId, password);
				saveUserConfiguration(changed, s);
			}
		}

		@Override
		public void removeUser(String userId, Session s) throws AuthenticationFailureException {
			synchronized (ServerConfigurationModule.SUBSYSTEM_USERS) {
				UserConfiguration conf = readForEdit();
				// Checked before existence, so removing root always gives EDIT_NOT_AVAILABLE
				// rather than EDIT_NO_EFFECT.
				if (ROOT_USER.equals(userId)) {
					throw new AuthenticationFailureException(AuthenticationFailureException.EDIT_NOT_AVAILABLE);
				}
				if (!isUser(conf, userId)) {
					throw new AuthenticationFailureException(AuthenticationFailureException.EDIT_NO_EFFECT);
				}
				UserConfiguration changed = copyOf(conf);
				changed.getUserPasswordMap().remove(userId);
				saveUserConfiguration(changed, s);
			}
		}

		@Override
		public void setPassword(String userId, String password, Session s) throws AuthenticationFailureException {
			synchronized (ServerConfigurationModule.SUBSYSTEM_USERS) {
				UserConfiguration conf = readForEdit();
				if (!isUser(conf, userId)) {
					throw new AuthenticationFailureException(AuthenticationFailureException.EDIT_NO_EFFECT);
				}
				UserConfiguration changed = copyOf(conf);
				// Root's password goes to its own field and everyone else's to the map, matching
				// where getStoredPassword looks.
				if (ROOT_USER.equals(userId)) {
					changed.setRootPassword(password);
				} else {
					changed.getUserPasswordMap().put(userId, password);
				}
				saveUserConfiguration(changed, s);
			}
		}

		/**
		 * Unlike authorize, which reports NO_CONNECTION, a failed read during an edit becomes
		 * EDIT_FAILURE.
		 */
		private static UserConfiguration readForEdit() throws AuthenticationFailureException {
			try {
				return readUserConfiguration();
			} catch (ServiceException e) {
				logger.warn("Unable to read the users configuration", e);
				throw new AuthenticationFailureException(AuthenticationFailureException.EDIT_FAILURE, e);
			}
		}

		@Override
		public boolean isEditable() {
			return true;
		}

		/**
		 * Only root, with its password still valid, is the administrator.
		 */
		@Override
		public void checkAdminPermission() throws PersistenceException {
			try {
				// A failed authentication check is rethrown as OperationNotAllowedException
				// carrying the same message.
				isAuthenticated();
			} catch (AuthenticationFailureException e) {
				throw new OperationNotAllowedException(e.getMessage());
			}
			String userId = getSession().getUserId();
			// The decision rests on the user id alone; no group membership is consulted.
			if (ROOT_USER.equals(userId)) {
				return;
			}
			throw new OperationNotAllowedException("User " + userId + " does not have admin access.");
		}

		@Override
		public List<String> getGroups(String userId, Session s) throws UserGroupException {
			// The group queries return new empty lists instead of throwing, so callers see a store
			// with no groups, while the four group edits below throw.
			return new ArrayList<String>();
		}

		@Override
		public List<String> getAllGroups(Session s) throws UserGroupException {
			return new ArrayList<String>();
		}

		@Override
		public List<String> getUsersInGroup(String group, Session s) throws UserGroupException {
			return new ArrayList<String>();
		}

		@Override
		public void addUserToGroup(String userId, String groupName, Session s) throws UserGroupException {
			throw new UserGroupException("The server's built-in user store holds no groups.");
		}

		@Override
		public void removeUserFromGroup(String userId, String groupName, Session s) throws UserGroupException {
			throw new UserGroupException("The server's built-in user store holds no groups.");
		}

		@Override
		public void removeGroup(String group, Session s) throws UserGroupException {
			throw new UserGroupException("The server's built-in user store holds no groups.");
		}

		@Override
		public void addGroup(String group, Session s) throws UserGroupException {
			throw new UserGroupException("The server's built-in user store holds no groups.");
		}

		@Override
		public void addListener(UsersGroupsChangedListener listener) {
			// No group, and so no user's membership of one, ever changes in this store.
		}

		@Override
		public void removeListener(UsersGroupsChangedListener listener) {
			// Nothing is kept by addListener.
		}

		/**
		 * @return null: the store has no administrators' group (root is the administrator).
		 */
		@Override
		public String getAdminGroupID() {
			return null;
		}
	}
}
