package com.zalvevio.api.clc.framework.workspace.toolbox;

/** 
 * the RepaintableView merely exposes the repaint method, so classes
 * can expose only this part of the functionality of the ToolboxView
 */
public interface RepaintableView {

	/**
	 * Repaint the view.
	 */
	public void repaint();

}
