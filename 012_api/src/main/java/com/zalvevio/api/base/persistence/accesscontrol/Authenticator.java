package com.zalvevio.api.base.persistence.accesscontrol;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.util.EncryptionUtils;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserMetainformation;

import java.util.EmptyStackException;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.slf4j.Logger;

/**
 * Provides functionality for logging in, verifying and ending sessions.
 */
public abstract class Authenticator
{
	private static final Logger LOGGER = ClcLogger.getLogger( ClcLogger.Persistence, Authenticator.class );
	/**
	 * Signals that the underlying infrastructure has some very bad support for
	 * user administration.
	 * 
	 */
	public class UserGroupException extends Exception
	{
		private static final long serialVersionUID = 3337305464103403040L;

		/**
		 * Constructor.
		 * @param throwable Inner exception.
		 */
		public UserGroupException( Throwable throwable )
		{
			super( throwable );
		}

		/**
		 * Constructor.
		 * @param msg the explanation.
		 */
		public UserGroupException( String msg )
		{
			super( msg );
		}

	}

	/**
	 * Constructor.
	 */
	public Authenticator()
	{

	}

	/**
	 * From the underlying session, get the list of user ids.
	 * 
	 * @param s Session promising access.
	 * @return the set of users, possibly empty.
	 */
	public abstract List<String> getUsers( Session s );

	/**
	 * From the underlying session, query information about a given user.
	 * 
	 * @param userId the user to query.
	 * @return the information, or null if unknown.
	 */
	public abstract UserMetainformation getUserMetainformation( String userId );

	/**
	 * From the underlying session, remove a given user id.
	 * 
	 * @param userId User to remove.
	 * @param s Session promising access.
	 * @throws AuthenticationFailureException if user(s) cannot be edited.
	 */
	public abstract void removeUser( String userId, Session s ) throws AuthenticationFailureException;

	/**
	 * From the underlying session, add a given user id with an initial
	 * password.
	 * 
	 * @param userId User to add.
	 * @param password Initial user password.
	 * @param s Session promising access.
	 * @throws AuthenticationFailureException if user(s) cannot be edited.
	 */
	public abstract void addUser( String userId, String password, Session s )
	        throws AuthenticationFailureException;

	/**
	 * From the underlying session, set a new password for a given user id.
	 * 
	 * @param userId User to set new password for.
	 * @param password New password.
	 * @param s Session promising access.
	 * @throws AuthenticationFailureException if user cannot be edited.
	 */
	public abstract void setPassword( String userId, String password, Session s )
	        throws AuthenticationFailureException;

	/**
	 * Check if this implementation can execute edit operations at all.
	 * 
	 * @return true if edit operations are supported
	 */
	public abstract boolean isEditable();

	/**
	 * Return the current session.
	 * 
	 * @return the current session, if authentication succeeded. Otherwise null.
	 */
	public Session getSession()
	{
		try {
			// Sessions form a per-thread stack, and the top is the current one. peek on an empty
			// Stack throws EmptyStackException, which is turned into null here.
			Session s = threadLocalStack.get().peek();
			return s;
		} catch( EmptyStackException e ) {
			return null;
		}
	}

	/**
	 * Throws an exception if the current user is not administrator.
	 * 
	 * @throws PersistenceException If there is no active session, or if the
	 *             user does not have admin access.
	 */
	public abstract void checkAdminPermission() throws PersistenceException;

	/**
	 * Initiate a session for the given credentials. The session set up using
	 * this method can be stopped by calling endSession();
	 * 
	 * Invoking this method further complicates the session state in the
	 * implementation and should be treated with great suspicion!
	 * 
	 * @param userId User ID.
	 * @param password User password.
	 * @throws AuthenticationFailureException if login failed.
	 */
	public void beginSession( String userId, String password ) throws AuthenticationFailureException
	{
		String decryptedPassword = password;
		// Only authorize sees the decrypted password. The session keeps the password exactly as it
		// was passed, so isAuthenticated has to decrypt it again.
		if( EncryptionUtils.isEncrypted( password ) ) {
			decryptedPassword = EncryptionUtils.decrypt( password );
		}
		// authorize runs before the push, so a failed login throws and leaves this thread's stack
		// unchanged.
		authorize( userId, decryptedPassword );
		pushSession( new Session( userId, password ) );
	}

