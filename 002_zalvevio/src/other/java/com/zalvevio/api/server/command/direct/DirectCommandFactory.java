/*
 * Static entry points that build a typed client proxy for a direct server command interface. The
 * shorter overloads fill in defaults and delegate to the fullest one, which creates a new
 * ServerDirectCommandFactory on each call and casts its result to the requested interface.
 */
package com.zalvevio.api.server.command.direct;

import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;

public class DirectCommandFactory
{

    public static <T extends DirectServerCommand> T createServerProxy(Class<T> serverInterface, ClassLoader classLoader,
            CLCServerFacade serverFacade, ServerExecutionEnvironment executionEnvironment)
    {

        ServerDirectCommandFactory serverDirectCommandFactory = new ServerDirectCommandFactory(classLoader, serverFacade,
                executionEnvironment);
        // Class.cast throws ClassCastException if the created object does not implement
        // serverInterface, so callers never get a proxy of the wrong type.
        return serverInterface.cast(serverDirectCommandFactory.createDirectServerCommand(serverInterface));
    }

    public static <T extends DirectServerCommand> T createServerProxy(Class<T> serverInterface, ClassLoader classLoader,
            CLCServerFacade serverFacade)
    {

        // Delegates with a null execution environment.
        return createServerProxy(serverInterface, classLoader, serverFacade, null);
    }

    public static <T extends DirectServerCommand> T createServerProxy(Class<T> serverInterface)
    {

        // Uses the plugin class loader and the facade returned by ServerFacadeImpl.getFacade().
        return createServerProxy(serverInterface, ApplicationContext.PLUGIN_CLASS_LOADER, ServerFacadeImpl.getFacade());
    }

}
