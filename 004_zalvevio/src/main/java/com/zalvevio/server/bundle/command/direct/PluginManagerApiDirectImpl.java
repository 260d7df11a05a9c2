/*
 * Answers a query for the plugins registered under each requested class key by creating an
 * instance of every registered plugin class and describing it as a thin plugin entry.
 * getRegisteredPlugins walks the requested ids in order and asks createPluginThins for one entry
 * per registered class. toPluginThin then copies the version, name and class key, reading each
 * under its own guard. Failures in constructing a plugin or reading a field are logged or replaced
 * with placeholder values, so one faulty plugin does not abort the whole request.
 */
package com.zalvevio.server.bundle.command.direct;

import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.clc.commands.direct.model.plugin.PluginManagerApiDirect;
import com.zalvevio.client.thin.model.direct.pluginmanager.ClcPluginThin;
import com.zalvevio.client.thin.model.direct.pluginmanager.GetRegisteredPluginsRequest;
import com.zalvevio.client.thin.model.direct.pluginmanager.GetRegisteredPluginsResult;
import com.zalvevio.client.thin.model.direct.pluginmanager.RegisteredPlugin;
import com.zalvevio.server.ServerApplication;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.model.command.direct.DirectResource;
import com.zalvevio.server.model.command.direct.DirectServerContext;
import com.zalvevio.server.model.command.direct.HasLogPreference;
import com.zalvevio.server.model.command.execution.AuditLogPreference;
import com.zalvevio.server.services.ModelService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;

public class PluginManagerApiDirectImpl implements PluginManagerApiDirect {

    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, PluginManagerApiDirectImpl.class);

    @DirectResource
    public DirectServerContext directContext;

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "com.zalvevio.server.bundle.command.direct.PluginManagerApiDirect";
    }

    @Override
    public String getName() {
        return "PluginManagerApiDirect";
    }

    @Override
    @HasLogPreference(auditLogPreference = AuditLogPreference.AUDIT_LOG_NEVER)
    public GetRegisteredPluginsResult getRegisteredPlugins(GetRegisteredPluginsRequest request) {
        // The plugin manager comes from the shared application context, which must be a
        // ServerApplication; any other context type makes this cast throw ClassCastException.
        ServerApplication serverApp = (ServerApplication) ModelService.getInstance().getSharedApplicationContext();
        PluginManager pluginManager = serverApp.getPluginManager();
        GetRegisteredPluginsResult result = new GetRegisteredPluginsResult();
        // The raw double cast reads the request ids as strings without checking each element, so a
        // non-String id fails with ClassCastException when it is assigned to the loop variable.
        for (String classKey : (List<String>) (List) request.getPluginIds()) {
            List<ClcPluginThin> thinList = createPluginThins(serverApp, pluginManager, classKey);
            // The result gets one RegisteredPlugin per requested id, in request order, holding
            // whatever descriptions were built for that key.
            RegisteredPlugin registeredPlugin = new RegisteredPlugin(classKey, thinList);
            result.getRegisteredPlugins().add(registeredPlugin);
        }
        return result;
    }

    private List<ClcPluginThin> createPluginThins(ServerApplication serverApp, PluginManager pluginManager, String classKey) {
        List<ClcPluginThin> handlerList = new ArrayList<ClcPluginThin>();
        Collection<Class<ClcPlugin>> registeredPlugins = pluginManager.getRegisteredPlugins(classKey);
        for (Class<?> pluginClass : registeredPlugins) {
            try {
                // A fresh instance is made through the no-argument constructor for each call; a
                // class without an accessible one, or whose constructor throws, ends up in the
                // catch below.
                ClcPlugin instance = (ClcPlugin) pluginClass.getDeclaredConstructor().newInstance();
                // Commands are initialised with the server application before their metadata is
                // read. Other plugins are still listed, with only a warning.
                if (instance instanceof ServerCommand) {
                    ServerCommand serverCommand = (ServerCommand) instance;
                    serverCommand.init(serverApp);
                } else {
                    logger.warn("Non-command: " + pluginClass.getName());
                }
                handlerList.add(toPluginThin(instance));
            } catch (Exception ex) {
                logger.warn("Unable to create instance of " + pluginClass.getName(), ex);
                // A failed class still produces an entry, carrying version 0.0 and the class name,
                // so the client can see that the class is registered even though it could not be
                // described.
                handlerList.add(new ClcPluginThin(0.0, "", pluginClass.getName(),
                        pluginClass.getName() + " (no further information available for this plugin)"));
            }
        }
        return handlerList;
    }

    private ClcPluginThin toPluginThin(ClcPlugin clcPlugin) {
        ClcPluginThin pluginThin = new ClcPluginThin();
        Class<? extends ClcPlugin> c = clcPlugin.getClass();

        // The implementing class name is set outside any guard, so it is present even when every
        // getter below fails.
        pluginThin.setImplementingClassName(c.getName());

        // each field is read separately so one failing getter does not lose the others
        try {
            pluginThin.setVersion(clcPlugin.getVersion());
        } catch (Exception e) {
            // A failing version getter falls back silently to 0.0, whereas a failing name getter
            // is also logged.
            pluginThin.setVersion(0.0);
        }

        try {
            pluginThin.setName(clcPlugin.getName());
        } catch (Exception e) {
            String classname = c.getName();
            pluginThin.setName(classname + " (no further information available for this plugin)");
            logger.warn("Unable to obtain plugin name for " + classname, e);
        }
        try {
            pluginThin.setClassKey(clcPlugin.getClassKey());
        } catch (Exception e) {
            // Placeholder text stands in for the class key when the getter throws.
            pluginThin.setClassKey("unable to obtain plugin ID");
        }

        return pluginThin;
    }
}
