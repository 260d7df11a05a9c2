/*
 * Creates dynamic proxies for direct command interfaces, so that calling an interface method runs
 * a matching command on the server. Each call on the proxy is routed through one invocation
 * handler. Calls to `MetaInformer` methods return command metadata. Calls to `MetaExecuter`
 * methods carry a future, a target method and its arguments for asynchronous execution. Any other
 * call runs synchronously. For each call, the command reference is looked up by the defining
 * interface and method name, the arguments are serialized into its parameters, and a
 * `ServerCommandExecuterDirect` performs the run.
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
	/**
	 * Optional: when null, the command's parameters keep whatever execution environment they
	 * already have.
	 */
	private ServerExecutionEnvironment executionEnvironment;

	public ServerDirectCommandFactory(ClassLoader classLoader, CLCServerFacade clcServerFacade,
			ServerExecutionEnvironment executionEnvironment) {
		this.classLoader = classLoader;
		// A null loader falls back to the current thread's context class loader, which then
		// defines the proxy classes.
		if (this.classLoader == null) {
			this.classLoader = Thread.currentThread().getContextClassLoader();
		}
		this.facade = clcServerFacade;

		this.executionEnvironment = executionEnvironment;

	}

	public ServerDirectCommandFactory(ClassLoader classLoader, CLCServerFacade clcServerFacade) {

		this(classLoader, clcServerFacade, null);
	}

	public ServerDirectCommandFactory() {
		this(ApplicationContext.PLUGIN_CLASS_LOADER, ServerFacadeImpl.getFacade());
	}

	public Object createDirectServerCommand(final Class<? extends DirectServerCommand> iClass) {

		InvocationHandler handler = createHandler(iClass);
		// Besides the command interface, the proxy also implements `MetaInformer` and
		// `MetaExecuter`, whose calls the handler intercepts.
		return Proxy.newProxyInstance(this.classLoader, new Class[] { iClass, MetaInformer.class, MetaExecuter.class },
				handler);
	}

	private InvocationHandler createHandler(final Class<? extends DirectServerCommand> directServerCommandInterface) {
		InvocationHandler handler = new InvocationHandler() {

			@Override
			public Object invoke(Object proxy, Method method, Object[] arg) throws Throwable {
				// Order matters: metadata calls are checked first, then asynchronous executor
				// calls. Everything else is treated as a plain command method.
				if (isMetaRequest(method)) {
					return getMetaInformation(directServerCommandInterface, arg);
				}

				InvokeAsyncArgs invokeArgs = isInvokeAsync(method, arg, directServerCommandInterface);
				if (invokeArgs != null) {
					return invokeDirect(proxy, directServerCommandInterface, invokeArgs.method, invokeArgs.arguments,
							invokeArgs.callBack);
				}
				return invokeDirect(proxy, directServerCommandInterface, method, arg, null);

			}
		};
		return handler;
	}

	private Object invokeDirect(Object proxy, Class<? extends DirectServerCommand> iClass, Method method, Object[] arg,
			DirectControllableFuture<?> creatingFuture) throws Throwable {
		ServerCommandReference directCommand = getDirectCommandFrom(iClass, method.getName());

		DirectControllable controllableFuture = applyParameters(directCommand, arg, creatingFuture);
		ServerCommandExecuter executer = new ServerCommandExecuterDirect(directCommand, controllableFuture,
				this.facade);

		// A future that already asks to stop prevents the server call entirely, and the proxy call
		// returns `null`.
		if (controllableFuture != null) {
			if (controllableFuture.getShouldStop()) {
				return null;
			}

		}
		// Returns `null` immediately in asynchronous mode. Otherwise it returns the deserialized
		// method result.
		Object object = executer.execute();
		return object;

	}

	private DirectControllable applyParameters(ServerCommandReference directCommand, Object[] args,
			DirectControllableFuture<?> creatingFuture) throws BeanSerializationException {
		DirectControllable controllableFuture = creatingFuture;
		ServerCommandParameters commandParameters = directCommand.getCommandParameters();
		DirectCommandParameters directCommandParameters = (DirectCommandParameters) commandParameters;

		// With null args the previous argument list is left as is. Otherwise it is rebuilt from
		// scratch on each call.
		if (args != null) {
			List<SerializedBeanXML> parameters = directCommandParameters.getMethodArguments();
			parameters.clear();
			for (int i = 0; i < args.length; i++) {
				Object o = args[i];
				// A controllable argument becomes the future for this run and is sent as a fresh,
				// empty `DirectControllable`. If several arguments are controllable, the last one
				// wins.
				if (o instanceof DirectControllable) {
					controllableFuture = (DirectControllable) o;
					o = new DirectControllable();
				}

				BeanSerializer beanSerializer = new BeanSerializer(ApplicationContext.PLUGIN_CLASS_LOADER);
				SerializedBeanXML beanXML = beanSerializer.createFrom(SerializedBeanXML.class, o);
				parameters.add(beanXML);

			}
		}

		// An empty `SerializedBeanXML` is set as the preferred return serialization form.
		directCommandParameters.setPreferredReturnSerializationPolizy(new SerializedBeanXML());
		if (this.executionEnvironment != null) {
			directCommand.getCommandParameters().setExecutionEnvironment(this.executionEnvironment);
		}

		return controllableFuture;
	}

	/**
	 * Searches depth-first, in declared order, for the interface whose own superinterface is
	 * `DirectServerCommand` or a supertype of it. For `A extends B` and `B extends
	 * DirectServerCommand`: B is not assignable from `DirectServerCommand`, so the search recurses
	 * into B, which matches and is returned. It returns `null` when no branch reaches
	 * `DirectServerCommand`.
	 */
	private Class<? extends DirectServerCommand> findDirectCommandDefiningInterface(Class<?> inClass) {
		Class<?>[] superInterfaces = inClass.getInterfaces();

		for (int i = 0; i < superInterfaces.length; i++) {
			Class<?> class1 = superInterfaces[i];

			boolean isLast = class1.isAssignableFrom(DirectServerCommand.class);
			if (isLast) {
				return (Class<? extends DirectServerCommand>) inClass;
			}

			Class<? extends DirectServerCommand> superSuperInterface = null;

			superSuperInterface = findDirectCommandDefiningInterface(class1);
			if (superSuperInterface != null) {
				return superSuperInterface;
			}

		}
		return null;
	}

	private ServerCommandReference getDirectCommandFrom(Class<? extends DirectServerCommand> iClass, String methodName) {
		String directCommandInterfaceName = DirectCommandConventions
				.createDirectCommandIdFrom(getInterface(iClass, methodName), methodName);
		// Any lookup failure, such as a missing command or denied access, surfaces as an unchecked
		// exception that keeps the cause.
		try {
			return this.facade.getServerCommandRefLoaded(directCommandInterfaceName);
		} catch (Exception e) {
			throw new RuntimeException(
					"Please check that the corresponding Direct Command plugin is installed on the server and that current user has access to it.",
					e);
		}

	}

	private Class<? extends DirectServerCommand> getInterface(Class<? extends DirectServerCommand> iClass,
			String methodName) {
		Class<?> directCommandInterface;

		directCommandInterface = findDirectCommandDefiningInterface(iClass);
		if (directCommandInterface == null) {
			String message = "Could not find the defining Direct Command interface for the method '" + methodName
					+ "' for the given interface '" + iClass
					+ "'. This interface must be derived from the 'DirectServerCommand' interface.";

			// Wrapped so that it can be thrown through the proxy without being declared.
			throw new RuntimeException(new CommandNotFoundException(message));
		}

		return (Class<? extends DirectServerCommand>) directCommandInterface;
	}

	private Object getMetaInformation(Class<? extends DirectServerCommand> iClass, Object[] arg)
			throws BeanSerializationException {

		// `arg[0]` is the command method name. A second element is the argument array to apply,
		// and then the configured reference itself is returned instead of a summary.
		String commandName = (String) arg[0];
		ServerCommandReference directCommand = getDirectCommandFrom(iClass, commandName);
		if (arg.length == 2) {
			applyParameters(directCommand, (Object[]) arg[1], null);
			return directCommand;
		}
		return new MetaInformation(true, "", directCommand.getName(), directCommand.getId(), directCommand.getVersion());
	}

	private boolean isMetaRequest(Method method) throws SecurityException, NoSuchMethodException {
		Method[] declaredMethods;
		try {
			declaredMethods = MetaInformer.class.getDeclaredMethods();

			for (Method definedMethod : declaredMethods) {
				// `Method.equals` compares declaring class, name and parameter types, so only
				// calls made through `MetaInformer`'s own methods match.
				if (definedMethod.equals(method)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {

			return false;
		}

	}

	private InvokeAsyncArgs isInvokeAsync(Method method, Object[] args,
			Class<? extends DirectServerCommand> directServerCommandInterface) {
		Method[] declaredMethods;
		try {
			declaredMethods = MetaExecuter.class.getDeclaredMethods();
			for (Method definedMethod : declaredMethods) {
				if (definedMethod.equals(method)) {
					// Expects exactly future, target method and argument array, in that order. Any
					// cast or index failure is caught and yields `null`, so the call is handled as
					// a plain command method.
					DirectControllableFuture<?> future = (DirectControllableFuture<?>) args[0];
					Method aMethod = (Method) args[1];
					Object[] methodArguments = (Object[]) args[2];
					return new InvokeAsyncArgs(future, aMethod, methodArguments);

				}
			}
			return null;
		} catch (Exception e) {

			return null;
		}

	}

	/**
	 * Holds the unpacked parts of a `MetaExecuter` call for `invokeDirect`.
	 */
	private class InvokeAsyncArgs {
		DirectControllableFuture<?> callBack;
		Method method;
		Object[] arguments;

		public InvokeAsyncArgs(DirectControllableFuture<?> callBack,
				java.lang.reflect.Method method, Object[] arguments) {
			this.callBack = callBack;
			this.method = method;
			this.arguments = arguments;

		}
	}

}
