package com.zalvevio.api.free.framework.preferences;

/**
 * A class that is notified when preferences are set.
 * 
 *
 */

public abstract class PreferenceSubscriber{
	private String pluginID;
	
	/**
	 * Creates a new Preferencesubscriber belonging to the plugin-id
	 * 
	 * @param pluginID the plugin id
	 */
	public PreferenceSubscriber(String pluginID){
		this.pluginID = pluginID;
	}
	
	public final void applyPreference() {
		preferencesApplied();	
	}
	
	/**
	 * Returns the plugin id. 
	 * 
	 * @return the ID of the plugin to which this preferenceSubscriber is subscribed to.
	 */
	public final String getPluginID(){
		return pluginID;
	}

	
	/**
	 * Called from <code>applyPreference</code> when the
	 * preferences have been applied.
	 */
	protected abstract void preferencesApplied();
}
