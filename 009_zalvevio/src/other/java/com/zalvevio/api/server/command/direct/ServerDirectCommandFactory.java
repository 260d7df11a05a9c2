/*
 * Builds dynamic proxies that turn calls on a DirectServerCommand interface into server command
 * executions. Each proxy implements the given interface plus MetaInformer. Its handler answers the
 * MetaInformer method with availability metadata and routes every other call to invokeDirect.
 * invokeDirect resolves a ServerCommandReference by command id, rewrites its argument list as
 * serialized beans and hands it to a DirectCommandExecuter. The one factory instance is created
 * lazily under a class-level lock, and message texts come from a table the static initializer
 * builds at class load.
 */
package com.zalvevio.api.server.command.direct;

import com.zalvevio.api.base.command.direct.DirectCommandConventions;
import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.server.command.CommandHelper;
import com.zalvevio.api.server.facade.impl.helpers.BeanSerializationHelper;
import com.zalvevio.api.server.facade.model.exception.CommandNotFoundException;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.direct.DirectCommandParameters;
import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

public class ServerDirectCommandFactory {

    /**
     * Created on the first getInstance() call and reused after that.
     */
    private static ServerDirectCommandFactory instance;
    /**
     * Eight texts: slots 0 to 5 build error messages, slot 6 names the MetaInformer method and
     * slot 7 is the unavailable reason.
     */
    private static final String[] TEXTS;

    // Decodes the encoded text table used for messages and the meta method lookup.
    static {
        // Same state machine as in MetaInformation. Here it runs from default through case 6,
        // fills slots 0 to 7 in order and publishes the array to TEXTS after the last slot.
        String[] decoded = new String[8];
        String[] target = decoded;
        int index = 0;
        String source = "";
        int state = -1;
        outer: while (true) {
            int currentState = state;
            char[] chars = source.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int mode;
            if (length <= 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        // The key cycles by position modulo 5; for example, position 5 uses the
                        // case 0 key again.
                        switch (pos % 5) {
                            case 0:
                                key = 115;
                                break;
                            case 1:
                                key = 108;
                                break;
                            case 2:
                                key = 92;
                                break;
                            case 3:
                                key = 125;
                                break;
                            default:
                                key = 2;
                                break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    mode = 1;
                    continue;
                }
                if (end <= pos) {
                    String text = new String(buffer).intern();
                    switch (currentState) {
                        case 0:
                            target[index] = text;
                            target = decoded;
                            index = 2;
                            source = "";
                            state = 1;
                            continue outer;
                        case 1:
                            target[index] = text;
                            target = decoded;
                            index = 3;
                            source = "";
                            state = 2;
                            continue outer;
                        case 2:
                            target[index] = text;
                            target = decoded;
                            index = 4;
                            source = "";
                            state = 3;
                            continue outer;
                        case 3:
                            target[index] = text;
                            target = decoded;
                            index = 5;
                            source = "";
                            state = 4;
                            continue outer;
                        case 4:
                            target[index] = text;
                            target = decoded;
                            index = 6;
                            source = "";
                            state = 5;
                            continue outer;
                        case 5:
                            target[index] = text;
                            target = decoded;
                            index = 7;
                            source = "";
                            state = 6;
                            continue outer;
                        case 6:
                            target[index] = text;
                            TEXTS = decoded;
                            break outer;
                        default:
                            target[index] = text;
                            target = decoded;
                            index = 1;
                            source = "";
                            state = 0;
                            continue outer;
                    }
                }
                mode = 0;
            }
        }
    }

    /**
     * Private, so callers must go through getInstance().
     */
    private ServerDirectCommandFactory() {
    }

    /**
     * synchronized on the class, so two threads that arrive first at the same time still share a
     * single instance.
     */
    public static synchronized ServerDirectCommandFactory getInstance() {
        if (instance == null) {
            instance = new ServerDirectCommandFactory();
        }
        return instance;
    }


    /**
     * The proxy is defined in the plugin class loader, so the command interface must be visible
     * from that loader or Proxy rejects it. The returned object can be cast to either the command
     * interface or MetaInformer.
     */
    public Object createDirectServerCommand(final Class<? extends DirectServerCommand> directServerCommandInterface) {
        InvocationHandler invocationHandler = createHandler(directServerCommandInterface);
        return Proxy.newProxyInstance(ApplicationContext.PLUGIN_CLASS_LOADER, new Class[]{directServerCommandInterface, MetaInformer.class}, invocationHandler);
    }

