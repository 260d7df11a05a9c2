/*
 * Keeps the server's registry of per-user application sessions and of running processes keyed by
 * process id, and decides who may see or change each process. A login goes through
 * getCreateUserAppSession, which checks permissions on a throwaway session before it reuses or
 * creates the one stored under the username. Process operations call validateSession first, so
 * only sessions held in the registry get through. Non-admin access is then decided by
 * GrantManager.hasGroupAccessTo, using the owner's session and the process's sharing preferences.
 * Both maps are synchronized wrappers, and code that iterates them holds the map's lock or
 * iterates a copy.
 */
package com.zalvevio.server.model;

import com.zalvevio.client.thin.model.admin.ServerStatus;
import com.zalvevio.client.thin.model.admin.UserStatus;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ProcessNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.UserProcesses;
import com.zalvevio.server.managers.GrantManager;
import com.zalvevio.server.services.ModelService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model class with methods for handling the User's sessions on the Computing
 * Server instance.
 */
public class CLCServerApplicationSessions
{
    /**
     * Keyed by username, created lazily by getUserApplicationSessionMap; methods that read this
     * field directly run after validateSession, which creates it.
     */
    private Map<String, CLCServerApplicationSession> userApplicationSessions;
    /**
     * Only stored, returned and included in toString, equals and hashCode; nothing in this class
     * reacts to it.
     */
    private Exception severeApplicationInitializationError;

    // WARNING: usage iterators will probably require this object to be
    // synchronized.
    private Map<String, CLCServerProcessHolder> processIdProcessMap = Collections
            .synchronizedMap(new HashMap<String, CLCServerProcessHolder>());

    /**
     * Leaves userApplicationSessions null until the first call to getUserApplicationSessionMap;
     * processIdProcessMap is already built by its field initializer.
     */
    public CLCServerApplicationSessions()
    {
        super();
    }

    /**
     * Checks the given credentials by applying the session permissions to a
     * temporary session.
     * 
     * @param password
     * @param username
     * @throws NotAuthorizedException
     */
    public void validateCredentials(char[] password, String username) throws NotAuthorizedException
    {
        // The temporary session is checked and then dropped, so the registry is never changed; any
        // NotAuthorizedException from the check reaches the caller.
        CLCServerApplicationSession user = new CLCServerApplicationSession(password, username);
        applySessionPermissions(user);
    }

    /**
     * Obtain the session corresponding to the user details, creating it if
     * needed, and apply the freshly checked permissions and metainformation.
     * 
     * @param password
     * @param username The username of the user for which the app session is
     *            associated.
     * @throws NotAuthorizedException
     */
    public CLCServerApplicationSession getCreateUserAppSession(char[] password, String username)
            throws NotAuthorizedException
    {
        // Going through the accessor makes sure the map exists before it is locked below.
        Map<String, CLCServerApplicationSession> userApplicationSessions = getUserApplicationSessionMap();
        // Permissions are checked on a throwaway session before the map is touched, so a rejected
        // login adds no entry.
        CLCServerApplicationSession user = new CLCServerApplicationSession(password, username);
        applySessionPermissions(user);
        CLCServerApplicationSession appSession;
        // The lookup and the put happen under one lock, so two logins for the same username at
        // once end up sharing one stored session.
        synchronized (userApplicationSessions)
        {
            appSession = userApplicationSessions.get(username);
            if (appSession == null)
            {
                // The stored session is built from the raw credentials; its permissions come from
                // the checked session through transferPermissions just after.
                appSession = new CLCServerApplicationSession(password, username);
                userApplicationSessions.put(username, appSession);
            }
        }
        // Reapply the permissions, they may have changed.
        appSession.transferPermissions(user);
        
        //update the metainformation
        appSession.setUserMetainformation(user.getUserMetainformation());

        // The same object is returned for every login of this username until the entry is removed,
        // with permissions and metainformation refreshed on each call.
        return appSession;
    }

