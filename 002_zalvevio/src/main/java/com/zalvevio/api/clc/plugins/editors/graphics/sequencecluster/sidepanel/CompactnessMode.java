package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel;

/**
 * Defines the different way that rows can be presented in an alignment -
 * ranging from not packed at all (show base symbols, not compact at all) to
 * nothing at all (just use the best horizontal pixel density, not showing any
 * base symbols even if it is possible and not compact at all)
 * 
 */
public enum CompactnessMode {
	/*
	 * NOTE: the line height doesn't matter when showing symbols - only when not
	 * showing symbols will a half row height be used. When showing symbols, the
	 * actual row height is computed based on font sizes and show consensus etc.
	 * This all happens in code that knows about the assembly being shown. The
	 * definedHalfRowHeight is considered to be Float.NaN when not defined
	 */

	NOT_COMPACT("Not compact", true, Float.NaN), LOW("Low", true, Float.NaN), MEDIUM("Medium", false, 4), COMPACT("Compact", false, 2), PACKED("Packed", true,
			Float.NaN);

	private final String name;
	private final boolean showSymbols;
	private final float halfRowHeight;

	/**
	 * The third value is a half row height: 4 for MEDIUM, 2 for COMPACT, and NaN for the other
	 * modes.
	 */
	private CompactnessMode(final String name, final boolean showsSymbols, final float rowHeight) {
		this.name = name;
		showSymbols = showsSymbols;
		halfRowHeight = rowHeight;
	}

	public boolean showSymbols() {
		return showSymbols;
	}

	/**
	 * @return the halfRowHeight that is used when not showing symbols
	 */
	public float definedHalfRowHeight() {
		// NaN for NOT_COMPACT, LOW and PACKED. Test it with Float.isNaN, because NaN never equals
		// itself.
		return halfRowHeight;
	}

	@Override
	public String toString() {
		return name;
	}

}
