/*
 * Mirrors a Boolean property change onto a ProcessRow's selected flag; the process toolbox tab
 * registers it for the open state of a sub-process section.
 */
package com.zalvevio.framework.workspace;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ProcessPropertyListener implements PropertyChangeListener {

	final ProcessRow processComponent;
	final ProcessToolboxTab tab;
	
	ProcessPropertyListener(final ProcessToolboxTab tab, final ProcessRow processComponent) {
		this.tab = tab;
		this.processComponent = processComponent;
	}

	/**
	 * A null or non-Boolean new value throws here.
	 */
	public void propertyChange(PropertyChangeEvent pce) {

		// when the user toggles, manually set
		// the selected state
		processComponent.setSelected(((Boolean) pce.getNewValue()).booleanValue());
	}
}
