package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Turns a T into the ClcObject injected into a subworkflow. Failures surface as the checked
 * ClcObjectLoaderException.
 */
public interface ClcObjectLoader<T> {

	/**
	 * Loading a ClcObject given an arbitrary input to this. This loader
	 * transforms T objects into objects that shall be injected in the
	 * subworkflows.
	 */
	public ClcObject getClcObject(T fromObject) throws ClcObjectLoaderException;
}
