/*
 * Base for authenticators that check user names and passwords against an LDAP directory through
 * JNDI, with subclasses supplying the URL, DNs, search filters and per-user server contexts. init
 * builds the shared environment and optional fast-bind control that generateContext uses, so it
 * must run before any context is created. authorize consults the inherited credential cache first,
 * then resolves the user's DN, reconnects a server context with the password and checks group
 * restrictions. On a general naming error it retries once with a context from initContextForUser.
 * User edits do nothing here.
 */
package com.zalvevio.sql_db_api;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.accesscontrol.CachingAuthenticator;
import com.zalvevio.api.base.persistence.accesscontrol.Session;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.authentication.LdapConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserMetainformation;
import com.zalvevio.sql_db_api.authentication.AuthenticationExceptionAnalyzer;
import com.zalvevio.sql_db_api.authentication.SearchContext;
import com.zalvevio.sql_db_api.authentication.ServerContext;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.security.auth.login.LoginException;

import org.apache.axis.utils.XMLChar;
import org.slf4j.Logger;

public abstract class AbstractLDAPAuthenticator
	extends CachingAuthenticator
	implements Closeable
{
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Auth, AbstractLDAPAuthenticator.class);

	/**
	 * Null until init runs; generateContext and getEnvironment both read it and need init called
	 * first.
	 */
	private Hashtable<String, String> environment = null;
	/**
	 * Set only if useFastBind returns true during init, and then passed as connection controls to
	 * every context from generateContext.
	 */
	protected Control[] connCtls = null;
	protected boolean useGSSAPI = false;
	/**
	 * Empty by default; passed to checkAuthorizationRestrictedByGroup on every login that reaches
	 * the server.
	 */
	protected Set<String> groupNamesRestrictingLogin = Collections.emptySet();

	/**
	 * Server contexts keyed by user name; getContextForUser reads from it and close closes every
	 * value.
	 */
	protected Map<String, ServerContext> contexts = new HashMap<>();
	
	/**
	 * Returns the stored context if the map has this user, otherwise whatever initContextForUser
	 * yields; this method itself never stores into the map.
	 */
	protected ServerContext getContextForUser(String userName) throws NamingException, LoginException
	{
		if (contexts.containsKey(userName)) {
			return contexts.get(userName);
		} else {
			return initContextForUser(userName);
		}
	}
	protected abstract ServerContext initContextForUser(String userName) throws NamingException, LoginException;

	public LdapContext generateContext() throws NamingException {
		// Each call creates a new InitialLdapContext from the environment built by init plus the
		// fast-bind controls, if any.
		return new InitialLdapContext(environment, connCtls);		
	}
	
	protected Hashtable<String, String> getEnvironment() {
		// Returns a copy, so entries a caller adds do not change the shared environment used by
		// generateContext.
		return new Hashtable<>(environment);
	}

	protected final void init() throws NamingException
	{
		environment = new Hashtable<>();
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		environment.put(Context.PROVIDER_URL, getUrl());
		// Makes JNDI return the tokenGroups attribute as byte arrays rather than strings.
		environment.put("java.naming.ldap.attributes.binary", "tokenGroups");
		// Subclass entries are added after the defaults, so they can override any of the three set
		// above.
		addEnvironmentVariables(environment);
		// useFastBind is only consulted here, so a later change in its answer has no effect until
		// init runs again.
		if (useFastBind()) {
			connCtls = new Control[] { new FastBindConnectionControl() };
		}
	}

	protected abstract void addEnvironmentVariables(Map<String, String> environment);

	protected Map<String, String> getAdditionalEnv()
	{
		return new HashMap<>();
	}

	@Override
	public abstract List<String> getUsers(Session authorityToken);

	protected abstract String getUserDN(String username) throws NamingException;
	
	protected abstract String getBaseDN();
	
	protected abstract String getUserSearchFilter(String username);

	protected abstract String getUrl();
	
	protected abstract boolean useFastBind();

	@Override
	public final void authorize(final String userName, final String password) throws AuthenticationFailureException
	{
		// A null or empty name gets the same message as bad credentials.
		if (StringTools.isEmptyOrNull(userName)) {
			throw new AuthenticationFailureException("Username or password is incorrect.");
		}

		// The cached verdict is computed before the expiry check and kept, because the
		// CommunicationException handler below falls back to it when the server is unreachable.
		boolean authOk = cacheAuth(userName, password);
		// While the cache entry is fresh, the cached verdict alone decides and the server is not
		// contacted.
		if (!isCacheExpired(userName)) {
			if (authOk) {
				return;
			}
			else {
				logger.debug("Auth-cache. Invalid credentials for user: " + userName);
				throw new AuthenticationFailureException("Username or password is incorrect.");
			}
		}

		try {
			final String userDN = getUserDN(userName);
			// An empty DN means the directory returned no entry for this name; the user gets the
			// generic credentials message.
			if (Null.isEmpty(userDN)) {
				logger.debug("getUserDN empty. Login attempt for unknown user: " + userName);
				throw new AuthenticationFailureException("Username or password is incorrect.");
			}
			try {
				// Bind failures from reconnect arrive as AuthenticationException; the cache is
				// updated only after both the bind and the group check pass.
				ServerContext context = getContextForUser(userName);
				context.setUserdn(userDN);
				context.setPassword(password);
				context.reconnect();
				checkAuthorizationRestrictedByGroup(new Session(userName, password), groupNamesRestrictingLogin);
				registerSuccessfullCheck(userName, password);
			}
			catch (AuthenticationException e) {
				// Both authentication exceptions are rethrown to skip the retry; as subclasses of
				// NamingException they would otherwise fall into the retry branch below.
				throw e;
			} catch (AuthenticationNotSupportedException e) {
				throw e;
			} catch (NamingException e) {
				logger.debug("Authentication error for username: " + userName 
						+ ", reinitializing context and retrying. "
						+ e.getClass().getName() + ": " + e.getMessage());
				// Any other naming error, including CommunicationException, gets one retry on a
				// context from initContextForUser; a second failure goes to the outer handlers.
				ServerContext context = initContextForUser(userName);
				context.setUserdn(userDN);
				context.setPassword(password);
				context.reconnect();
				checkAuthorizationRestrictedByGroup(new Session(userName, password), groupNamesRestrictingLogin);
				registerSuccessfullCheck(userName, password);
			}
		}
		catch (AuthenticationException e) {
			logger.info("Unable to authenticate user: " + userName + " Error: " + e.getMessage());
			throw new AuthenticationFailureException("Username or password is incorrect.", e);			
		}
		catch (AuthenticationNotSupportedException e) {
			logger.error("Error when trying to login: Unsupported authentication scheme");
			throw new AuthenticationFailureException("Connection unavailable.", e);
		}
		catch (CommunicationException e) {
			logger.error("Error when trying to login. Unable to connect to LDAP server");
			// The analyzer may supply a more specific SSL-related warning; otherwise the raw
			// message is logged.
			Optional<String> warning = AuthenticationExceptionAnalyzer.analyzeSslException(e);
			if (warning.isPresent()) {
				logger.warn(warning.get(), e);
			}
			else {
				logger.warn("There was a problem communicating with the server. Error message: \"" + e.getMessage() + "\"", e);
			}
			// When the server cannot be reached, valid cached credentials are accepted.
			if (authOk) {
				logger.error("...fallback to valid cached credentials");
				return; 
			}
			else {
				throw new AuthenticationFailureException("Connection unavailable.", e);
			}
		}
		catch (AuthenticationFailureException afe) {
			// Failures raised inside the try, such as the unknown-user case, pass through
			// unchanged instead of being wrapped by the general catch below.
			throw afe;
		}
		catch (Exception e) {
			// Any other error is logged to both loggers and reported as "Connection unavailable."
			logger.error("Error when trying to authenticate user: " + userName, e);
			ClcLogger.Auth.error("Error when trying to authenticate user: " + userName, e);
			throw new AuthenticationFailureException("Connection unavailable.", e);
		}
	}

	abstract SearchContext createSearchContext(LdapConfiguration.LDAP_OPERATIONS operation, String username) throws LoginException, NamingException;

	/**
	 * Searches the whole subtree under getBaseDN with the subclass's user filter, asking only for
	 * displayName and mail. It fills a UserMetainformation from the first hit; with no hit it
	 * returns an empty one, and a missing attribute leaves its field unset.
	 */
	protected final UserMetainformation getMetainformationForUser(final String username) throws NamingException, LoginException {
		NamingEnumeration<SearchResult> searchResults = null;
		try
		{
			SearchContext context = null;
			logger.debug("Getting meta information for user: " + username);
			context = createSearchContext(LdapConfiguration.LDAP_OPERATIONS.GET_USER_METADATA, username);

			SearchControls userSC = new SearchControls();
			userSC.setSearchScope(SearchControls.SUBTREE_SCOPE);
			final String[] attributesToRetrieve = new String[] { "displayName", "mail" };
			userSC.setReturningAttributes(attributesToRetrieve);
			String filter = getUserSearchFilter(username);
			String baseDN = getBaseDN();
			searchResults = context.search(baseDN, filter, userSC);
			// Only the first match is used; any further results are ignored.
			if (searchResults.hasMoreElements())
			{
				SearchResult sr = searchResults.next();
				UserMetainformation metaInformation = new UserMetainformation();
				Attribute attribute;
				attribute = sr.getAttributes().get("displayName");
				if (attribute != null) {
					logger.debug("Display name: " + attribute.get());
					metaInformation.setDisplayName((String)attribute.get());
				}
				else {
					logger.debug("No display name attrbute found");
				}
				attribute = sr.getAttributes().get("mail");
				if (attribute != null) {
					logger.debug("Mail: " + attribute.get());
					metaInformation.setEmailAddress((String)attribute.get());
				}
				else {
					logger.debug("No mail attribute found");
				}
				return metaInformation;
			}
			return new UserMetainformation();
		}
		finally {
			// The enumeration is closed on both return paths and on exceptions; a close failure is
			// only logged, so it cannot replace the result or the original error.
			if (searchResults != null) {
				try {
					searchResults.close();
				} catch (NamingException e) {
					logger.info("Unable to close NamingEnumeration", e);
				}
			}
		}
	}


	@Override
	public final boolean isEditable()
	{
		// Matches the empty addUser, removeUser and setPassword methods below.
		return false;
	}

	@Override
	public final void removeUser(final String username, final Session token) throws AuthenticationFailureException
	{
		// No-ope, this is not editable
	}

	@Override
	public final void addUser(final String username, final String password, final Session sessionToken) throws AuthenticationFailureException
	{
		// No-ope, this is not editable
	}

	@Override
	public final void setPassword(final String username, final String newPassword, final Session sessionToken) throws AuthenticationFailureException
	{
		// No-ope, this is not editable
	}

	/**
	 * Control with no encoded value, sent as critical, so a server that does not support it must
	 * reject the request instead of ignoring the control.
	 */
	static class FastBindConnectionControl implements Control {
		private static final long serialVersionUID = 605432316155185068L;

		@Override
		public byte[] getEncodedValue() {
			return null;
		}

		@Override
		public String getID() {
			return "1.2.840.113556.1.4.1781";  // Active Directory fast bind control
		}

		@Override
		public boolean isCritical() {
			return true;
		}
	}

	@Override
	public void close() throws IOException {
		// Closes every stored context but leaves the entries in the map.
		if (contexts != null) {
			for (ServerContext  context : contexts.values()) {
				context.close();
			}
		}
	}
	
	/**
	 * Returns false for null or as soon as any char is flagged invalid by XMLChar, logging the
	 * value and its bytes; otherwise true.
	 */
	public static boolean isValidXml(String s) {
		 if (s == null) {
			 logger.error("Excluding 'null'-value");
			 return false;
		 }
		for (int i = 0; i < s.length(); ++i) {
			if (XMLChar.isInvalid(s.charAt(i))) {
				logger.error("Excluding non-XML-1.0-compliant value: " + s + " (Bytes: " + Arrays.toString(s.getBytes()) + ")");
				return false;
			} 
		}
		return true;
	}
}
