/*
 * Holds one public int row; it defaults to 0, and nothing checks its range.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

public class TableMoleculeReferenceValue extends AbstractValue {

	private static final long serialVersionUID = 1L;
	public int row;

}
