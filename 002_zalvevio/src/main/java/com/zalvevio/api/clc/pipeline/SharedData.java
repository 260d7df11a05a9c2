package com.zalvevio.api.clc.pipeline;

import java.io.Serializable;

/**
 * 
 * In some pipelines, it is necessary to compute data that 
 * should be shared between tasks, and is too big to 
 * include as a part of each task object. The classes extending
 * SharedData are expected to be handled as read-only objects
 * between the different nodes in a execution engine.
 * 
 * This class is a very simple way to handle such data, by 
 * providing a set of methods that are wrapped as one 
 * serializable object. Data is shared between nodes by value.
 */
public abstract class SharedData<PARAMETERS> implements Serializable {
    
	/**
	 * Fixed so instances serialized on one node deserialize on another; change it only when the
	 * serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 160301737285769894L;

	/**
	 * Fills this object from the group's parameters before tasks read it.
	 */
	public abstract  void calculate(PARAMETERS parameters);

}
