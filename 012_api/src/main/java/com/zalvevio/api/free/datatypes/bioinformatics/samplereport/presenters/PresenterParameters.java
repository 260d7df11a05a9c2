package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Values are keyed by a path of strings, so nested settings share one flat map whose keys are
 * lists.
 */
public interface PresenterParameters {
	
	/**
	 * A simple shallow copy of the PresenterParameters object
	 */
	public PresenterParameters createObject();
	
	/**
	 * Puts a new value into a variable. Automatically overwrites old values
	 * @param o can be <code>null</code>
	 * @param path can be arbitrarily deep
	 */
	void put(Serializable o, String... path);
	
	/**
	 * Gets the property map
	 * @return a reference to the properties map
	 */
	Map<List<String>,Serializable> getPropertyMap();
	
	/**
	 * Find out if the content of this object matches the content of another object. 
	 */
	boolean sameContentAs(PresenterParameters other);
	
	/**
	 * Useful for deserialization
	 */
	void setPropertyMap(Map<List<String>, Serializable> propertyMap);
	
}
