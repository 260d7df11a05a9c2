/*
 * Base for server-side plugins. register stores the application context and then calls init, so
 * getApplicationContext already returns it inside init. The no-argument unregister calls deinit.
 * The session overload calls an optional hook instead.
 */
package com.zalvevio.server.plugin;

import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.server.model.CLCServerApplicationSession;

/**
 * Implementers of plugin support in the server need to extend this class.
 */
public abstract class PluginInitializerServer implements ClcPlugin {

	/**
	 * Null until register is called.
	 */
	private ApplicationContext applicationContext;	

	protected ApplicationContext getApplicationContext(){
		return applicationContext;
	}
	
	public final void register(ApplicationContext context) {
		this.applicationContext = context;
		init(context);
	}

	protected abstract void init(ApplicationContext applicationContext);

	public final void unregister() {
		deinit();
	}

	protected abstract void deinit();

	protected void deinit(CLCServerApplicationSession applicationSession) {

	}

	/**
	 * Calls only the session hook, not the abstract no-argument deinit.
	 */
	public final void unregister(CLCServerApplicationSession serverApplicationSession) {
		deinit(serverApplicationSession);
	}

}
