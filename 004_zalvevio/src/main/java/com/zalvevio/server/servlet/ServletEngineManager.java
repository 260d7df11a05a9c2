package com.zalvevio.server.servlet;

	public interface ServletEngineManager {
	    /** 
	     * Key under which the instance of this interface is made available as a servlet context attribute
	     */
	    static final String ATTRIBUTE_KEY=ServletEngineManager.class.getName();
	    /**
	     * Implementations may refuse by throwing; TomcatManager throws IllegalArgumentException.
	     */
	    void reload();
	}
