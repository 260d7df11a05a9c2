/*
 * Defines a closed set of five spacing choices with a private constructor. Each choice pairs a
 * display name with the distance between spaces and the offset of the first space. Each constant
 * takes the next index from a shared counter, and VALUES lists the constants in declaration order
 * as an unmodifiable list.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SpacingMode {

	private static int instanceCount = 0;

	public final static SpacingMode NO_SPACING = new SpacingMode("No spacing", 0, 0);

	public final static SpacingMode TEN = new SpacingMode("Every 10 residues", 10, 10);

	public final static SpacingMode THREE = new SpacingMode("Every 3 residues, frame 1", 3, 3);

	public final static SpacingMode THREE_ONE = new SpacingMode("Every 3 residues, frame 2", 3, 1);

	public final static SpacingMode THREE_TWO = new SpacingMode("Every 3 residues, frame 3", 3, 2);

	public final static List<SpacingMode> VALUES;
	static {
		// Static fields initialize in textual order, so instanceCount is already 5 here; it serves
		// only as the initial capacity.
		List<SpacingMode> values = new ArrayList<SpacingMode>(instanceCount);
		values.add(NO_SPACING);
		values.add(TEN);
		values.add(THREE);
		values.add(THREE_ONE);
		values.add(THREE_TWO);
		VALUES = Collections.unmodifiableList(values);
	}

	private final String name;

	private final int spaceDistance;

	private final int firstSpace;

	private final int index;

	private SpacingMode(String name, int spaceDistance, int firstSpace) {
		this.name = name;
		this.spaceDistance = spaceDistance;
		this.firstSpace = firstSpace;
		index = instanceCount++;
	}

	public String toString() {
		return name;
	}

	public int getSpaceDistance() {
		return spaceDistance;
	}

	public int getFirstSpace() {
		return firstSpace;
	}

	/**
	 * Returns the constant's position in creation order, from 0 for NO_SPACING to 4 for THREE_TWO,
	 * which matches its position in VALUES.
	 */
	int intValue() {
		return index;
	}

}
