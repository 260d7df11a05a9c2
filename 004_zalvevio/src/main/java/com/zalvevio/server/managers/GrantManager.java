package com.zalvevio.server.managers;

import com.zalvevio.client.thin.interpretation.GrantConfigurationInterpreter;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.permission.GrantedGroups;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.permission.ServerApiPermissionConfiguration;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.SharingPreferences;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.qualification.ServerCommandIdentifier;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.ModelService;

import java.util.Set;

/**
 * Decides whether a session may use a command or a module configuration, or see data owned by
 * another user.
 */
public class GrantManager
{
    private static GrantManager instance = null;

    /**
     * Created lazily. The method is synchronized, so only one instance is ever made.
     */
    public synchronized static GrantManager getInstance() {
        if (instance == null) {
            instance = new GrantManager();
        }
        return instance;
    }

    private GrantManager(){

    }

    // Convenience method for clients that only have a command reference:
    public boolean hasGroupAccessTo(CLCServerApplicationSession session, ServerCommandReference reference) throws ServiceException{
        // Wraps the reference in an identifier and delegates to the identifier-based check.
        return this.hasGroupAccessTo(session,new ServerCommandIdentifier(reference));
    }

    // Checks if the session has group access to the queried command:
    public boolean hasGroupAccessTo(CLCServerApplicationSession session, ServerCommandIdentifier forCommand) throws ServiceException{
        // The permission configuration is read again on every call, so a saved change applies to
        // the next check.
        ServerApiPermissionConfiguration conf = (ServerApiPermissionConfiguration)ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_API_PERMISSION);
        GrantedGroups grantNamesForCommand = GrantConfigurationInterpreter.getGrantedGroupsFor(conf,forCommand);
        return this.hasGroupAccessViaGroups(session, conf, grantNamesForCommand);
    }

    // Checks if the session has group access to the queried module configuration:
    public boolean hasGroupAccessTo(CLCServerApplicationSession session, ServerConfigurationModule forModule, String subConfigurationName) throws ServiceException{
        ServerApiPermissionConfiguration conf = (ServerApiPermissionConfiguration)ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_API_PERMISSION);
        GrantedGroups grantNamesForModule = GrantConfigurationInterpreter.getGrantedGroupsFor(conf,forModule,subConfigurationName);
        return this.hasGroupAccessViaGroups(session, conf, grantNamesForModule);
    }


    /**
     * Resolves the grants to a set of group names, then tests whether the session belongs to any
     * of them.
     */
    private boolean hasGroupAccessViaGroups(CLCServerApplicationSession session, ServerApiPermissionConfiguration conf, GrantedGroups grantNamesForCommand) throws ServiceException {
        // Determine the name of the granted groups:
        Set<String> intersectionOfNamesGranted = GrantConfigurationInterpreter.getGrantedGroupNamesIntersectionFor(conf, grantNamesForCommand);
        // Check is any group intersects with the permission groups:
        return this.hasAnyGroupIn(session, intersectionOfNamesGranted);
    }

    private boolean hasAnyGroupIn(CLCServerApplicationSession session, Set<String> intersectionOfNamesGranted)	 throws ServiceException {
        ModelService ms = ModelService.getInstance();
        // A null set and an empty set mean different things. Null means the resource is
        // unprotected and everyone is allowed. An empty set means no group matches, so access is
        // denied.
        if(intersectionOfNamesGranted == null)	{return true;} // If there is no protection of the queried resource, then it is always allowed.
        // Check is any group intersects with the permission groups:
        if(intersectionOfNamesGranted.size() > 0)	{
            // Session groups are fetched only when the granted set is non-empty.
            for(String g : ms.getGroups(session)){
                if(intersectionOfNamesGranted.contains(g)) return true;
            }
        }
        return false;
    }


    /**
     * Check if the session has access to the user that owns the
     * reflection.
     *
     * @param session the session initiating the check.
     * @param ref the reflection for which we want to check if the username can be accessed.
     * @return true if current session is admin or  session username or a group of the session has access to the process.
     * @throws ServiceException for a variety of security, grant and/or data model related issues.
     */
    public boolean hasGroupAccessTo(CLCServerApplicationSession session, ClcProcessReflection ref) throws ServiceException {
        SharingPreferences que = new SharingPreferences(); // Uses standard constructor values:
        return this.hasGroupAccessTo(session,ref,que);
    }

    /**
     * Similar to the method without a sharing prefs object, except the default values are replaced by the
     * ones from the parameter.
     *
     * @param blindGroups the sharing preferences whose granted groups give access to the reflection.
     */
    public boolean hasGroupAccessTo(CLCServerApplicationSession session, ClcProcessReflection ref, SharingPreferences blindGroups) throws ServiceException{
        // Access is judged against the user who owns the reflection, not the reflection itself.
        return hasGroupAccessTo(session,ref.getUsername() /*Result set user*/,blindGroups);
    }

    /**
     * Check if the session has access to the user of another session.
     *
     * @param session The session initiating the check.
     * @param usernameReflection the session whose username is checked.
     * @param prefs the sharing preferences whose granted groups give access.
     * @return true if the session is admin, has the same username, or a group of the session is granted access.
     * @throws ServiceException for a variety of security, grant and/or data model related issues.
     *
     */
    public boolean hasGroupAccessTo(CLCServerApplicationSession session, CLCServerApplicationSession usernameReflection, SharingPreferences prefs) throws ServiceException{
        return hasGroupAccessTo(session, usernameReflection.getUsername(), prefs);
    }

    /**
     * Check that a session has the correct privileges for the username.
     *
     * Access is granted if the session is admin, if the session user is the given user, or if any of
     * the session groups is among the groups granted by the sharing preferences.
     *
     * @param session the client session.
     * @param usernameReflection the username to check access to.
     * @param prefs the sharing preferences whose granted groups give access.
     * @return <code>true</code> if access is granted, <code>false</code> if the session should not have access.
     * @throws ServiceException for a variety of security, grant and/or data model related issues.
     */
    public boolean hasGroupAccessTo(CLCServerApplicationSession session, String usernameReflection, SharingPreferences prefs)	throws ServiceException	{
        // The checks run in this order: admin, same user, then groups. Each one that passes
        // returns at once, so the later ones are skipped.
        if(session.isAdmin())										{return true;} // Admin has access to all elements:
        // String.equals is case-sensitive, so the usernames must match exactly.
        if(session.getUsername().equals(usernameReflection)) 		{return true;} // Session user is the given user:
        try {
            // A null set of granted groups makes hasAnyGroupIn return true, which grants access to
            // any session.
            if(this.hasAnyGroupIn(session,prefs.getNameOfGrantedGroups()))			{return true;} // Any of the session groups intersects with the granted groups.
        } catch (ServiceException cause) {
            throw passThrough(cause);
        }
        return false;
    }

    /**
     * Returns the same exception unchanged, so callers can write "throw passThrough(e)".
     */
    private static ServiceException passThrough(ServiceException cause) {
        return cause;
    }
}
