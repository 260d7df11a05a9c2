/*
 * Authenticator that forwards user and group administration to a CLCServerFacade. Each
 * ServiceException becomes a UserGroupException for group operations, or an
 * AuthenticationFailureException for user operations. After a successful change, registered
 * listeners are told: adding or removing a group fires groupsChanged, while membership changes and
 * user removal fire relationsChanged. The current session is built from the facade's login
 * manager.
 */
package com.zalvevio.api.server.persistence;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.accesscontrol.Session;
import com.zalvevio.api.base.persistence.accesscontrol.UsersGroupsChangedListener;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserMetainformation;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

/**
 * This user group manager does not look at the session.
 * The server uses its users in any case.
 *
 */
class ServerUserGroupManager extends Authenticator
{
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Auth, ServerUserGroupManager.class);

	/**
	 * Reference to the facade for this persistence model ...
	 */
	CLCServerFacade facade;
	
	/**
	 * Listener list
	 */
	private final List<UsersGroupsChangedListener> listeners = new ArrayList<UsersGroupsChangedListener>();
	

	/**
	 * Constructor
	 * This constructor uses the default server facade.
	 */
	public ServerUserGroupManager()
	{
		super();
		// The no-argument constructor binds to the default facade returned by
		// ServerFacadeImpl.getFacade().
		facade = ServerFacadeImpl.getFacade();
	}
	
	/**
	 * Constructor
	 * Only used if another facade than the default one is needed
	 * @param facade
	 */
	public ServerUserGroupManager(CLCServerFacade facade)
	{
		super();
		this.facade = facade;
	}

	public void addGroup(String groupId, Session s) throws UserGroupException
	{
		try
		{
			facade.addGroup(groupId);
			// Listeners fire only after the facade call returns normally; a ServiceException skips
			// the event.
			fireGroupsChanged();
		}
		catch (ServiceException e)
		{
			throw new Authenticator.UserGroupException(e);
		}
	}

	public void addUserToGroup(String userId, String groupId, Session s) throws UserGroupException
	{
		try
		{
			facade.addUserToGroup(userId, groupId);
			// A membership change counts as a relation change, so groupsChanged is not fired.
			fireRelationsChanged();
		}
		catch (ServiceException e)
		{
			throw new Authenticator.UserGroupException(e);
		}
	}

	public String getAdminGroupID()
	{
		try
		{
			return facade.getAdminGroupID();
		}
		catch (ServiceException e)
		{
			LOGGER.error("",e);
		}
		return "no good";			
	}

	public List<String> getAllGroups(Session s) throws UserGroupException
	{
		try
		{
			// The facade's list is returned as is, without a copy.
			return facade.getAllGroups();
		}
		catch (ServiceException e)
		{
			throw new Authenticator.UserGroupException(e);
		}

	}

	public List<String> getGroups(String userId, Session s) throws UserGroupException
	{
		try
		{
			return facade.getGroups(userId);
		}
		catch (ServiceException e)
		{
			throw new Authenticator.UserGroupException(e);
		}
	}

	public List<String> getUsersInGroup(String groupId,Session s) throws UserGroupException
	{
		try
		{
			return facade.getUsersInGroup(groupId);
		}
		catch (ServiceException e)
		{
			throw new Authenticator.UserGroupException(e);
		}
	}

	/**
	 * Always true, so callers treat users and groups as editable.
	 */
	public boolean isEditable()
	{
		return true;
	}

	public void removeGroup(String groupId, Session s) throws UserGroupException
	{
		try
		{
			facade.removeGroup(groupId);
			fireGroupsChanged();
		}
		catch (ServiceException e)
		{
			throw new Authenticator.UserGroupException(e);
		}
	}

	public void removeUserFromGroup(String userId, String groupId, Session s) throws UserGroupException
	{
		try
		{
			facade.removeUserFromGroup(userId, groupId);
			fireRelationsChanged();
		}
		catch (ServiceException e)
		{
			throw new Authenticator.UserGroupException(e);
		}
	}

	
	public void addUser(String userId, String password, Session session) throws AuthenticationFailureException
	{
		try
		{
			// The new user is sent with an empty UserMetainformation. No listener event fires
			// here, unlike removeUser.
			facade.addUser(userId,password, new UserMetainformation()); 
		}
		catch (ServiceException e)
		{
			// The failure is reported as AuthenticationFailureException with a fixed message.
			throw new AuthenticationFailureException("Unable to add user");
		}
	}

	public void authorize(String userId, String password) throws AuthenticationFailureException
	{
		LOGGER.trace("Authorize");
	}

	public void beginSession(String userId, String password) throws AuthenticationFailureException
	{
		LOGGER.trace("Begin Session");
	}

	@Override
	public void checkAdminPermission() throws PersistenceException
	{
		LOGGER.trace("Check Admin Permission");
		try
		{
			// Asks the facade whether the logged-in user is an administrator. A non-admin gets
			// OperationNotAllowedException, and a facade error becomes a PersistenceException.
			if (!facade.isAdmin())
				throw new OperationNotAllowedException( "You have to be in the Administration User Group to perform this operation");
		}
		catch (ServiceException e)
		{
			throw new PersistenceException(e);
		}
	}

	public void deauthorize(String userId)
	{
		LOGGER.trace("Deauthorize");
	}

	public void endSession()
	{
		LOGGER.trace("End Session");
	}

	public Session getSession()
	{
		// Returns null when not logged in. Otherwise it builds a new Session on each call, from
		// the login session's username and an empty second argument.
		if (!facade.getLoginManager().isLoggedIn())
			return null;
		else
			return new Session(facade.getLoginManager().getLoginSession().getUsername(),"");
	}

	public List<String> getUsers(Session session)
	{
		try
		{
			// Any exception is logged and null is returned, so callers must handle a null list.
			return facade.getUsers();
		}
		catch (Exception e)
		{
			LOGGER.error("Unable to get users",e);
			return null;
		}
	}

	public void isAuthenticated() throws AuthenticationFailureException
	{
		//Nothing to do
	}

	public void removeUser(String userId, Session session) throws AuthenticationFailureException
	{
		try
		{
			facade.removeUser(userId);
			// Removing a user fires relationsChanged, since it also drops that user's group
			// memberships.
			fireRelationsChanged();
		}
		catch (ServiceException e)
		{
			throw new AuthenticationFailureException("Unable to remove user");
		}
	}

	public void setPassword(String userId, String password, Session session) throws AuthenticationFailureException
	{
		try
		{
			facade.setPassword(userId,password);
		}
		catch (ServiceException e)
		{
			throw new AuthenticationFailureException("Unable to set password");
		}
	}

	/**
	 * Notify that the groups have changed
	 */
	private void fireGroupsChanged()
	{
		// Listeners are notified in registration order. Adding or removing a listener from inside
		// a callback makes the ArrayList iterator throw ConcurrentModificationException.
		Iterator<UsersGroupsChangedListener> iter = listeners.iterator();
		while (iter.hasNext())
		{
			UsersGroupsChangedListener listener = iter.next();
			listener.groupsChanged();
		}

	}
		
	/**
	 * Notify that the relationships have changed
	 */
	private void fireRelationsChanged()
	{
		Iterator<UsersGroupsChangedListener> iter = listeners.iterator();
		while (iter.hasNext())
		{
			UsersGroupsChangedListener listener = iter.next();
			listener.relationsChanged();
		}
	}
		
	public void addListener(UsersGroupsChangedListener listener)
	{
		// Duplicates are allowed, so a listener added twice is notified twice; removeListener
		// drops one occurrence at a time.
		listeners.add(listener);
	}

	public void removeListener(UsersGroupsChangedListener listener)
	{
		listeners.remove(listener);
	}

	public UserMetainformation getUserMetainformation(String userId)
	{
		return null; //Not supported
	}
}
