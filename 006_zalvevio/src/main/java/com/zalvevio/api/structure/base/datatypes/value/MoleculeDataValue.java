package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

import java.util.List;

/** Used for MoleculeData.
 * <p>
 * It contains a reference to the DataHeader object for that data, and a list
 * of data, that is specified with the DataHeader.
 */
public class MoleculeDataValue extends AbstractValue {
	private static final long serialVersionUID = 1L;
	/**
	 * Entries are untyped, so nothing here checks them against the header.
	 */
	public List<Object> data;
	public Object header;
}
