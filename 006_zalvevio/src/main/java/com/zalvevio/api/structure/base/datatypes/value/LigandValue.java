/*
 * Molecule value extended with one untyped torsion tree field.
 */
package com.zalvevio.api.structure.base.datatypes.value;

public class LigandValue extends MoleculeValue {
	private static final long serialVersionUID = 1;

	public Object torsionTree;
}