    /**
     * @param user
     * @throws NotAuthorizedException
     */
    private static void applySessionPermissions(CLCServerApplicationSession user) throws NotAuthorizedException
    {
        // A null singleton means the web application was never set up, and that is reported as an
        // authorization failure rather than a NullPointerException.
        ModelService instance = ModelService.getInstance();
        if (instance == null)
        {
            throw new NotAuthorizedException("This Web Application was not initialized correctly by the Servlet Container. " +
            		"Please look at the server log for errors during server launch or during installation of this web application.");
        }
        // Fills in the given session's permissions; the method itself stores nothing.
        instance.updateSessionPermissions(user);
    }

    /**
     * Add a process to the list.
     * 
     * @param process
     * @param user
     * @throws NotAuthorizedException
     */
    public void addProcess(CLCServerProcessHolder process, CLCServerApplicationSession user)
            throws NotAuthorizedException
    {
        // The session must be registered; a holder whose id is already present replaces the
        // earlier one.
        validateSession(user);
        processIdProcessMap.put(process.getProcessId(), process);
    }

    /**
     * @param user
     * @param processId
     * @throws NotAuthorizedException
     * @throws ProcessNotFoundException
     * @throws ServiceException
     */
    public void removeProcess(CLCServerApplicationSession user, String processId) throws NotAuthorizedException,
            ProcessNotFoundException, ServiceException
    {
        // Removal goes through the same access check as reads, so a caller can only remove a
        // process it could fetch, and an unknown id throws ProcessNotFoundException.
        CLCServerProcessHolder process = getProcess(user, processId);
        // The entry leaves the map before the cleanup hook runs, so the process can no longer be
        // found while it is cleaned up.
        processIdProcessMap.remove(process.getProcessId());
        // Only processes that implement CleanupWhenProcessRemoved get a callback; other processes
        // are simply dropped from the map.
        if (process.getClcProcess() instanceof CleanupWhenProcessRemoved) {
            ((CleanupWhenProcessRemoved) process.getClcProcess()).processRemovedAfterThiscleanup();
        }
    }

    /**
     * @param user
     * @param processId
     * @throws NotAuthorizedException
     * @throws ProcessNotFoundException
     * @throws ServiceException
     */
    public CLCServerProcessHolder getProcess(CLCServerApplicationSession user, String processId)
            throws NotAuthorizedException, ProcessNotFoundException, ServiceException
    {
        // Also makes sure the userApplicationSessions field exists before it is read directly
        // further down.
        validateSession(user);
        CLCServerProcessHolder ret = processIdProcessMap.get(processId);
        // Turns a missing id into ProcessNotFoundException, so later lines can rely on a non-null
        // holder.
        ret = requireProcess(processId, ret);

        // Admins skip the group check completely.
        if (user.isAdmin())
        {
            // An administrator can access any jobs, even those which it did not
            // create!
            return ret;
        }

        // For a non-admin to access any process, it has to be part of the
        // group
        CLCServerApplicationSession appSession = userApplicationSessions.get(ret.getUsername());
        // The owner's session is looked up by the process's username and may be null if that user
        // has no session here; it is passed on unchanged.
        GrantManager grantManager = GrantManager.getInstance();
        if (grantManager.hasGroupAccessTo(user, appSession, ret.getSharingPreferences()))
        {
            return ret;
        }

        // Reached only when the caller is not an admin and the group check returned false.
        throw new NotAuthorizedException("User '" + user.getUsername() + "' does not have access to Process with id '"
                + processId + "'.");
    }

    /**
     * Membership is tested with equals against every registered session, a linear scan; a session
     * built outside the registry, such as the one in validateCredentials, is rejected.
     */
    public void validateSession(CLCServerApplicationSession user) throws NotAuthorizedException
    {
        if (!getUserApplicationSessionMap().values().contains(user))
        {
            throw new NotAuthorizedException("Invalid attempt of session reference with user " + user.getUsername());
        }
    }

