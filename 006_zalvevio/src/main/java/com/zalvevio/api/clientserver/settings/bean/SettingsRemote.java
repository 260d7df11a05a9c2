/*
 * Gives server-side access to settings by asking a ServerDirectCommandFactory for a
 * SettingsApiDirect instance bound to the server facade.
 */
package com.zalvevio.api.clientserver.settings.bean;

import com.zalvevio.api.clc.commands.direct.model.setting.SettingsApiDirect;
import com.zalvevio.api.server.command.direct.ServerDirectCommandFactory;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.settings.SettingsApi;

public class SettingsRemote<T> extends Settings<T> {

	private CLCServerFacade serverFacade;

	public SettingsRemote(Class<T> beanType, CLCServerFacade serverFacade) {
		super(beanType);
		this.serverFacade = serverFacade;
	}

	@Override
	protected SettingsApi createApi() {
		// The factory is given the bean type's class loader rather than the thread's context class
		// loader.
		ServerDirectCommandFactory fac = new ServerDirectCommandFactory(beanType.getClassLoader(), serverFacade);
		SettingsApiDirect serverApi = (SettingsApiDirect) fac.createDirectServerCommand(SettingsApiDirect.class);
		return serverApi;
	}
}
