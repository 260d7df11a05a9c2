package com.zalvevio.api.structure.base.datatypes.value;

/**
 * Base for issues. MoleculeIssueValue adds molecule and atom references.
 */
public class IssueValue extends AbstractProjectItemValue {
	private static final long serialVersionUID = 1L;

	public String description;
	public String category;

	public String location;

	/** Index into visualization control for a visualization representing the issue */
	public int visualizationID;
}
