/*
 * Adds callback versions of write, read and remove on top of the synchronous bean facade. Each
 * call turns its argument into SettingsApi arguments, looks up the SettingsApi method by name and
 * hands it to a MetaExecuter; the SettingPersisted that comes back is converted into a SettingBean
 * before the caller's AsyncResult is told. Errors before or during dispatch reach the caller
 * through onFailure rather than as thrown exceptions.
 */
package com.zalvevio.api.clientserver.settings.bean.impl;

import com.zalvevio.api.clientserver.services.serialization.BeanSerializationException;
import com.zalvevio.api.clientserver.settings.bean.model.AsyncResult;
import com.zalvevio.api.clientserver.settings.bean.model.SettingBean;
import com.zalvevio.api.clientserver.settings.bean.model.SettingsApiBeanAsync;
import com.zalvevio.api.server.command.direct.DirectControllableFuture;
import com.zalvevio.api.server.command.direct.MetaExecuter;
import com.zalvevio.client.thin.model.settings.Setting;
import com.zalvevio.client.thin.model.settings.SettingKey;
import com.zalvevio.client.thin.model.settings.SettingPersisted;
import com.zalvevio.client.thin.model.settings.SettingsApi;

import java.beans.ExceptionListener;
import java.lang.reflect.Method;

public class SettingBeanFacadeAsync<BeanType> extends SettingBeanFacade<BeanType> implements SettingsApiBeanAsync<BeanType> {

    public SettingBeanFacadeAsync(Class<BeanType> object, SettingsApi readableProperties, ClassLoader classLoader,
            ExceptionListener exceptionListener) {
        super(object, readableProperties, classLoader, exceptionListener);
    }

    public SettingBeanFacadeAsync(Class<BeanType> object, SettingsApi readableProperties) {
        super(object, readableProperties);
    }

    @Override
    public void settingWrite(SettingBean<BeanType> bean, AsyncResult<SettingBean<BeanType>> future) {
        execute("settingWrite", bean, future);
    }

    @Override
    public void settingRead(SettingKey settingKey, AsyncResult<SettingBean<BeanType>> callback) {
        execute("settingRead", settingKey, callback);
    }

    @Override
    public void settingRemove(SettingKey settingKey, AsyncResult<SettingBean<BeanType>> callback) {
        execute("settingRemove", settingKey, callback);
    }

    /**
     * Wraps the caller's AsyncResult so the raw SettingPersisted is deserialized first; a value
     * that fails conversion or has the wrong type is reported as a failure instead.
     */
    private DirectControllableFuture<SettingPersisted> createCallBack(final AsyncResult<SettingBean<BeanType>> future) {
        DirectControllableFuture<SettingPersisted> callBack = new DirectControllableFuture<SettingPersisted>() {

            @Override
            public void onSuccess(SettingPersisted result) {
                try {
                    SettingBean<BeanType> created = createFrom(result);
                    future.onSuccess(created);
                } catch (BeanSerializationException ex) {
                    future.onFailure(ex);
                }

            }

            @Override
            public void onFailure(Throwable ex) {
                future.onFailure(ex);

            }
        };
        return callBack;
    }

    private void execute(String methodName, Object arg, AsyncResult<SettingBean<BeanType>> callback) {
        DirectControllableFuture<SettingPersisted> callBack = createCallBack(callback);
        try {
            Object[] arguments = null;
            // A bean is serialized now, on the calling thread, into the Setting and scope that
            // settingWrite expects; a key is passed as the only argument for read and remove.
            if (arg instanceof SettingBean<?>) {
                SettingBean<BeanType> bean = (SettingBean<BeanType>) arg;
                Setting settingsIf = createFrom(bean);
                arguments = new Object[] {settingsIf, bean.getSettingScope()};
            } else {
                arguments = new Object[] {arg};
            }
            Class<SettingsApi> otherMethodsClass = SettingsApi.class;
            Method[] methods = otherMethodsClass.getMethods();
            Method matchedMethod = null;
            // Matches by name only; if SettingsApi had several methods with this name, whichever
            // getMethods lists first would be used, and that order is not specified.
            for (Method implemented : methods) {
                if (implemented.getName().equals(methodName)) {
                    matchedMethod = implemented;
                    break;
                }
            }
            try {
                if (matchedMethod == null) {
                    throw new IllegalArgumentException("Method with name " + methodName
                            + " was not found on " + otherMethodsClass.getName());
                }
            } catch (Exception ex) {
                throw ex;
            }

            final MetaExecuter<SettingPersisted> local = createExecuter();

            local.metaExecuterInvokeAsync(callBack, matchedMethod, arguments);
        } catch (Exception ex) {
            // A serialization failure, an unknown method name or any other exception raised here
            // goes to the callback, so these are not thrown to the caller.
            callBack.onFailure(ex);
        }

    }

    /**
     * A SettingsApi that itself implements MetaExecuter dispatches its own calls; any other is
     * wrapped in LocalAsync, which runs the call on a new thread.
     */
    private MetaExecuter<SettingPersisted> createExecuter() {

        try {
            if (this.settingsApi instanceof MetaExecuter) {
                return (MetaExecuter<SettingPersisted>) this.settingsApi;
            }
        } catch (IllegalArgumentException ex) {

            throw ex;
        }
        return new LocalAsync(settingsApi);
    }
}
