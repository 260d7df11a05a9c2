/*
 * Looks up server command references through a server facade and keeps them in a cache shared by
 * all instances. The cache is filled with the full command list on first use and emptied when a
 * logout succeeds. Callers such as the compatibility check go through getInstance and
 * getCachedServerCommandReference, while getServerCommandReference bypasses the cache and asks the
 * facade for a single command. Static helpers also report which algorithm parameters point at
 * local files that would be uploaded, and build server-object URL parameters for the current login
 * session.
 */
package com.zalvevio.api.server.command;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.clcurl.ClcLocalFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcServerObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.api.server.facade.model.login.LogOutVeto;
import com.zalvevio.api.server.facade.model.login.LoginManager;
import com.zalvevio.api.server.facade.model.login.LogoutListener;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandHelper {

    /**
     * Lazily creates the singleton on the default facade; synchronized so that concurrent first
     * calls create one instance and register one logout listener.
     */
    public static synchronized CommandHelper getInstance() {
        if (CommandHelper.instance == null)
            CommandHelper.instance = new CommandHelper(ServerFacadeImpl.getFacade());
        return CommandHelper.instance;
    }

    /**
     * Keyed by command id; static, so every CommandHelper reads, fills and clears the same map.
     */
    private static Map<String, ServerCommandReference> cachedRefs = Collections.synchronizedMap(new HashMap<String, ServerCommandReference>());

    private static CommandHelper instance;

    private CLCServerFacade facade;

    /**
     * On a successful logout the cached references are dropped, so the next lookup reloads them
     * for the next session. The listener never vetoes a logout and ignores failed logouts.
     */
    private LogoutListener createListener() {
        return new LogoutListener() {
            public void logoutSucceeded() {
                cachedRefs.clear();
            }

            public LogOutVeto logoutImminent(CLCClientSession clientSession) {
                return new LogOutVeto(false, "");// Do not cancel
            }

            public void logoutFailed(Throwable caught) {
            } // Do nothing
        };
    }

    /**
     * Each constructed instance adds its own listener, and all of them clear the same static
     * cache.
     */
    public CommandHelper(CLCServerFacade facade) {
        facade.getLoginManager().addListener(createListener()); // Listener takes care of clearing stored
                                                                // info on logout
        this.facade = facade;
    }

    /**
     * Fetches one command fresh from the server and stores it under the id that the returned
     * reference reports. If the cache was empty, getCache loads the full list first.
     */
    public void updateCachedServerCommandReference(String serverCommandId) throws CommandNotFoundException,
            ServiceException {
        ServerCommandReference updatedCommand = getServerCommandReference(serverCommandId);
        getCache().put(updatedCommand.getId(), updatedCommand);
    }

    public ServerCommandReference getCachedServerCommandReference(String serverCommandId)
            throws CommandNotFoundException, ServiceException {
        // An id missing from the loaded list raises CommandNotFoundException instead of returning
        // null. The list is reloaded only when the cache is empty, so a command added on the
        // server later is not found here until updateCachedServerCommandReference or a logout.
        ServerCommandReference cachedCommand = getCache().get(serverCommandId);
        if (cachedCommand == null)
            throw new CommandNotFoundException("The command " + serverCommandId
                    + " was not found on the server. Please check that the corresponding plugin is installed on the server and that current user has access to it.");
        return cachedCommand;
    }

    private Map<String, ServerCommandReference> getCache() throws ServiceException {
        // An empty map is the signal to reload, so if the server returns no commands, every lookup
        // calls the facade again.
        if (cachedRefs.isEmpty()) {
            List<ServerCommandReference> updatedRefs = facade.getServerCommandRefsLoaded();
            for (ServerCommandReference cmd : updatedRefs) {
                cachedRefs.put(cmd.getId(), cmd);
            }
        }
        return cachedRefs;
    }

    public ServerCommandReference getServerCommandReference(String serverCommandId) throws CommandNotFoundException,
            ServiceException {
        try {
            ServerCommandReference ref = facade.getServerCommandRefLoaded(serverCommandId);
            if (ref == null)
                throw new CommandNotFoundException("The command " + serverCommandId
                        + " was not found on the server. Please check that the corresponding plugin is installed on the server and that current user has access to it.");
            return ref;
        } catch (CommandNotFoundException e) {
            throw new CommandNotFoundException("The command " + serverCommandId
                    + " was not found on the server. Please check that the corresponding plugin is installed on the server and that current user has access to it.");
        }
    }

    /**
     * Checks if any of the values of the parameters are pointing to a local file. If they are, return their names.
     * @param algoParameters The parameters to look at.
     * @return A list of names of the values that will be uploaded to the server.
     */
    public static List<String> doesAnyBinaryUpload(AlgoParameters algoParameters) {
        Collection<Parameter<?>> params = algoParameters.asMap().values();
        return doesAnyBinaryUpload(params);
    }

    /**
     * Checks if any of the values of the parameters are pointing to a local file. If they are, return their names.
     * @param algoParameterValues A set of values to look at.
     * @return A list of names of the values that will be uploaded to the server.
     */
    public static List<String> doesAnyBinaryUpload(Collection<Parameter<?>> algoParameterValues) {
        List<String> result = new ArrayList<String>();
        for (Object object : algoParameterValues) {
            Parameter<?> param = (Parameter<?>) object;
            List<?> values = param.getValues();
            // Every value of every parameter is checked, so a multi-valued parameter can add
            // several names; values that are not ClcUrlBean are ignored.
            for (Object value : values) {
                if (value instanceof ClcUrlBean) {
                    try {
                        ClcUrlBean urlBean = (ClcUrlBean) value;
                        // A URL that cannot be parsed is skipped without being reported, so it is
                        // not counted as an upload.
                        ClcUrl<?> clientUrl = ClcUrlFactory.createClcUrl(urlBean.getUrl());
                        if (clientUrl instanceof ClcLocalFileUrl)
                            result.add(urlBean.getName());
                    } catch (InvalidClcUrlException e) {
                    }
                }
            }
        }
        return result;
    }

    public static ClcUrlParameter createRef(CLCServerFacade facade, PersistenceStructure clcObject) {
        LoginManager lm = facade.getLoginManager();
        CLCClientSession session = lm.getLoginSession();
        // Reads the server name and port from the facade's current login session; the resulting
        // URL is paired with the object's name.
        ClcServerObjectUrl url = ClcUrlFactory.getServerUrl(clcObject, session.getServerName(), session.getServerPort());
        ClcUrlParameter urlP = new ClcUrlParameter();
        urlP.setClcUrl(url.asString());
        urlP.setResourceName(clcObject.getName());
        return urlP;
    }
}
