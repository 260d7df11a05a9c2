package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

import java.util.List;

/** used for MoleculeDataHeader
 * This class is used for the DataHeader data type.
 */
public class DataHeaderValue extends AbstractValue {
	private static final long serialVersionUID = 1L;
	/**
	 * Header names kept as a typed list, unlike the Object fields of sibling values.
	 */
	public List<String> headers;
}
