/*
 * Names the axis an operation applies to; each constant carries a short and a long display label,
 * the lookups map a label back to its constant ignoring case, and toString shows the long label.
 */
package com.zalvevio.api.main.base.data.experiment;

/**
 * This enum specifies which axis an operation applies to.
 */
public enum Axis {
	SAMPLES("Samples", "Sample clustering"), FEATURES("Features", "Feature clustering"), BOTH("Both", "Sample and feature clustering");
	
	public final String shortDisplayName;
	public final String longDisplayName;
	
	private Axis(String shortDisplayName, String longDisplayName) {
		this.shortDisplayName = shortDisplayName;
		this.longDisplayName = longDisplayName;
	}
	
	/**
	 * Returns null when no short label matches, e.g. "rows", so callers must check the result.
	 */
	public static Axis fromShortDisplayName(String displayName) {
		for(Axis a: values()) {
			if(a.shortDisplayName.equalsIgnoreCase(displayName)) {
				return a;
			}
		}
		return null;
	}
	
	public static Axis fromLongDisplayName(String displayName) {
		for(Axis a: values()) {
			if(a.longDisplayName.equalsIgnoreCase(displayName)) {
				return a;
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		return longDisplayName;
	}
}
