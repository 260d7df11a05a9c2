/*
 * Serializable bond: two untyped atom references and a bond type stored as a string.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

public class BondValue extends AbstractValue {
	private static final long serialVersionUID = 1L;

	public Object atom1;

	public Object atom2;

	public String bondType;
}
