/*
 * Issue value that also holds untyped references to a molecule and to its atoms.
 */
package com.zalvevio.api.structure.base.datatypes.value;

public class MoleculeIssueValue extends IssueValue {
	private static final long serialVersionUID = 1L;

	public Object moleculeReference;
	public Object atomReferences;
}
