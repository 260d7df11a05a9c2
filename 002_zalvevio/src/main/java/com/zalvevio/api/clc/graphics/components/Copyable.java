package com.zalvevio.api.clc.graphics.components;

import javax.swing.AbstractAction;

/**
 * Interface for graphics components that supply a copy action
 */

public interface Copyable {
	
	/**
	 * Get a copy action for the component
	 * @return an action for copying the component
	 */
	public AbstractAction getCopyAction();

}
