package com.zalvevio.api.clc.editors.graphics.sequence.sidepanel;

/**
 * Settings for how to display names in the sequence graphics view.
 */
public enum NameMode {
	/**
	 * Constant names and display labels differ, e.g. RADIAL_IMPROVED shows as "Radial labels".
	 */
	NONE("No labels"), FLAG("Flag"), RADIAL("Radial"), RADIAL_IMPROVED("Radial labels"), STACKED("Stacked"), STACKED_SEQUENCE_ORDER("Stacked in order");

	public final String name;

	NameMode(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
