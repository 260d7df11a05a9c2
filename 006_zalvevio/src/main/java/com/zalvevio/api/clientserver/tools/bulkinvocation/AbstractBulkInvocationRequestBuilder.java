/*
 * Records calls on a service interface through dynamic proxies, packs them into one bulk request,
 * and later hands out the per-call results. The callbacks list must end up as long as the result
 * list, because result i goes to callback i. A plain proxy() call adds only an invocation, so each
 * one needs a following call() or future() to add its callback, while precall() adds both at once.
 * recall() reads the precall futures back in recording order, so it works only after the results
 * have been delivered.
 */
package com.zalvevio.api.clientserver.tools.bulkinvocation;

import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.client.thin.model.bulk.BulkInvocationRequest;
import com.zalvevio.client.thin.model.bulk.BulkInvocationResult;
import com.zalvevio.client.thin.model.bulk.ServerApiMethodInvocation;
import com.zalvevio.client.thin.model.bulk.ServerApiMethodInvocationResult;
import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Fluent API for the conversion between calls on serviceInterface and a BulkInvocationRequest.
 *
 * Calls made on proxy() or precall() are recorded as invocations; call() and future() register
 * a callback for the most recent invocation, which is filled in when the bulk result arrives.
 * Calls made on recall() return the results of the matching precall() invocations in order.
 */
class AbstractBulkInvocationRequestBuilder<T> {
    /**
     * Created once in the constructor and returned by both proxy() and delay(), so repeated calls
     * reuse the same recorder.
     */
    private T serviceProxy;
    /**
     * Requests in call order; buildRequest sends this list, so its order fixes the position of
     * each result.
     */
    protected List<ServerApiMethodInvocation> invocations = new ArrayList<ServerApiMethodInvocation>();
    protected List<Callback<?>> callbacks = new ArrayList<Callback<?>>();
    /**
     * Parallel to recallFutures: entry i holds the invocation of the i-th precall.
     */
    protected List<ServerApiMethodInvocation> recallInvocations = new ArrayList<ServerApiMethodInvocation>();
    protected List<Future<?>> recallFutures = new ArrayList<Future<?>>();
    Class<T> serviceInterface;

    /**
     * Classes are rejected because Proxy.newProxyInstance only accepts interfaces.
     */
    protected AbstractBulkInvocationRequestBuilder(Class<T> serviceInterface) {
        if (!serviceInterface.isInterface()) {
            throw new IllegalArgumentException("serviceInterface must be an interface classObject");
        }
        this.serviceProxy = addInvocationProxy(serviceInterface);
        this.serviceInterface = serviceInterface;
    }

