/*
 * Molecule value that adds one untyped chains field.
 */
package com.zalvevio.api.structure.base.datatypes.value;

public class NucleicAcidValue extends MoleculeValue {
	private static final long serialVersionUID = 1L;
	public Object chains;
}
