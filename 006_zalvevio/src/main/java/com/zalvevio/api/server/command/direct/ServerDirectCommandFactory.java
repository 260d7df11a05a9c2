/*
 * Creates dynamic proxies that implement a direct-command interface together with MetaInformer and
 * MetaExecuter. The handler sends MetaInformer calls to getMetaInformation and unpacks
 * MetaExecuter calls into a callback, a target method and its arguments. All other calls are run
 * directly. A direct call loads the server command whose id comes from the defining interface and
 * the method name, serializes the arguments into its parameters, and runs it with
 * ServerCommandExecuterDirect.
 */
package com.zalvevio.api.server.command.direct;

import com.zalvevio.api.base.command.direct.DirectCommandConventions;
import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clientserver.services.serialization.BeanSerializationException;
import com.zalvevio.api.clientserver.services.serialization.BeanSerializer;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.direct.DirectCommandParameters;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

public class ServerDirectCommandFactory {

    private ClassLoader classLoader;
    private CLCServerFacade facade;
    private ServerExecutionEnvironment executionEnvironment;

    public ServerDirectCommandFactory(ClassLoader classLoader, CLCServerFacade facade, ServerExecutionEnvironment executionEnvironment) {
        this.classLoader = classLoader;
        // A null class loader falls back to the calling thread's context class loader at
        // construction time.
        if ( this.classLoader == null ){
            // Fall back to the context class loader of the current thread
            this.classLoader = Thread.currentThread().getContextClassLoader();
        }
        this.facade = facade;
        this.executionEnvironment = executionEnvironment;
    }

    public ServerDirectCommandFactory(ClassLoader classLoader, CLCServerFacade facade) {
        this(classLoader, facade, null);
    }

    public ServerDirectCommandFactory() {
        this(ApplicationContext.PLUGIN_CLASS_LOADER, ServerFacadeImpl.getFacade());
    }

    public Object createDirectServerCommand(Class<? extends DirectServerCommand> directServerCommandInterface) {

        InvocationHandler serverDirectCommandInvocationHandler = createHandler( directServerCommandInterface );

        // Because the proxy also implements MetaInformer and MetaExecuter, callers can cast it to
        // either to query command metadata or to start an asynchronous call.
        return Proxy.newProxyInstance( classLoader, new Class[]{ directServerCommandInterface,
                MetaInformer.class,
                MetaExecuter.class
        }, serverDirectCommandInvocationHandler );
    }


