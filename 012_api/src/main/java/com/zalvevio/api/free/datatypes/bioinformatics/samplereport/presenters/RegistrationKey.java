package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters;

/**
 * In most cases, these will be filled with classes. However, it is also possible to register
 * a key that is a textual string. This may be the case for keys that have no associated class. 
 *
 */
public interface RegistrationKey {
	/**
	 * A colon-separated list of classes. For instance: "class1" or "class2:class3" 
	 */
	public String getKey();
	
	
}