	/**
	 * Add the session to the stack.
	 * 
	 * @param session session to add
	 */
	private void pushSession( Session session )
	{
		// Each push must be matched by one endSession on the same thread. Otherwise an older
		// session stays current.
		threadLocalStack.get().push( session );
	}

	/**
	 * Remove the latest session from the stack.
	 */
	private void popSession()
	{
		try {
			// Popping an empty Stack throws. The error is logged instead, so an unbalanced
			// endSession does not fail the caller.
			threadLocalStack.get().pop();
		} catch( Exception e ) {
			LOGGER.warn(
			        "No more sessions in stack to remove. This indicates an asymmetry in the beginSession()-endSession() pattern. Please do a code review.",
			        e );
		}
	}

	/**
	 * Stops the currently authenticated session.
	 * 
	 */
	public void endSession()
	{
		try {
			// Only the top session is deauthorized. With nested beginSession calls, the one
			// beneath becomes current again after the pop.
			Session s = getSession();
			if( s != null ) {
				deauthorize( s.getUserId() );
			}
		} catch( Exception e ) {
			// A failure to deauthorize is logged and swallowed. The finally block still pops, so
			// each call shrinks the stack by exactly one.
			LOGGER.error( "Could not end authentication session", e );
			return;
		} finally {
			popSession();
		}
	}

	/**
	 * This method is supposed to verify that the user credentials currently
	 * stored in the API are still valid, and re-verify them if necessary.
	 * 
	 * The API caches passwords in memory for a while, so this method is
	 * especially important when user credentials change while an instance is
	 * running (i.e. user changes password in user management systems).
	 * 
	 * @throws AuthenticationFailureException if credentials are no longer
	 *             valid. In this case, the session is terminated.
	 */
	public void isAuthenticated() throws AuthenticationFailureException
	{
		// The stored credentials are re-checked through authorize on every call. A failure ends
		// the top session and rethrows. With no session, NOT_LOGGED_IN is thrown.
		Session s = getSession();
		if( s != null ) {
			try {
				String password = s.getPassword();
				if( EncryptionUtils.isEncrypted( password ) ) {
					password = EncryptionUtils.decrypt( password );
				}
				authorize( s.getUserId(), password );
			} catch( AuthenticationFailureException e ) {
				// The session is ended before rethrowing, so a caller catching the exception is no
				// longer logged in with the stale credentials.
				endSession();
				throw e;
			}
		} else {
			throw new AuthenticationFailureException( AuthenticationFailureException.NOT_LOGGED_IN );
		}
	}
	/**
	 * Inheritable, so a thread started while sessions are active begins with its parent's
	 * sessions. childValue copies the stack, so pushes and pops in the child never change the
	 * parent's stack. The Session objects themselves are shared.
	 */
	private ThreadLocal<Stack<Session>> threadLocalStack = new InheritableThreadLocal<Stack<Session>>() {
		@Override
		protected Stack<Session> initialValue()
		{
			// Each thread starts with an empty stack, so getSession returns null until
			// beginSession succeeds.
			return new Stack<Session>();
		}

		@Override
		public String toString()
		{
			// get() creates an empty stack on a thread that had none, so printing this has that
			// side effect.
			return get() + "";
		}

		@Override
		protected Stack<Session> childValue( Stack<Session> parentValue )
		{
			Stack<Session> childStack = new Stack<Session>();
			childStack.addAll( parentValue );
			return childStack;
		}
	};

	/**
	 * Verify a username/password combination, starting a session.
	 * 
	 * @param userId Usernanme
	 * @param password Password
	 * @throws AuthenticationFailureException If the combination was not valid;
	 *             this can be thrown if one of the components were not
	 *             recognized, or if the server complains.
	 */
	public abstract void authorize( String userId, String password )
	        throws AuthenticationFailureException;

	/**
	 * Ends the session of the given user at the Authenticator level.
	 * 
	 * @param userId user to invalidate.
	 */
	public abstract void deauthorize( String userId );

	/**
	 * Get the set of ids of groups a user participates in.
	 * 
	 * @param userId the user id
	 * @return the set of group names, which may be empty
	 * @throws UserGroupException if query could not be made
	 */
	public abstract List<String> getGroups( String userId, Session s ) throws UserGroupException;

