/*
 * Gives the facade callback-style variants of write, read and remove. Each call builds reflective
 * arguments, resolves a SettingsApi method by name and hands both to a MetaExecuter. The
 * settingsApi itself serves as the MetaExecuter when it implements that interface; otherwise a new
 * LocalAsync thread does. The returned SettingPersisted is converted with the inherited
 * createFrom. Every failure reaches the caller's AsyncResult.onFailure, sometimes on the calling
 * thread and sometimes on a worker thread.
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

/**
 * Asynchronous implementation of {@link SettingsApiBeanAsync}
 */
public class SettingBeanFacadeAsync<BeanType> extends SettingBeanFacade<BeanType> implements SettingsApiBeanAsync<BeanType> {

	/**
	 * If a custom {@link ClassLoader} or {@link ExceptionListener} is needed call full constructor
	 * @param beanType Type of beans this facade handles
	 */
	public SettingBeanFacadeAsync(Class<BeanType> beanType, SettingsApi settingsApi, ClassLoader classLoader, ExceptionListener exceptionListener) {
		super(beanType, settingsApi, classLoader, exceptionListener);
	}

	/**
	 * Simplest construction method if a default {@link ClassLoader} and {@link ExceptionListener} implementation
	 * suffices
	 */
	public SettingBeanFacadeAsync(Class<BeanType> beanType, SettingsApi settingsApi) {
		super(beanType, settingsApi);
	}


	@Override
	public void settingWrite(SettingBean<BeanType> setting,
			AsyncResult<SettingBean<BeanType>> callBack) {
		// The string must equal a SettingsApi method name; it is resolved by execute at call time.
		execute("settingWrite", setting, callBack);
	}

	@Override
	public void settingRead(SettingKey key,
			AsyncResult<SettingBean<BeanType>> callBack) {
		execute("settingRead", key, callBack);
	}

	@Override
	public void settingRemove(SettingKey key,
			AsyncResult<SettingBean<BeanType>> callBack) {
		execute("settingRemove", key, callBack);
	}

	private DirectControllableFuture<SettingPersisted> createCallBack(final AsyncResult<SettingBean<BeanType>> callBack) {
		return new DirectControllableFuture<SettingPersisted>() {

			@Override
			public void onSuccess(SettingPersisted result) {
				try {
					// Conversion runs on whatever thread delivers the result. A deserialization or
					// type error is routed to onFailure instead of onSuccess.
					callBack.onSuccess(createFrom(result));
				} catch (BeanSerializationException e) {
					callBack.onFailure(e);
				}
			}

			@Override
			public void onFailure(Throwable throwable) {
				callBack.onFailure(throwable);
			}
		};
	}

	private void execute(String method, Object parameter, AsyncResult<SettingBean<BeanType>> settingBeanCallBack) {
		final DirectControllableFuture<SettingPersisted> settingCallBack = createCallBack(settingBeanCallBack);
		try {
			Object[] arguments;
			// A SettingBean becomes two arguments, the serialized Setting and its scope, matching
			// settingWrite. A key becomes a single argument.
			if(parameter instanceof SettingBean) {
				final SettingBean<BeanType> bean = (SettingBean<BeanType>) parameter;
				// Serialization happens on the calling thread before dispatch, so its failure
				// reaches onFailure synchronously.
				final Setting setting = createFrom(bean);
				arguments = new Object[] {setting, bean.getSettingScope()};
			} else {
				arguments = new Object[] {parameter};
			}
			final Method[] methods = SettingsApi.class.getMethods();
			Method matchedMethod = null;
			for(Method method1 : methods) {
				// The first public method with this name is taken. Names should therefore be
				// unique among SettingsApi methods for a definite pick.
				if(method1.getName().equals(method)) {
					matchedMethod = method1;
					break;
				}
			}
			if(matchedMethod == null) {
				throw new IllegalArgumentException("Method with name " + method + " was not found on " + SettingsApi.class.getName());
			}
			createExecuter().metaExecuterInvokeAsync(settingCallBack, matchedMethod, arguments);
		} catch (Exception throwable) {
			// Catches serialization errors, an unknown method name and dispatch errors, reporting
			// them on the caller's thread.
			settingCallBack.onFailure(throwable);
		}
	}

	private MetaExecuter<SettingPersisted> createExecuter() {
		if(settingsApi instanceof MetaExecuter) {
			return (MetaExecuter<SettingPersisted>) settingsApi;
		}
		// A fresh LocalAsync per call keeps its matched-method field separate between concurrent
		// calls.
		return new LocalAsync(settingsApi);
	}
}
