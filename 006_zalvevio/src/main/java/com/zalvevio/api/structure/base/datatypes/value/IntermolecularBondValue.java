/*
 * Serializable link between two molecules: untyped references to each molecule and to the bond
 * between them, plus a visualization ID.
 */
package com.zalvevio.api.structure.base.datatypes.value;

/** Store information about an intermolecular bond. */
public class IntermolecularBondValue extends AbstractProjectItemValue {
	private static final long serialVersionUID = 1L;
	public Object molecule1;

	public Object molecule2;

	public Object bond;

	public int visualizationID;
}
