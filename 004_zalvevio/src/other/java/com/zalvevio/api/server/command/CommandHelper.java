/*
 * Looks up server command references through a CLCServerFacade and keeps a static map of them
 * keyed by id. The map is filled lazily from the facade's full list whenever it is found empty. A
 * logout listener registered in the constructor clears the map, so the next lookup reloads it.
 * getServerCommandReference always asks the facade directly, while getCachedServerCommandReference
 * only reads the map. Static helpers also list parameters that point at local files and build
 * server URL references for persisted objects.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * This singleton holds the minimal internal representation the methods {@link #getServerCommandReference(String)} and
 * {@link #getCachedServerCommandReference(String)} of the class {@link ServerCommandReference} used to search for server command references.
 * </p>
 */
public class CommandHelper {

    /**
     * Static, so every CommandHelper shares this map and any of their logout listeners clears it.
     */
    private static Map<String, ServerCommandReference> cachedRefs = Collections.synchronizedMap(new HashMap<String, ServerCommandReference>());

    private static CommandHelper instance = null;

    /**
     * Lazily creates the shared instance bound to the global facade; the method is synchronized,
     * so concurrent first calls create only one instance.
     */
    public static synchronized CommandHelper getInstance() {
        if (instance == null) {
            instance = new CommandHelper(ServerFacadeImpl.getFacade());
        }
        return instance;
    }

    private CLCServerFacade f;

    /**
     * The constructor is public, so more instances can exist; each one adds another logout
     * listener to the facade's login manager.
     */
    public CommandHelper(final CLCServerFacade f) {
        f.getLoginManager().addListener(createListener());
        this.f = f;
    }

    private LogoutListener createListener() {
        return new LogoutListener() {

            @Override
            public void logoutSucceeded() {
                // Clearing the map after logout makes getCache reload the references from the
                // facade on the next lookup.
                cachedRefs.clear();
            }

            @Override
            public LogOutVeto logoutImminent(final CLCClientSession session) {
                return new LogOutVeto(false, "");
            }

            public void logoutFailed(final Throwable e) {
            }
        };
    }

    public void updateCachedServerCommandReference(final String commandName) throws CommandNotFoundException,
            ServiceException {

        // The fetch runs before getCache, so an empty map is filled from the facade first, and
        // this fresh entry then replaces any copy stored under the same id.
        ServerCommandReference cached = getServerCommandReference(commandName);
        getCache().put(cached.getId(), cached);
    }

    public ServerCommandReference getCachedServerCommandReference(final String commandName)
            throws CommandNotFoundException, ServiceException {
        ServerCommandReference ref = null;
        // The command name is looked up against the id keys of the map; a miss is reported as
        // CommandNotFoundException rather than returned as null.
        ref = getCache().get(commandName);
        if (ref == null) {
            throw new CommandNotFoundException(
                    "The command "
                            + commandName
                            + " was not found on the server. "
                            + "Please check that the corresponding "
                            + "plugin is installed on the server and that current user has access to it.");
        } else {
            return ref;
        }

    }

    private Map<String, ServerCommandReference> getCache() throws ServiceException {
        // An empty map is taken to mean not yet loaded or cleared by logout. If the facade returns
        // no references, the map stays empty and every call asks the facade again.
        if (cachedRefs.isEmpty()) {
            for (final ServerCommandReference r : f.getServerCommandRefsLoaded()) {
                cachedRefs.put(r.getId(), r);
            }
        }
        return cachedRefs;
    }

    public ServerCommandReference getServerCommandReference(final String commandName) throws CommandNotFoundException,
            ServiceException {
        ServerCommandReference ref = null;
        try {
            ref = f.getServerCommandRefLoaded(commandName);
        } catch (CommandNotFoundException e) {
            throw new CommandNotFoundException(
                    "The command "
                            + commandName
                            + " was not found on the server. "
                            + "Please check that the corresponding "
                            + "plugin is installed on the server and that current user has access to it.");
        }

        // A null result from the facade is treated the same as a command that was not found.
        if (ref == null)
            throw new CommandNotFoundException(
                    "The command "
                            + commandName
                            + " was not found on the server. "
                            + "Please check that the corresponding "
                            + "plugin is installed on the server and that current user has access to it.");
        return ref;
    }

    public static List<String> doesAnyBinaryUpload(final AlgoParameters parameters) {
        return doesAnyBinaryUpload(parameters.asMap().values());
    }

    /**
     * Returns the names of ClcUrlBean values whose URL resolves to a local file, one entry per
     * such value, so a parameter holding two local files contributes two names. Non-bean values
     * and beans with invalid URLs are skipped.
     */
    public static List<String> doesAnyBinaryUpload(final Collection<Parameter<?>> values) {
        List<String> result = new ArrayList<String>();
        for (Parameter<?> p : values) {
            for (Object val : p.getValues()) {
                if (val instanceof ClcUrlBean) {
                    try {
                        ClcUrlBean bean = (ClcUrlBean) val;
                        ClcUrl resolve = ClcUrlFactory.createClcUrl(bean.getUrl());
                        if (resolve instanceof ClcLocalFileUrl) {
                            result.add(bean.getName());
                        }

                    } catch (InvalidClcUrlException e) {}
                }
            }
        }
        return result;
    }

    /**
     * Unlike UrlParameterHelper.createFrom, the host here comes from the session's server name
     * rather than its client host.
     */
    public static ClcUrlParameter createRef(CLCServerFacade f, PersistenceStructure obj) {
        final CLCClientSession session = f.getLoginManager().getLoginSession();
        final ClcServerObjectUrl url = ClcUrlFactory.getServerUrl(obj, session.getServerName(),
            session.getServerPort());
        final ClcUrlParameter clcUrl = new ClcUrlParameter();
        clcUrl.setClcUrl(url.asString());
        clcUrl.setResourceName(obj.getName());
        return clcUrl;
    }

}
