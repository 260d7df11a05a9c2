package com.zalvevio.api.base.plugin;

import com.zalvevio.api.base.framework.ClcPlugin;

/**
 * This class is for internal use by the PluginManager class  
 *
 *
 */

public final class PluginClassEntry<T extends ClcPlugin>
{
    private Class<T> pluginClass = null;
    /**
     * Name of the class that should replace pluginClass, kept as a string rather than a Class.
     */
    private String overloadingClass = null;

    private PluginSource source;

    /**
     * Stays null when the three-argument constructor is used.
     */
    private String pluginId = null;
    
    /**
     * Null until setRegistrant is called; neither constructor sets it.
     */
    private PluginRegistrant<T> registrant; 
    
    /**
     * Developer use
     * 
     * @param pluginClass
     * @param overloadingClass the class to replace '<pluginClass>'
     * @param source
     */
    public PluginClassEntry(Class<T> pluginClass, String overloadingClass, PluginSource source)
    {
        this.pluginClass = pluginClass;
        this.overloadingClass = overloadingClass;
        this.source = source;
    }

    /**
     * Internal use
     * 
     * @param pluginClass
     * @param overloadingClass
     * @param source
     * @param pluginId
     */
    public PluginClassEntry(Class<T> pluginClass, String overloadingClass, PluginSource source, String pluginId)
    {
        this.pluginClass = pluginClass;
        this.overloadingClass = overloadingClass;
        this.source = source;
        this.pluginId = pluginId;
    }

    /** 
     * Internal use
     * 
     * @return the class of the plugin
     */
    public Class<T> getPluginClass()
    { return pluginClass; }

    /**
     * Internal use
     * 
     * @return
     */
    public String getOverloadingClass()
    { return overloadingClass; }

    /**
     * Internal use
     * 
     * @return
     */
    public String toString()
    { return pluginClass.getName(); }

    /** 
     * Internal use
     *
     */
    public static enum PluginSource
    {
        DEVELOPER_CLASSES,
        PREINSTALED_PLUGIN,
        CLASSPATH_PLUGIN,
        INSTALLED_PLUGIN,
        ;
    }

    /**
     * Internal use
     * 
     * @return
     */
    public PluginSource getSource()
    { return source; }
    
    /**
     * Internal use
     * 
     * @return
     */
    public String getPluginId()
    { return pluginId; }

    
    /**
     * Null unless setRegistrant has been called for this entry.
     */
    public PluginRegistrant<T> getRegistrant() {
		return registrant;
	}

	public void setRegistrant(PluginRegistrant<T> registrant) {
		this.registrant = registrant;
	}
}
