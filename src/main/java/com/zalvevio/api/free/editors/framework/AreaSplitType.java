package com.zalvevio.api.free.editors.framework;

/**
 * Where a new editor area goes when an area is split, or TABAREA when an editor is dropped on the
 * tabs and no split is made.
 */
public enum AreaSplitType {
	TOPSPLIT,
	BOTTOMSPLIT,
	LEFTSPLIT,
	RIGHTSPLIT,
	TABAREA
}
