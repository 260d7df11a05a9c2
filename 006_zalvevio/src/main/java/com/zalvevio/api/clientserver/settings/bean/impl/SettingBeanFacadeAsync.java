/*
 * Adds callback-based versions of write, read and remove on top of SettingBeanFacade. Each call
 * builds the argument list, looks up the SettingsApi method by name and hands it to an executer.
 * That executer is the settings API itself when it implements MetaExecuter, and otherwise a
 * LocalAsync that runs the method on a new thread. The SettingPersisted result is converted back
 * to a bean before it reaches the caller's AsyncResult.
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

public class SettingBeanFacadeAsync<BeanType> extends SettingBeanFacade<BeanType> implements SettingsApiBeanAsync<BeanType>{

	public SettingBeanFacadeAsync(final Class<BeanType> beanType,
			SettingsApi settingsApi, ClassLoader overridingClassLoader,
			ExceptionListener exceptionListener) {
		super(beanType, settingsApi, overridingClassLoader, exceptionListener);
	}

	public SettingBeanFacadeAsync(final Class<BeanType> beanType, SettingsApi settingsApi) {
		super(beanType, settingsApi);
	}

	

	@Override
	public void settingWrite(SettingBean<BeanType> settingBean, AsyncResult<SettingBean<BeanType> > future) {
		execute("settingWrite", settingBean, future);
	}

	@Override
	public void settingRead(SettingKey settingKey, AsyncResult<SettingBean<BeanType>> future) {
		execute("settingRead", settingKey, future);
	}

	@Override
	public void settingRemove(SettingKey settingKey, AsyncResult<SettingBean<BeanType>> future) {
		execute("settingRemove", settingKey, future);
	}
	
	/**
	 * A failure while converting the result is reported through future.onFailure instead of being
	 * thrown back to the executer.
	 */
	private DirectControllableFuture<SettingPersisted> createCallBack(final AsyncResult<SettingBean<BeanType>> future){
		return new DirectControllableFuture<SettingPersisted>() {
			@Override
			public void onSuccess(SettingPersisted result) {
				try {
					future.onSuccess(SettingBeanFacadeAsync.this.createFrom(result));
				} catch (BeanSerializationException e) {
					future.onFailure(e);
				}
			}
			
			@Override
			public void onFailure(Throwable caught) {
				future.onFailure(caught);
			}
		};
	}
	
	private void execute(String methodName, final Object methodArg, AsyncResult<SettingBean<BeanType>> future){
		final DirectControllableFuture<SettingPersisted> cb = createCallBack(future);
		try {
			Object[] methodArgs;
			// A bean is serialized and expanded to a Setting plus its scope, matching
			// settingWrite's two arguments. A SettingKey is passed on its own.
			if(methodArg instanceof SettingBean){
				final SettingBean<?> settingBean = (SettingBean<?>)methodArg;
				Setting setting = createFrom(settingBean);
				methodArgs = new Object[]{setting,settingBean.getSettingScope()};
			}else{
				methodArgs = new Object[]{methodArg};
			}
			Method method;
				// Matched by name only, so the first public SettingsApi method with that name is
				// used.
				Method[] declaredMethods = SettingsApi.class.getMethods();
				
				Method matchedMethod = null;
				for (Method method2 : declaredMethods) {
					if(method2.getName().equals(methodName)){
						matchedMethod = method2;
						break;
					}
					
				}
				if(matchedMethod != null){
					method = matchedMethod;
				}else{
					throw new IllegalArgumentException("Method with name " + methodName + " was not found on " + SettingsApi.class.getName());
				}
				createExecuter().metaExecuterInvokeAsync(cb, method, methodArgs);
		} catch (Exception e) {
			cb.onFailure(e);
		}
	}
	
	private MetaExecuter<SettingPersisted> createExecuter() {
		// An API that is its own MetaExecuter receives the call directly; otherwise LocalAsync
		// invokes the method on a new thread.
		if (settingsApi instanceof MetaExecuter) {
			return (MetaExecuter<SettingPersisted>) settingsApi;
		} else {
			return new LocalAsync(settingsApi);
		}
	}
	
}
