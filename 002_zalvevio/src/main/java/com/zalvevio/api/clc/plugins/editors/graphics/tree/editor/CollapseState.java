package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor;

/**
 * Enumeration for specifying whether a tree node is collapsed. 
 */
public enum CollapseState {
	/**
	 * The node is not collapsed
	 */
	NOT_COLLAPSED,
	/**
	 * The node is collapsed and all labels are displayed
	 */
	SHOW_LABELS,
	/**
	 * The node is collapsed and labels should not be displayed. 
	 */
	HIDE_LABELS};
