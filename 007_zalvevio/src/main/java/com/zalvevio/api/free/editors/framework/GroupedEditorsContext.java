package com.zalvevio.api.free.editors.framework;

/**
 * This interface provides a means to share data among a set of grouped editors.
 */
public interface GroupedEditorsContext {
	
	/**
	 * storing a value for sharing among opened grouped editors.
	 */
	void putShared(String key, Object value);

	/**
	 * 
	 * @return the shared object that is currently in sharing context
	 */
	Object getShared(String key);
	

	/**
	 * Removes the shared value stored under the given key.
	 */
	void clearShared(String key);

}
