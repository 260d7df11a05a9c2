/*
 * Caches three things per user id: the last verified password with its check time, the user's
 * group list, and the user's metadata. Repeated lookups within cacheTimeout then skip the backend
 * calls that subclasses supply through getGroupsForUser and getMetainformationForUser. Group and
 * metadata reads fall back to the last cached value, or to an empty result, when the backend
 * throws. checkAdminPermission ties these together: it re-verifies the current session, then reads
 * the user's groups through the cache and accepts only members of the admin group.
 */
package com.zalvevio.api.base.persistence.accesscontrol;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserMetainformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;

public abstract class CachingAuthenticator extends Authenticator
{
	private static final Logger LOGGER = ClcLogger.getLogger( ClcLogger.Persistence, CachingAuthenticator.class );
	/**
	 * Searched for in the text of an exception from a failed group lookup; when it is found,
	 * LDAP_ERROR_CODE_REMEDY_TEXT is appended to the logged message.
	 */
	private static final String LDAP_ERROR_CODE = "data 531";
	private static final String LDAP_ERROR_CODE_REMEDY_TEXT = "The 'userWorkstations' attribute in Active Directory is used to limit the machines from which a user can log on, by DNS or NetBIOS name. This servers hostname must be in the list for the user to be able to log in using their AD credentials. LDAP server host may also be required to be added.";
	private HashMap<String,Long> lastCheckMap = new HashMap<>();
	private HashMap<String,String> passwordMap = new HashMap<>();
	/**
	 * Milliseconds: 15 * 60 * 1000 = 900000. isCacheExpired reads it through getCacheTimout, while
	 * getGroups and getUserMetainformation read the field directly.
	 */
	protected int cacheTimeout = 15 * 60 * 1000;  // 15 minutes
	
	// The groups of each user are cached.
	private final Map<String, Long> groupCacheTimes = new HashMap<>();
	private final Map<String, List<String>> groupCache = new HashMap<>();

	private final Map<String, Long> metaCacheTimes = new HashMap<>();
	private final Map<String, UserMetainformation> metaCache = new HashMap<>();
	
	protected long getCacheTimout()
	{
		return this.cacheTimeout;
	}
	
	/**
	 * True when the user has no recorded check or the last check is older than the timeout. For
	 * example, a check at 1000 with a timeout of 900000 is still valid at 901000 and expires once
	 * the clock passes it.
	 */
	protected boolean isCacheExpired(String username) {
		Long lastCheck = lastCheckMap.get(username);
		long theTime = System.currentTimeMillis();
		if (lastCheck == null) {
			return true;
		} else if (lastCheck + getCacheTimout() < theTime) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Compares against the password stored by registerSuccessfullCheck, and an unknown user yields
	 * false. It ignores the check time, so isCacheExpired has to decide separately whether the
	 * stored value is still fresh.
	 */
	protected boolean cacheAuth(String username, String password) {
		if (passwordMap.containsKey(username)) {
			return passwordMap.get(username).equals(password);
		} else {
			return false;
		}
	}
	
	/**
	 * Get the set of ids of groups a user participates in.
	 *
	 * @param userId the user id
	 * @return the set of group names, which may be empty
	 * @throws UserGroupException
	 *             if query could not be made
	 */
	@Override
	public List<String> getGroups( String userId, Session s ) throws UserGroupException
	{
		// A hit needs both a timestamp and a list, and the timestamp must be younger than
		// cacheTimeout.
		if (groupCacheTimes.containsKey(userId) && groupCache.containsKey(userId)) {
			long lastCheck = groupCacheTimes.get(userId);
			long theTime = System.currentTimeMillis();
			if (lastCheck + cacheTimeout > theTime) {
				return groupCache.get(userId);
			}
		}
		try {
			List<String> groups = getGroupsForUser(userId, s);
			groupCache.put(userId, groups);
			groupCacheTimes.put(userId, System.currentTimeMillis());
			return groups;
		} catch (Exception e) {
			String errorText = "Unable to get groups for user \"" + userId + "\". ";
			if( e.toString().contains( LDAP_ERROR_CODE ) ) {
				errorText = errorText + LDAP_ERROR_CODE_REMEDY_TEXT;
			}
			LOGGER.error(errorText, e);
			if (groupCache.containsKey(userId)) {
				LOGGER.warn("...using cached group value");
				return groupCache.get(userId);
			} else {
				return new ArrayList<String>();
			}
		}
	}

	@Override
	public final UserMetainformation getUserMetainformation(String userId) {
		if (metaCacheTimes.containsKey(userId) && metaCache.containsKey(userId)) {
			long lastCheck = metaCacheTimes.get(userId);
			long theTime = System.currentTimeMillis();
			if (lastCheck + cacheTimeout > theTime) {
				return metaCache.get(userId);
			}
		}
		
		// Same scheme as getGroups, except that a failure is not logged and falls back to a new
		// empty UserMetainformation.
		try {
			UserMetainformation metainfo = getMetainformationForUser(userId);
			metaCache.put(userId, metainfo);
			metaCacheTimes.put(userId, System.currentTimeMillis());
			return metainfo;
		} catch (Exception e) {
			if (metaCache.containsKey(userId)) {
				return metaCache.get(userId);
			} else {
				return new UserMetainformation();
			}
		}
	}

	protected abstract UserMetainformation getMetainformationForUser(String userId) throws NamingException, LoginException;

	protected abstract List<String> getGroupsForUser(String userId, Session s) throws NamingException, UserGroupException, LoginException;
	
	protected void registerSuccessfullCheck(String username, String password) {
		Long theTime = System.currentTimeMillis();
		lastCheckMap.put(username, theTime);
		passwordMap.put(username, password);
	}
	
	/**
	 * Ends the session of the given user at the Authenticator level. This
	 * implementation does nothing.
	 *
	 * @param userId user to invalidate.
	 */
	@Override
	public void deauthorize( String userId )
	{	
		// do nothing.
	}

	/**
	 * Throws an exception if the current user is not administrator.
	 *
	 * @throws PersistenceException
	 *             If there is no active session, or if the user does not have
	 *             admin access.
	 */
	@Override
	public void checkAdminPermission() throws PersistenceException
	{
		try
		{
			// isAuthenticated throws when there is no session, so getSession below returns a
			// session once this call returns.
			isAuthenticated();
		}  catch( AuthenticationFailureException e1 ) {
			throw new OperationNotAllowedException( e1.getMessage() );
		}
		String userId = getSession().getUserId();
		List<String> groups;
		try {
			groups = getGroups( userId, getSession() );
		} catch( UserGroupException e ) {
			throw new OperationNotAllowedException( e.getMessage() );
		}
		// Membership is an exact string match against the id from getAdminGroupID.
		if( groups.contains( getAdminGroupID() ) ) {
			return;
		}
		throw new OperationNotAllowedException( "User " + userId + " does not have admin access." );
	}
}
