/*
 * Runs a SettingsApi method asynchronously. It finds the implementation's public method with the
 * same name and parameter types as the given interface method. It then invokes that method on a
 * new thread for each call and reports the result or the exception to the callback.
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
	public void metaExecuterInvokeAsync(final DirectControllableFuture<SettingPersisted> callBack,
			final Method method, final Object... arguments) {
		Method[] declaredMethods = methods.getClass().getMethods();

		// Reset on each call so that a match from a previous call is not reused when the lookup
		// fails.
		matchedMethod = null;
		// match by signature, the implementing class declares its own Method objects
		for (Method declaredMethod : declaredMethods) {
			if (declaredMethod.getName().equals(method.getName())
					&& Arrays.equals(declaredMethod.getParameterTypes(), method.getParameterTypes())) {
				matchedMethod = declaredMethod;
				break;
			}

		}
		if (matchedMethod == null) {
			// A missing method is reported on the caller's thread, and no thread is started.
			callBack.onFailure(new IllegalArgumentException("Method with name " + method.getName() + " was not found on " + methods.getClass().getName()));
		} else {
			Thread executer = new Thread() {

				@Override
				public void run() {
					super.run();
					try {
						Object returnVal = matchedMethod.invoke(methods, arguments);
						callBack.onSuccess((SettingPersisted) returnVal);

					} catch (Exception e) {
						callBack.onFailure(e);
					}
				}

			};
			executer.start();
		}
	}

}
