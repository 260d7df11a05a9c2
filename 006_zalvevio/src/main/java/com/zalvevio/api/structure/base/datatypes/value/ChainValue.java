package com.zalvevio.api.structure.base.datatypes.value;

/** Store information about a MolecularChain object*/
public class ChainValue extends AbstractProjectItemValue {
	/**
	 * Set to 2, while most sibling values use 1.
	 */
	private static final long serialVersionUID = 2;

	public Object residues;

	public String identifier;

	public int visualizationID;
}