    /**
     * @param processId
     * @param ret
     * @throws ProcessNotFoundException
     */
    private CLCServerProcessHolder requireProcess(String processId, CLCServerProcessHolder ret)
            throws ProcessNotFoundException
    {
        // Turns a null lookup result into ProcessNotFoundException carrying the requested id.
        if (ret == null)
        {
            throw new ProcessNotFoundException("Process with id '" + processId + "' not found");
        }
        return ret;
    }

    /**
     * @param user
     * @throws NotAuthorizedException
     */
    private Collection<ClcProcessReflection> getVisibleProcessReflections(CLCServerApplicationSession user)
            throws NotAuthorizedException
    {
        // A failed check throws, so callers never get a partial list for an unregistered session.
        validateSession(user);
        Collection<CLCServerProcessHolder> processes;

        // Starts empty; with no visible processes the result is an empty collection, not null.
        Collection<ClcProcessReflection> help = new ArrayList<ClcProcessReflection>();
        if (user.isAdmin())
        {
            // Administrators have visibility on all processes from all users.
            processes = processIdProcessMap.values();
            // A synchronized map's values view must be iterated while holding the map's own lock,
            // otherwise a concurrent put or remove can break the loop.
            synchronized (processIdProcessMap)
            {
                for (CLCServerProcessHolder helpProcess : processes)
                {
                    help.add(helpProcess.createReflection());
                }
            }
        }
        else
        {
            // Normal users need a group match to be able to see the process.
            List<CLCServerProcessHolder> processesCopy;
            // The values are copied under the lock so the grant checks below run without blocking
            // writers to the map.
            synchronized (processIdProcessMap)
            {
                processesCopy = new ArrayList<CLCServerProcessHolder>(processIdProcessMap.values());
            }
            for (CLCServerProcessHolder process : processesCopy)
            {
                // May be null when the owner has no registered session.
                CLCServerApplicationSession appSession = userApplicationSessions.get(process.getUsername());
                GrantManager grantManager = GrantManager.getInstance();
                // A ServiceException hides only that one process; the loop goes on with the rest.
                try
                {
                    if (grantManager.hasGroupAccessTo(user, appSession, process.getSharingPreferences()))
                    {
                        help.add(process.createReflection());
                    }
                }
                catch (ServiceException occured)
                {
                    // Since we are querying access we skip this process when
                    // the check fails.
                }
            }
        }

        return help;
    }

    /**
     * Wraps the visible reflections into an array for the client model; an empty collection gives
     * a zero-length array.
     */
    public UserProcesses getProcessReflections(CLCServerApplicationSession user) throws NotAuthorizedException
    {
        Collection<ClcProcessReflection> help = getVisibleProcessReflections(user);
        UserProcesses userProcesses = new UserProcesses();
        userProcesses.setUserProcesses(help.toArray(new ClcProcessReflection[0]));
        return userProcesses;
    }

    /**
     * NOTE: This iterates over all the user application sessions and all of
     * their http sessions.
     * 
     * @param sessionId
     */
    public CLCServerApplicationSession getUserApplicationSessionFromHttpSessionId(String sessionId)
    {
        // Returns the first matching session in the copied list's order, or null when no session
        // holds the id.
        CLCServerApplicationSession ret = null;
        Collection<CLCServerApplicationSession> userApplicationSessionsList = getUserApplicationSessionList();
        for (CLCServerApplicationSession wappSession : userApplicationSessionsList)
        {
            if (wappSession.containsUserCLCServerHttpSessionFromId(sessionId))
            {
                ret = wappSession;
                break;
            }
        }
        return ret;
    }

    /**
     * Copies the sessions while holding the lock, so callers can loop without it and without
     * concurrent modification errors.
     */
    private List<CLCServerApplicationSession> getUserApplicationSessionList()
    {
        Collection<CLCServerApplicationSession> userApplicationSessionsList;
        Map<String, CLCServerApplicationSession> userApplicationSessions = getUserApplicationSessionMap();
        synchronized (userApplicationSessions)
        {
            // Avoid concurrent modification exceptions.
            userApplicationSessionsList = new ArrayList<CLCServerApplicationSession>(userApplicationSessions.values());
        }
        // The cast always holds, because the value was just built as an ArrayList.
        return (List<CLCServerApplicationSession>) userApplicationSessionsList;
    }

