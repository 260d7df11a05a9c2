/*
 * Holds one public int atomIndex; it defaults to 0, and nothing checks its range.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

public class TableAtomReferenceValue extends AbstractValue {

	private static final long serialVersionUID = 1L;
	public int atomIndex;

}
