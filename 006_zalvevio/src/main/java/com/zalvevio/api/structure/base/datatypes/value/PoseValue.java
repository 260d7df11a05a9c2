package com.zalvevio.api.structure.base.datatypes.value;

/**
 * Note that LigandValue and PoseValue are currently identical.
 */
public class PoseValue extends LigandValue {
	/**
	 * Adds no fields, yet stays a distinct type from LigandValue.
	 */
	private static final long serialVersionUID = 1;
}
