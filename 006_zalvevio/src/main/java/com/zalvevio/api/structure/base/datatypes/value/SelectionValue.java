/*
 * Plain holder extending AbstractProjectItemValue that adds a name, molecule and atom lists, an
 * int visualization id and two annotation lists.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import java.util.List;

public class SelectionValue extends AbstractProjectItemValue {

	private static final long serialVersionUID = 1L;

	public String name;
	public List<Object> molecules;
	public List<Object> atoms;
	public int visualizationID;
	/**
	 * Nothing here keeps annotationKeys and annotationValues the same length, so any pairing by
	 * index is left to callers.
	 */
	public List<Object> annotationKeys;
	public List<Object> annotationValues;

}
