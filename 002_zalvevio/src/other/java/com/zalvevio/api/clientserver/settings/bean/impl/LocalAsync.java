/*
 * Runs a SettingsApi call on a separate thread: given a Method from the interface, it finds the
 * method with the same name and parameter types on the implementation's class, invokes it there
 * with the given arguments on a new thread, and reports the SettingPersisted result or any failure
 * through the DirectControllableFuture.
 */
package com.zalvevio.api.clientserver.settings.bean.impl;

import com.zalvevio.api.server.command.direct.DirectControllableFuture;
import com.zalvevio.api.server.command.direct.MetaExecuter;
import com.zalvevio.client.thin.model.settings.SettingPersisted;
import com.zalvevio.client.thin.model.settings.SettingsApi;

import java.lang.reflect.Method;
import java.util.Arrays;

public class LocalAsync implements MetaExecuter<SettingPersisted> {
    private SettingsApi methods;
    private Method matchedMethod;

    public LocalAsync(SettingsApi methods) {
        this.methods = methods;
    }

    @Override
    public void metaExecuterInvokeAsync(final DirectControllableFuture<SettingPersisted> callBack, Method calledMethod, final Object... arguments) {

        // getMethods also returns public inherited methods, so an implementation that inherits the
        // method still matches.
        Class<?> localClass = this.methods.getClass();
        Method[] methods = localClass.getMethods();
        matchedMethod = null;
        for (Method implemented : methods) {
            try {
                // the called method is declared on the interface, so match by signature
                if (implemented.getName().equals(calledMethod.getName())
                        && Arrays.equals(implemented.getParameterTypes(), calledMethod.getParameterTypes())) {
                    matchedMethod = implemented;
                    break;
                }
            } catch (IllegalArgumentException ex) {

                throw ex;
            }

        }
        try {
            // With no match the failure goes to the callback and no thread is started; the caller
            // gets no exception.
            if (matchedMethod == null) {
                callBack.onFailure(new IllegalArgumentException("Method with name " + calledMethod.getName()
                        + " was not found on " + this.methods.getClass().getName()));
                return;
            }
        } catch (IllegalArgumentException ex) {

            throw ex;
        }
        Thread thread = new Thread() {
            public void run() {
                super.run();
                try {
                    // Runs on the new thread, so the callback is called from there; exceptions
                    // thrown by the target arrive wrapped in InvocationTargetException, and a
                    // result that is not a SettingPersisted fails the cast and also goes to
                    // onFailure.
                    Object result = matchedMethod.invoke(LocalAsync.this.methods, arguments);
                    callBack.onSuccess((SettingPersisted) result);
                } catch (Exception ex) {
                    callBack.onFailure(ex);
                }
            };
        };
        thread.start();

    }

}