    private InvocationHandler createHandler(final Class<? extends DirectServerCommand> directServerCommandInterface) {
        InvocationHandler serverDirectCommandInvocationHandler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] clientArgs) throws Throwable {
                // MetaInformer methods are checked first, then MetaExecuter methods; everything
                // else is treated as a plain direct-command method.
                if ( isMetaRequest( method ) ) {
                    return getMetaInformation( directServerCommandInterface, clientArgs );
                } else {
                    // A null result covers both non-MetaExecuter methods and failed unpacking, so
                    // either case takes the direct path with the method as invoked.
                    InvokeAsyncArgs invokeAsyncArgs = isInvokeAsync( method, clientArgs,  directServerCommandInterface );
                    if ( invokeAsyncArgs == null ) {
                        return invokeDirect( proxy, directServerCommandInterface, method, clientArgs, null );
                    } else {
                        return invokeDirect( proxy, directServerCommandInterface, invokeAsyncArgs.method, invokeAsyncArgs.arguments, invokeAsyncArgs.callBack );
                    }
                }
            }



        };
        return serverDirectCommandInvocationHandler;
    }

    private Object invokeDirect(Object proxy, final Class<? extends DirectServerCommand> directServerCommandInterface, Method method, Object[] clientArgs, DirectControllableFuture<?> callBack ) throws Throwable {
        ServerCommandReference cmd = getDirectCommandFrom( directServerCommandInterface, method.getName() );
        // The controllable is the async callback, or a DirectControllable found among the
        // arguments, or null.
        DirectControllable controllable = applyParameters( cmd, clientArgs, callBack );

        ServerCommandExecuter dce = new ServerCommandExecuterDirect( cmd, controllable, facade );

        // If the controllable already requests a stop, nothing is executed and null is returned.
        if ( controllable != null && controllable.getShouldStop() ) {
            return null;
        } else {
            return dce.execute();
        }
    }

    private DirectControllable applyParameters(ServerCommandReference cmd, Object[] clientArgs, DirectControllableFuture<?> callBack) throws BeanSerializationException {

        ServerCommandParameters params = cmd.getCommandParameters();

        DirectControllable result = callBack;

        DirectCommandParameters dcp = (DirectCommandParameters) params;


        // A proxied method with no parameters receives null here, so the command's existing
        // argument list is left untouched.
        if ( clientArgs != null ) {
            List<SerializedBeanXML> defaultArgs = dcp.getMethodArguments();
            // The stored arguments are cleared and rebuilt in call order, so argument positions
            // match the method's parameter positions.
            defaultArgs.clear();
            for ( int i = 0; i < clientArgs.length; i++ ) {
                Object clientArg = clientArgs[i];
                Object toBeSerialized = null;
                // A controllable argument is kept on the client side; a fresh placeholder is sent instead
                if ( clientArg instanceof DirectControllable ){
                    // If several controllable arguments are passed, the last one becomes the
                    // returned controllable.
                    result = (DirectControllable) clientArg;
                    toBeSerialized = new DirectControllable();
                } else {
                    toBeSerialized = clientArg;
                }
                BeanSerializer bs = new BeanSerializer( ApplicationContext.PLUGIN_CLASS_LOADER );
                SerializedBeanXML clientTransportParameter = bs.createFrom( SerializedBeanXML.class, toBeSerialized );
                defaultArgs.add( clientTransportParameter );
            }
        }

        // Asks the server to return the method's result as a SerializedBeanXML, which
        // ServerCommandExecuterDirect deserializes.
        dcp.setPreferredReturnSerializationPolizy( new SerializedBeanXML() );

        // Without an explicit environment, whatever environment the loaded command already carries
        // is kept.
        if ( executionEnvironment != null ) {
            cmd.getCommandParameters().setExecutionEnvironment( executionEnvironment );
        }
        return result;
    }

    /**
     * Searches depth-first, in getInterfaces order, for the interface that directly extends
     * DirectServerCommand or a supertype of it. For Sub extends MyCmd extends DirectServerCommand,
     * Sub's direct superinterface MyCmd does not qualify, so the search recurses into MyCmd and
     * returns MyCmd.
     */
    private Class<? extends DirectServerCommand> findDirectCommandDefiningInterface(final Class<?> clazz ) {
        Class<?>[] superI = clazz.getInterfaces();
        for (int i = 0; i < superI.length; i++) {

            Class<?> extendedClass = superI[i];
            if (extendedClass.isAssignableFrom( DirectServerCommand.class )) {
                @SuppressWarnings("unchecked")
                Class<? extends DirectServerCommand> extendedDirectCommandClass = (Class<? extends DirectServerCommand>)clazz;
                return extendedDirectCommandClass;
            } else {
                Class<? extends DirectServerCommand> superCrawl = findDirectCommandDefiningInterface( extendedClass );
                if ( superCrawl != null ) {
                    return superCrawl;
                }
            }
        }
        return null;
    }


    private ServerCommandReference getDirectCommandFrom(final Class<? extends DirectServerCommand> directServerCommandInterface, String methodName) {

        Class<? extends DirectServerCommand> directCommandDefiningInterface = getInterface( directServerCommandInterface, methodName );
        // The command id is derived from the defining interface, not from the proxied
        // subinterface, so subinterfaces share their parent's commands.
        String directCommandId = DirectCommandConventions.createDirectCommandIdFrom(  directCommandDefiningInterface, methodName );

        // Any lookup failure is rethrown as a RuntimeException that keeps the original cause.
        try {
            return facade.getServerCommandRefLoaded(directCommandId);

        } catch (Exception e) {
            throw new RuntimeException(
                    "Please check that the corresponding Direct Command plugin is installed on the server and that current user has access to it.",
                    e);
        }
    }

    private Class<? extends DirectServerCommand> getInterface(final Class<? extends DirectServerCommand> directServerCommandInterface,
            String methodName) {
        Class<? extends DirectServerCommand> directCommandDefiningInterface = findDirectCommandDefiningInterface( directServerCommandInterface );
        if ( directCommandDefiningInterface == null ) {
            throw new RuntimeException(
                    new CommandNotFoundException("Could not find the defining Direct Command interface for the method '" + methodName + "' for the given interface '"+ directServerCommandInterface +"'. This interface must be derived from the 'DirectServerCommand' interface.")
                    );
        }
        return directCommandDefiningInterface;
    }

    private Object getMetaInformation(final Class<? extends DirectServerCommand> directServerCommandInterface, Object[] clientArgs) throws BeanSerializationException {

        // The expected arguments are the method name, optionally followed by an argument array.
        // With two arguments, the reference is returned with those parameters applied; otherwise
        // only its name, id and version are returned, wrapped in MetaInformation.
        String methodName = (String) clientArgs[0];
        ServerCommandReference cmd = getDirectCommandFrom( directServerCommandInterface, methodName );

        if ( clientArgs.length == 2 ) {
            applyParameters( cmd, (Object[])clientArgs[1], null );
            return cmd;
        } else {
            return new MetaInformation(true, "", cmd.getName(), cmd.getId(), cmd.getVersion());
        }
    }

    private boolean isMetaRequest(Method method) throws SecurityException, NoSuchMethodException {
        try {
            // A method counts as a meta request only if it equals one declared on MetaInformer
            // itself; any reflection error is treated as not a meta request.
            for (Method mMethod : MetaInformer.class.getDeclaredMethods()) {
                if (mMethod.equals( method ))
                    return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }

    }

    private InvokeAsyncArgs  isInvokeAsync(Method method, Object[] clientArgs, final Class<? extends DirectServerCommand> directServerCommandInterface) {
        try {
            for (Method mMethod : MetaExecuter.class.getDeclaredMethods()) {
                if (mMethod.equals( method )) {
                    @SuppressWarnings("unchecked")
                    DirectControllableFuture<?> callBack = (DirectControllableFuture<?>)clientArgs[0];
                    Method directCommandMethod = (Method) clientArgs[1];
                    Object[] directCommandArgs = (Object[]) clientArgs[2];
                    InvokeAsyncArgs result = new InvokeAsyncArgs(callBack, directCommandMethod, directCommandArgs);
                    return result;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Carries the unpacked parts of a MetaExecuter call into invokeDirect.
     */
    private class InvokeAsyncArgs {

        DirectControllableFuture<?> callBack;
        Method method;
        Object[] arguments;


        public InvokeAsyncArgs(DirectControllableFuture<?> callBack, Method method, Object[] arguments) {
            this.callBack = callBack;
            this.method = method;
            this.arguments = arguments;
        }

    }

}
