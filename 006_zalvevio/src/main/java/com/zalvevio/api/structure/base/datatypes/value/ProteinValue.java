/*
 * Molecule value that adds untyped chains and secondary structure fields.
 */
package com.zalvevio.api.structure.base.datatypes.value;

public class ProteinValue extends MoleculeValue {
	private static final long serialVersionUID = 1;

	public Object chains;
	public Object secondaryStructure;
}
