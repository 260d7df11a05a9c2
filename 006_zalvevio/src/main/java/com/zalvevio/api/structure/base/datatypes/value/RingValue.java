/*
 * Serializable ring: an untyped atom collection and an aromatic flag.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

public class RingValue extends AbstractValue {
	private static final long serialVersionUID = 1;

	public Object atoms;
	public boolean aromatic;
}
