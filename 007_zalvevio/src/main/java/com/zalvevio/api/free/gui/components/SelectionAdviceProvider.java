package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.swing.JComponent;

/**
 * A selection advice provider provides tooltip texts for GUI components.
 */
public interface SelectionAdviceProvider {

	/**
	 * Return the tooltip text to show.
	 */
	public String getTooltipText();

	/**
	 * Providers are not clickable by default.
	 */
	public default boolean isClickable() {
		return false;
	}

	/**
	 * Does nothing unless a provider overrides it.
	 */
	public default void click(ClickInput clickInput) {
		
	}
	
	public interface ClickInput {
		public JComponent getOwnerComponent();
		
		public WorkbenchManager getManager();
	}

}
