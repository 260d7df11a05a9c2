package com.zalvevio.api.server.command.direct;

import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;

/**
 * Factory methods for proxies of server side Direct Command Interfaces
 *
 */
public class DirectCommandFactory {

    /**
     * Returns java dynamic proxy of any interface derived from DirectServerCommand
     * @param directServerCommandInterface Any interface derived from DirectServerCommand
     * @param classLoader The classLoader to use. If null, then the current thread local classloader is used.
     * @param facade The server facade to set on the proxy
     * @param executionEnvironment If null, the default execution environment is used, otherwise set the given execution environment on each command on the proxy
     *
     * @return a java dynamic proxy of any interface derived from DirectServerCommand
     */
    @SuppressWarnings("unchecked")
    public static <T extends DirectServerCommand> T createServerProxy(Class<T> directServerCommandInterface, ClassLoader classLoader, CLCServerFacade facade, ServerExecutionEnvironment executionEnvironment) {
        // A new factory is made per call. A null execution environment leaves each command's own
        // environment unchanged.
        ServerDirectCommandFactory sdcf = new ServerDirectCommandFactory( classLoader, facade, executionEnvironment );
        // Class.cast throws ClassCastException if the proxy does not implement the requested
        // interface.
        return (T)directServerCommandInterface.cast( sdcf.createDirectServerCommand( directServerCommandInterface ));
    }

    /**
     * Returns java dynamic proxy of any interface derived from DirectServerCommand. The default execution environment is used
     * @param directServerCommandInterface Any interface derived from DirectServerCommand
     * @param classLoader The classLoader to use.  If null, then the current thread local classloader is used.
     * @param facade The server facade to set on the proxy
     *
     * @return a java dynamic proxy of any interface derived from DirectServerCommand
     */
    public static <T extends DirectServerCommand> T createServerProxy(Class<T> directServerCommandInterface, ClassLoader classLoader, CLCServerFacade facade) {
        return createServerProxy( directServerCommandInterface, classLoader, facade, null );
    }

    /**
     * Returns java dynamic proxy of any interface derived from DirectServerCommand. The default execution environment is used
     * @param directServerCommandInterface Any interface derived from DirectServerCommand
     *
     * @return a java dynamic proxy of any interface derived from DirectServerCommand
     */
    public static <T extends DirectServerCommand> T createServerProxy(Class<T> directServerCommandInterface) {
        // Uses the plugin class loader and the global server facade, with the default execution
        // environment.
        return createServerProxy( directServerCommandInterface, ApplicationContext.PLUGIN_CLASS_LOADER, ServerFacadeImpl.getFacade() );
    }

}