	/**
	 * Get the set of ids of all groups, from all users.
	 * 
	 * @param s Session to use for accessing group data.
	 * @return A set of unique names of groups, which may be empty
	 * @throws UserGroupException if query could not be made
	 */
	public abstract List<String> getAllGroups( Session s ) throws UserGroupException;

	/**
	 * Get all unique user ids participating in a given group.
	 * 
	 * @param group the group id
	 * @param s Session to use for accessing group data.
	 * @return The unique user ids in the group, possibly an empty set
	 * @throws UserGroupException if query could not be made
	 */
	public abstract List<String> getUsersInGroup( String group, Session s ) throws UserGroupException;

	/**
	 * Add a given user to a given group.
	 * 
	 * @param userId The userId to add to the group
	 * @param groupName A distinct group name in which the user is added
	 * @param s Session to use for managing users and groups.
	 * @throws UserGroupException if query could not be made
	 */
	public abstract void addUserToGroup( String userId, String groupName, Session s ) throws UserGroupException;

	/**
	 * Remove a given user from a given group.
	 * 
	 * @param userId The userId to remove from the group
	 * @param groupName A distinct group name from which the user is removed
	 * @param s Session to use for managing users and groups.
	 * @throws UserGroupException if query could not be made
	 */
	public abstract void removeUserFromGroup( String userId, String groupName, Session s )
	        throws UserGroupException;

	/**
	 * Remove a given group from the implementation. Throws if th operation
	 * could not be completed, such as if it is impossible to remove a user from
	 * the set of users in the group.
	 * 
	 * @param group the group id to remove
	 * @param s Session to use for managing groups.
	 * @throws UserGroupException if operation is not supported or failed
	 */
	public abstract void removeGroup( String group, Session s ) throws UserGroupException;

	/**
	 * Add a given group from the implementation.
	 * 
	 * @param group the group id to add
	 * @param s Session to use for managing groups.
	 * @throws UserGroupException if operation is not supported
	 */
	public abstract void addGroup( String group, Session s ) throws UserGroupException;
	/**
	 * Add a listener for changes to users and groups.
	 * 
	 * @param listener
	 */
	public abstract void addListener( UsersGroupsChangedListener listener );

	/**
	 * Remove a listener, which can be used to stop waiting for changes after a
	 * job completed.
	 * 
	 * @param listener
	 */
	public abstract void removeListener( UsersGroupsChangedListener listener );

	/**
	 * 
	 * @return the ID of the group which implies admin access, or null if no
	 *         such group exists.
	 */
	public abstract String getAdminGroupID();

	/**
	 * Queries the (possibly null) set of group names from users to check.
	 * 
	 * @param s Session to be evaluated
	 * @param groupNamesRestrictingLogin
	 *            The perhaps-empty set of group names which would indicate a
	 *            user should be allowed to log in.
	 * @throws AuthenticationFailureException
	 *             If the user was not in any of the named groups.
	 * @throws UserGroupException
	 */
	protected void checkAuthorizationRestrictedByGroup( Session s, Set<String> groupNamesRestrictingLogin )
	        throws UserGroupException,
	        AuthenticationFailureException
	{
		// An empty set of restricting groups means login is not restricted by group, and every
		// user passes.
		if( !Null.isEmpty( groupNamesRestrictingLogin ) ) {
			List<String> userGroups = getGroups( s.getUserId(), s );
			// A null group list counts as a failed login, not as an unrestricted one.
			if( userGroups == null ) {
				throw new AuthenticationFailureException( AuthenticationFailureException.INVALID_LOGIN );
			}
			// Passes if any of the user's groups exactly equals any accepted group, compared
			// case-sensitively. Example: user groups ["staff","lab"] with accepted {"lab"} passes;
			// accepted {"Lab"} fails.
			boolean authorized = userGroups.stream().anyMatch( aUserGroup -> {
				return groupNamesRestrictingLogin.stream().anyMatch( anAcceptedGroup -> {
					return anAcceptedGroup.equals( aUserGroup );
				} );
			} );

			if( !authorized ) {
				LOGGER.info( "Authorization rejected for user " + s.getUserId()
				        + " due to lack of group relationship." );
				// Same message as a wrong password, so callers cannot tell the two rejections
				// apart.
				throw new AuthenticationFailureException( AuthenticationFailureException.INVALID_LOGIN );
			}
		}
	}
}
