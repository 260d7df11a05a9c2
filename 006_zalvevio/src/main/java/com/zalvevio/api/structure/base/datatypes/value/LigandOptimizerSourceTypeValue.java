/*
 * Serializable source record for an atom that holds only its atom name.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

public class LigandOptimizerSourceTypeValue extends AbstractValue {
	private static final long serialVersionUID = 1L;

	public String atomName;
}
