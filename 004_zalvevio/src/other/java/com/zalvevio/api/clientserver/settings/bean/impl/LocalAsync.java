/*
 * Runs one SettingsApi method by reflection on a new thread and reports the outcome through a
 * DirectControllableFuture. The requested Method is looked up among the public methods of the
 * wrapped object's class. A match starts a thread that invokes it and passes its result or
 * exception to the callback.
 */
package com.zalvevio.api.clientserver.settings.bean.impl;

import com.zalvevio.api.server.command.direct.DirectControllableFuture;
import com.zalvevio.api.server.command.direct.MetaExecuter;
import com.zalvevio.client.thin.model.settings.SettingPersisted;
import com.zalvevio.client.thin.model.settings.SettingsApi;

import java.lang.reflect.Method;

/**
 * Local helping class that via reflection executes any {@link Method} of {@link SettingsApi} in a new {@link Thread}.
 */
public class LocalAsync implements MetaExecuter<SettingPersisted> {

	private SettingsApi methods;
	private Method matchedMethod;

	public LocalAsync(final SettingsApi methods) {
		this.methods = methods;
	}

	@Override
	public void metaExecuterInvokeAsync(final DirectControllableFuture<SettingPersisted> callBack,
			final Method method, final Object... arguments) {
		final Method[] methods = this.methods.getClass().getMethods();
		matchedMethod = null;
		for(Method method1 : methods) {
			if(method1.equals(method)) {
				matchedMethod = method1;
				break;
			}
		}
		// With no match, failure is reported at once on the caller's thread and no thread is
		// started.
		if(matchedMethod == null) {
			callBack.onFailure(new IllegalArgumentException("Method with name " + method.getName() + " was not found on " + this.methods.getClass().getName()));
			return;
		}
		final Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					final Object result = LocalAsync.this.matchedMethod.invoke(LocalAsync.this.methods, arguments);
					callBack.onSuccess((SettingPersisted) result);
				} catch (Exception e) {
					callBack.onFailure(e);
				}

			}
		};
		thread.start();
	}
}
