/*
 * Large molecule table value that adds an untyped reference to the input project.
 */
package com.zalvevio.api.structure.base.datatypes.value;

public class DockingResultsTableValue extends LargeMoleculeTableValue {
	private static final long serialVersionUID = 1L;

	public Object inputProject;
}
