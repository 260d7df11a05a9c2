/*
 * Contract for a pluggable GUI module: name, headline HTML, widget, data load and clear, type and
 * ordering index.
 */
package com.zalvevio.client.thin.gui.module.model;

import com.google.gwt.user.client.ui.Widget;

public interface Module{
	
	public String getName();

	public String getHtmlHeadline();
	
	public Widget getUi();
	
	public void populate();
	
	public void clear();
	
	public ModuleType getModuleType();
	
	public int getBeforeIndex();
	
}
