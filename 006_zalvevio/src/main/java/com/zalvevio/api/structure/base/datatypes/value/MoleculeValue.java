/*
 * Serializable molecule state: name, atoms, bonds, rings and molecule data as untyped fields, plus
 * a visualization ID.
 */
package com.zalvevio.api.structure.base.datatypes.value;

public class MoleculeValue extends AbstractProjectItemValue {
	private static final long serialVersionUID = 1;

	public Object name;

	public Object atoms;
	public Object bonds;
	public Object rings;
	public Object moleculeData;
	public int visualizationID;
}
