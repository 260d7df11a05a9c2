/*
 * Serializable chain group whose only state is its name string.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

public class ChainGroupValue extends AbstractValue {
	private static final long serialVersionUID = 1L;
	public String groupName;
}