    private T addInvocationProxy(Class<T> serviceInterface) {
        return (T) serviceInterface.cast(
                Proxy.newProxyInstance(proxyClassLoader(), new Class<?>[]{serviceInterface},
                        new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                // The call is only recorded, not executed; the caller gets a
                                // placeholder, and the real result arrives later through the
                                // callback registered next.
                                addInvocation(buildInvocationRequest(method, args));
                                return defaultReturnValue(method.getReturnType());
                            }
                        }));
    }

    /**
     * The thread's context class loader defines the proxies and also loads exception classes when
     * invokeCallbacks rebuilds them.
     */
    private ClassLoader proxyClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }

    public T delay() {
        return proxy();
    }

    /**
     * The argument is ignored and only fixes R, so a recorded call can be passed in:
     * future(proxy().m()) for a method m returning String yields a Future<String>.
     */
    public <R>Future<R> future(R dummy) {
        @SuppressWarnings("unchecked") CallbackFuture<R> f = new CallbackFuture<R>();
        callbacks.add(f);
        return f;
    }

    public Future<Void> future() {
        return future((Void) null);
    }

    /**
     * Completed synchronously by invokeCallbacks; it never blocks, cannot be cancelled, and counts
     * as done once a value or an exception has been set.
     */
    private final class CallbackFuture<R> implements Future<R>, Callback<R> {
        boolean done;
        R value;
        Throwable exception;

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return done;
        }

        /**
         * Before results are delivered this throws IllegalStateException instead of waiting; a
         * delivered exception comes back wrapped in ExecutionException.
         */
        @Override
        public R get() throws InterruptedException, ExecutionException {
            if (done) {
                if (exception != null) {
                    throw new ExecutionException(exception);
                }
                return value;
            }
            throw new IllegalStateException("call doInvoke first");
        }

        @Override
        public synchronized R get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return get();
        }

        @Override
        public void value(R t) {
            this.value = t;
            done = true;
        }

        @Override
        public void exception(Throwable throwable) {
            this.exception = throwable;
            done = true;
        }
    }

    /**
     * Proxy passes null args for no-argument methods; that case becomes an empty list, and the
     * arguments are copied into a new ArrayList.
     */
    private ServerApiMethodInvocation buildInvocationRequest(Method method, Object[] args) {
        return new ServerApiMethodInvocation(
                method.getName(),
                new ArrayList<Object>(args != null ? Arrays.asList(args) : Collections.emptyList())
        );
    }

    /**
     * Each call on this proxy records an invocation and its future together, so no separate call()
     * or future() is needed for it.
     */
    public T precall() {
        return serviceInterface.cast(
                Proxy.newProxyInstance(proxyClassLoader(), new Class<?>[]{serviceInterface},
                        new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                addPrecall(method,args);
                                return defaultReturnValue(method.getReturnType());
                            }
                        }));
    }
    /**
     * Position of the next recall; it advances on every recall, including one that then fails the
     * name check, and is never reset.
     */
    int recallIndex = 0;

    public T recall() {
        return serviceInterface.cast(
                Proxy.newProxyInstance(proxyClassLoader(), new Class<?>[]{serviceInterface},
                        new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                // Matching is by position and method name only, and arguments are
                                // not compared; more recalls than precalls make the list lookup
                                // throw IndexOutOfBoundsException.
                                int i = recallIndex++;
                                ServerApiMethodInvocation inv = recallInvocations.get(i);
                                if (!inv.getMethodName().equals(method.getName())) {
                                    throw new IllegalArgumentException("recall of " + method.getName() + " doesn't match precall " + inv.getMethodName());
                                }
                                Future<?> future = recallFutures.get(i);
                                try {
                                    return future.get();
                                } catch (ExecutionException e) {
                                    // The exception from the server call is rethrown unwrapped, so
                                    // the recall behaves like a direct call to the method.
                                    throw e.getCause();
                                }
                            }
                        }));
    }

    protected void addPrecall(Method method, Object[] args) {
        ServerApiMethodInvocation invocation = buildInvocationRequest(method, args);
        addInvocation(invocation);
        // The default value only selects the future's type; the future takes the callback position
        // that matches this invocation.
        Future<Object> future = future((Object) defaultReturnValue(method.getReturnType()));
        recallInvocations.add(invocation);
        recallFutures.add(future);
    }

    private void addInvocation(ServerApiMethodInvocation  invocation) {
        invocations.add(invocation);
    }


    /**
     * A handler returning null for a primitive return type makes the proxy throw
     * NullPointerException, so primitives get zero or false: an int method yields 0, a String
     * method yields null.
     */
    private Object defaultReturnValue(Class<?> returnType) {
        if (returnType.isPrimitive()) {
            if (returnType == int.class) return 0;
            if (returnType == short.class) return (short) 0;
            if (returnType == char.class) return (char) 0;
            if (returnType == byte.class) return (byte) 0;
            if (returnType == long.class) return (long) 0;
            if (returnType == boolean.class) return false;
            if (returnType == float.class) return 0.0f;
            if (returnType == double.class) return 0.0;
            if (returnType == void.class) return (Void) null;
            throw new UnsupportedOperationException("Primitive Type: " + returnType);
        }
        return null;
    }

    /**
     * The first argument is ignored and only infers the callback's type from a recorded proxy
     * call.
     */
    public <R> void call(R proxyCallReturnValue, Callback<R> callback) {
        callbacks.add(callback);
    }

    public void call(Callback<Void> callback) {
        callbacks.add(callback);
    }

    public T proxy() {
        return serviceProxy;
    }

    /**
     * Delivers result i to callback i, so the recording order must match the server's result
     * order.
     */
    protected void invokeCallbacks(BulkInvocationResult result) {
        ExceptionSerializer serializer = new ExceptionSerializer(proxyClassLoader());

        int callbackSize = callbacks.size();
        int resultSize = result.getServerApiMethodInvocationResults().size();
        // Two callbacks against a result of three entries fail here, before any callback runs.
        if (resultSize != callbackSize) {
            throw new IllegalArgumentException("result size " + resultSize + " does not match number of calls " + callbackSize);

        }
        for (int i = 0; i < callbackSize; i++) {
            ServerApiMethodInvocationResult r = result.getServerApiMethodInvocationResults().get(i);

            Callback callback = callbacks.get(i);
            ThinException e = r.getMethodException();
            // An exception takes precedence over any value and is rebuilt as a Throwable using the
            // context class loader.
            if (e != null) {
                callback.exception(serializer.recreateFromSerializableException(e));
            } else if (r.getMethodReturnValueSingle().isEmpty()) {
                callback.value(r.getMethodReturnValueCollection().getCollection());
            } else {
                callback.value(r.getMethodReturnValueSingle().get(0));
            }
        }
    }

    protected BulkInvocationRequest buildRequest() {
        return new BulkInvocationRequest(invocations);
    }

}