    /**
     * Creates the synchronized map on first use; every later call returns that same instance.
     */
    private Map<String, CLCServerApplicationSession> getUserApplicationSessionMap()
    {
        if (userApplicationSessions == null)
        {
            userApplicationSessions = Collections
                    .synchronizedMap(new HashMap<String, CLCServerApplicationSession>());
        }
        return userApplicationSessions;
    }

    public void setSevereApplicationInitializationError(Exception e)
    {
        this.severeApplicationInitializationError = e;
    }

    public Exception getSevereApplicationInitializationError()
    {
        return severeApplicationInitializationError;
    }

    /**
     * @param user
     * @throws NotAuthorizedException
     */
    public ServerStatus createStats(CLCServerApplicationSession user) throws NotAuthorizedException
    {
        // The caller must be registered and an admin, otherwise NotAuthorizedException is thrown.
        validateSession(user);
        if (!user.isAdmin())
        {
            throw new NotAuthorizedException("User has to be part of admin group to query server stats.");
        }

        ServerStatus ks = new ServerStatus();
        ArrayList<UserStatus> lus = new ArrayList<UserStatus>();

        // Walks a copy, so sessions added during the loop are not included.
        Collection<CLCServerApplicationSession> userApplicationSessionsList = getUserApplicationSessionList();
        for (CLCServerApplicationSession usrAppSession : userApplicationSessionsList)
        {
            UserStatus useS = usrAppSession.createUserStatusForClient();
            try
            {
                // The jobs are computed from each listed user's own view, so an admin user's entry
                // lists every process and other users get only the processes their groups grant.
                final UserProcesses userProcesses = getProcessReflections(usrAppSession);
                useS.setUserJobs(userProcesses);
            }
            catch (Exception nae)
            {
                // A failure is printed and the user's status is still added, only without jobs.
                nae.printStackTrace();
            }

            lus.add(useS);
        }
        // Zero registered sessions give a zero-length array.
        ks.setUsersSessionStatus(lus.toArray(new UserStatus[0]));

        return ks;
    }

    @Override
    public String toString()
    {
        // Prints both maps in full, every session and process holder included.
        return "CLCServerApplicationSessions [userApplicationSessions=" + userApplicationSessions
                + ", severeApplicationInitializationError=" + severeApplicationInitializationError
                + ", processIdProcessMap=" + processIdProcessMap + "]";
    }

    @Override
    public int hashCode()
    {
        // Computed from the same three fields as equals; the maps change over time, so the hash
        // changes with them.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((processIdProcessMap == null) ? 0 : processIdProcessMap.hashCode());
        result = prime * result
                + ((severeApplicationInitializationError == null) ? 0 : severeApplicationInitializationError
                        .hashCode());
        result = prime * result
                + ((userApplicationSessions == null) ? 0 : userApplicationSessions.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Two registries are equal when both maps and the stored error are equal, with two nulls
        // counted as equal.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CLCServerApplicationSessions other = (CLCServerApplicationSessions) obj;
        if (processIdProcessMap == null)
        {
            if (other.processIdProcessMap != null)
                return false;
        }
        else if (!processIdProcessMap.equals(other.processIdProcessMap))
            return false;
        if (severeApplicationInitializationError == null)
        {
            if (other.severeApplicationInitializationError != null)
                return false;
        }
        else if (!severeApplicationInitializationError.equals(other.severeApplicationInitializationError))
            return false;
        if (userApplicationSessions == null)
        {
            if (other.userApplicationSessions != null)
                return false;
        }
        else if (!userApplicationSessions.equals(other.userApplicationSessions))
            return false;
        return true;
    }

}
