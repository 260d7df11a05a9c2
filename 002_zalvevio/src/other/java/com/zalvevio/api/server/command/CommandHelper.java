/*
 * Finds server command references by id and builds URL parameters for server-side objects.
 * Instances share one facade. getServerCommandReference asks the facade on every call.
 * getCachedServerCommandReference loads the full reference list once and keeps it until a
 * successful logout clears it through the listener registered in the constructor.
 * doesAnyBinaryUpload reports which parameter values name local files. createRef needs an active
 * login session, because it reads the server name and port from that session.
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
import com.zalvevio.api.server.facade.model.login.LogoutListener;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CommandHelper {
    /**
     * Null until the first cached lookup, and reset to null on successful logout, so the next
     * cached lookup reloads the list from the facade.
     */
    private List<ServerCommandReference> cachedRefs;
    private static CommandHelper instance;
    private CLCServerFacade facade;

    /**
     * Synchronized so that concurrent first calls create only one instance through this method;
     * the instance is bound to the facade current at that moment.
     */
    public static synchronized CommandHelper getInstance() {
        if (instance == null) {
            instance = new CommandHelper(ServerFacadeImpl.getFacade());
        }
        return instance;
    }

    /**
     * Clears the cached references once a logout succeeds, so references loaded under one login
     * are not served after it; it never blocks a logout.
     */
    private LogoutListener createListener() {
        return new LogoutListener() {
            @Override
            public void logoutSucceeded() {
                cachedRefs = null;
            }

            @Override
            public LogOutVeto logoutImminent(CLCClientSession clientSession) {
                return new LogOutVeto(false, "");
            }

            @Override
            public void logoutFailed(Throwable reason) {
            }
        };
    }

    /**
     * Each constructed helper adds its own listener to the login manager, in addition to any added
     * by other instances.
     */
    public CommandHelper(CLCServerFacade facade) {
        facade.getLoginManager().addListener(createListener());
        this.facade = facade;
    }

    /**
     * Do not ever use this unless you know what you are doing and have a very good reason.
     *
     * @param commandId - command ID
     * @return the command reference
     * @throws CommandNotFoundException if applicable
     * @throws ServiceException         if applicable
     */
    public ServerCommandReference getCachedServerCommandReference(String commandId) throws CommandNotFoundException, ServiceException {
        // Loads the whole reference list on first use only; later calls search the same list in
        // memory.
        try {
            if (cachedRefs == null) {
                cachedRefs = facade.getServerCommandRefsLoaded();
            }
        } catch (CommandNotFoundException e) {
            throw e;
        }
        return identifyCommand(commandId, cachedRefs);
    }

    /**
     * Queries the facade on each call. A null result and any CommandNotFoundException from the
     * facade both end in a new exception with the standard "not found" message.
     */
    public ServerCommandReference getServerCommandReference(String commandId) throws CommandNotFoundException, ServiceException {
        try {
            ServerCommandReference ref = facade.getServerCommandRefLoaded(commandId);
            if (ref == null) {
                throw new CommandNotFoundException("The command " + commandId + " was not found on the server. " +
                        "Please check that the corresponding plugin is installed on the server and that current user has access to it.");
            }
            return ref;
        } catch (CommandNotFoundException e) {
            throw new CommandNotFoundException("The command " + commandId + " was not found on the server. " + "" +
                    "Please check that the corresponding plugin is installed on the server and that current user has access to it.");
        }
    }

    /**
     * Linear scan comparing ids with equals; if several references share the id, the first one in
     * list order is returned.
     */
    private ServerCommandReference identifyCommand(String id, List<ServerCommandReference> refs) throws CommandNotFoundException {
        ServerCommandReference res = null;
        for (ServerCommandReference ref : refs) {
            if (ref.getId().equals(id)) {
                res = ref;
                break;
            }
        }

        try {
            if (res == null) {
                throw new CommandNotFoundException("The command " + id + " was not found on the server. " + "" +
                        "Please check that the corresponding plugin is installed on the server and that current user has access to it.");
            }
        } catch (CommandNotFoundException e) {
            throw e;
        }
        return res;
    }

    /**
     * Checks every parameter held in the map view of the given parameters.
     */
    public static List<String> doesAnyBinaryUpload(AlgoParameters parameters) {
        return doesAnyBinaryUpload(parameters.asMap().values());
    }

    /**
     * Visits every value of every parameter and collects the bean names of ClcUrlBean values whose
     * URL the factory parses as a local file URL. For example, one bean pointing to a local file
     * and one pointing to a server object give a one-element list. Values with invalid URLs and
     * values that are not beans add nothing; an empty collection gives an empty list.
     */
    public static List<String> doesAnyBinaryUpload(Collection<Parameter<?>> params) {
        List<String> names = new ArrayList<>();
        Iterator<Parameter<?>> it = params.iterator();

        while (true) {
            while (it.hasNext()) {
                Parameter<?> param = it.next();
                Iterator values = param.getValues().iterator();

                while (values.hasNext()) {
                    Object value = values.next();
                    if (value instanceof ClcUrlBean) {
                        try {
                            ClcUrlBean bean = (ClcUrlBean) value;
                            ClcUrl clcUrl = ClcUrlFactory.createClcUrl(bean.getUrl());

                            try {
                                if (clcUrl instanceof ClcLocalFileUrl) {
                                    names.add(bean.getName());
                                }
                            } catch (InvalidClcUrlException e) {
                                throw e;
                            }
                        } catch (InvalidClcUrlException e) {
                            // invalid urls are not counted as uploads
                        }
                    }
                }
            }

            // The outer loop always returns after a single pass over the parameters.
            return names;
        }
    }


    /**
     * Builds a server object URL from the structure and the host and port of the current login
     * session, and uses the structure's name as the resource name.
     */
    public static ClcUrlParameter createRef(CLCServerFacade facade, PersistenceStructure ps) {
        CLCClientSession session = facade.getLoginManager().getLoginSession();
        ClcServerObjectUrl clcUrl = ClcUrlFactory.getServerUrl(ps, session.getServerName(), session.getServerPort());
        ClcUrlParameter ref = new ClcUrlParameter();
        ref.setClcUrl(clcUrl.asString());
        ref.setResourceName(ps.getName());
        return ref;
    }
}
