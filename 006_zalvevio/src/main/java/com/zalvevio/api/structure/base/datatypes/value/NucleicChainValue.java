/*
 * Serializable nucleic chain: untyped nucleotides, a string identifier and a visualization ID.
 */
package com.zalvevio.api.structure.base.datatypes.value;

public class NucleicChainValue extends AbstractProjectItemValue {
	private static final long serialVersionUID = 1L;

	public Object nucleotides;
	public String identifier;

	public int visualizationID;
}