    /**
     * The handler captures the command interface, so every call on this proxy is resolved against
     * that interface whatever method is invoked.
     */
    private InvocationHandler createHandler(final Class<? extends DirectServerCommand> directServerCommandInterface) {
        return new InvocationHandler() {

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (isMetaRequest(method)) {
                    return getMetaInformation(directServerCommandInterface, args);
                } else {
                    return invokeDirect(proxy, directServerCommandInterface, method, args);
                }
            }

        };
    }

    /**
     * Steps: find the command reference, insist it has direct parameters, replace its argument
     * list with serialized copies of args, request XML bean form for the return value, then
     * execute. A null args array, which means a no-argument method, leaves the stored argument
     * list untouched.
     */
    private Object invokeDirect(Object proxy, Class<? extends DirectServerCommand> directServerCommandInterface, Method method, Object[] args) throws Throwable {

        boolean isAsync = hasAsyncParam(args);
        ServerCommandReference serverCommandReference = getDirectCommandFrom(isAsync, directServerCommandInterface, method);

        ServerCommandParameters commandParameters = serverCommandReference.getCommandParameters();
        if (!(commandParameters instanceof DirectCommandParameters)) {
            // The exception is wrapped in a RuntimeException so it passes through the proxy as is,
            // instead of becoming an UndeclaredThrowableException on interface methods that do not
            // declare it.
            throw new RuntimeException(new CommandNotFoundException(TEXTS[5] + directServerCommandInterface.getName() + " " + method.getName() + TEXTS[4]));
        }
        DirectCommandParameters directCommandParameters = (DirectCommandParameters) commandParameters;

        DirectControllable directControllable = null;

        if (args != null) {

            List methodArguments = directCommandParameters.getMethodArguments();
            // Clearing first keeps the list from growing with the arguments of an earlier call
            // that used the same parameters object.
            methodArguments.clear();

            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];

                Object objectToAdd = arg;
                // A DirectControllable is kept aside and replaced in the serialized list by a
                // fresh one. For args (a, ctl, b), the list holds beans of a, a new
                // DirectControllable and b, and the executer receives ctl. If several
                // controllables are passed, the last one is kept.
                if (arg instanceof DirectControllable) {
                    directControllable = (DirectControllable) arg;
                    objectToAdd = new DirectControllable();
                }
                // The argument order is preserved, so list position i matches method parameter i.
                methodArguments.add(BeanSerializationHelper.createFrom(SerializedBeanXML.class, objectToAdd));
            }

        }

        directCommandParameters.setPreferredReturnSerializationPolizy(new SerializedBeanXML());

        // directControllable stays null when there are no arguments or none of them is a
        // DirectControllable.
        DirectCommandExecuter executer = new DirectCommandExecuter(serverCommandReference, directControllable);
        return executer.execute();
    }

    /**
     * Returns false when Null.isEmpty reports args as empty. Otherwise only the last argument is
     * checked, so a DirectControllableFuture in any other position does not count.
     */
    private boolean hasAsyncParam(Object[] args) {
        Object lastParam = null;
        if (Null.isEmpty(args)) {
            return false;
        }

        lastParam = args[args.length - 1];
        return lastParam instanceof DirectControllableFuture;

    }

    /**
     * Depth-first search over the interface hierarchy. It returns the class under examination as
     * soon as one of its direct interfaces is DirectServerCommand or a supertype of it. For Bar
     * extends Foo extends DirectServerCommand, Bar's interface Foo fails the test, the search
     * recurses into Foo, and Foo is returned. It returns null when no such path exists.
     */
    private Class<? extends DirectServerCommand> findDirectCommandDefiningInterface(Class<?> proxyClass) {
        Class<? extends DirectServerCommand> directProxyCommand = null;
        Class[] interfaces = proxyClass.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            Class anyInterface = interfaces[i];
            if (anyInterface.isAssignableFrom(DirectServerCommand.class)) {
                return (Class<? extends DirectServerCommand>) proxyClass;
            } else {
                directProxyCommand = findDirectCommandDefiningInterface(anyInterface);
                if (directProxyCommand != null) {
                    return directProxyCommand;
                }
            }
        }
        return null;
    }

    private ServerCommandReference getDirectCommandFrom(boolean isAsync, Class<? extends DirectServerCommand> directServerCommandInterface, Method method) {
        // The command id is built from the interface that directly extends DirectServerCommand,
        // not from the proxied interface itself.
        Class<? extends DirectServerCommand> directProxyCommand = findDirectCommandDefiningInterface(directServerCommandInterface);
        if (directProxyCommand == null) {
            throw new RuntimeException(new CommandNotFoundException(TEXTS[1] + method.getName() + TEXTS[0] + directServerCommandInterface + TEXTS[2]));
        }

        String commandId = DirectCommandConventions.createDirectCommandIdFrom(directProxyCommand, method);
        try {
            ServerCommandReference genericServerCommandReference = CommandHelper.getInstance().getServerCommandReference(commandId);
            return genericServerCommandReference;
        } catch (Exception e) {
            // Any lookup failure is rethrown unchecked, with the original kept as the cause.
            throw new RuntimeException(TEXTS[3], e);
        }
    }

    /**
     * Looks up the single-String-parameter MetaInformer method named by TEXTS[6] on every call. A
     * failed lookup is swallowed and counts as "not a meta request", so the call then goes to
     * invokeDirect.
     */
    private boolean isMetaRequest(Method method) throws SecurityException, NoSuchMethodException {
        try {
            if (method.equals(MetaInformer.class.getDeclaredMethod(TEXTS[6], new Class[]{String.class}))) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Unlike invokeDirect, this builds the id from the proxied interface itself and the caller's
     * string argument. Any lookup exception produces an unavailable MetaInformation with an empty
     * name and version 0.0 instead of throwing.
     */
    private Object getMetaInformation(Class<? extends DirectServerCommand> directServerCommandInterface, Object[] args) {
        String commandId = DirectCommandConventions.createDirectCommandIdFrom(directServerCommandInterface, (String) args[0]);
        try {
            ServerCommandReference serverCommandReference = CommandHelper.getInstance().getServerCommandReference(commandId);
            return new MetaInformation(true, "", serverCommandReference.getName(), commandId, serverCommandReference.getVersion());
        } catch (Exception e) {
            return new MetaInformation(false, TEXTS[7], "", commandId, 0.0d);
        }
    }
}
