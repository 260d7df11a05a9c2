package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters;

import java.io.Serializable;
import java.util.Set;

/**
 * Registry from parameter to value class. keySet returns strings, not PresenterParameter
 * constants.
 */
public interface PresenterParameterTypes {
	
	/**
	 * Add the class corresponding to a key. 
	 * @param clz if <code>null</code> then this will remove the key
	 */
	void put(PresenterParameter key, Class<? extends Serializable> clz);
	
	/**
	 * Get the class corresponding to a key 
	 * @return <code>null</code> if no class could be found
	 */
	Class<? extends Serializable> get(PresenterParameter key);
	
	/**
	 * Get a collection of all the keys
	 */
	Set<String> keySet();
	
	

	
	
}
