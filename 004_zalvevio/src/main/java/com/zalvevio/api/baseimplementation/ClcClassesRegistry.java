package com.zalvevio.api.baseimplementation;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;

/**
 * Registry functionality primarily used for generation of the code base classes through the base implementation module.
 * 
 */
public interface ClcClassesRegistry {
	/**
	 * 
	 * @return a collection of all generated ClcObject classes.
	 */
	public Collection<Class<? extends ClcObject>> getClcObjectClasses();

}
