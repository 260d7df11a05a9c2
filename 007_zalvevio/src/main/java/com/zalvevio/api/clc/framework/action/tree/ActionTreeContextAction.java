package com.zalvevio.api.clc.framework.action.tree;

/**
 * Lets a caller give an action the class key and source it works on.
 */
public interface ActionTreeContextAction {

	/**
	 * Sets the <b>classkey</b> and <b>source</b> the action works on.
	 * 
	 * @param classkey
	 * @param source
	 */
	void setContext(String classkey, Object source);

}
