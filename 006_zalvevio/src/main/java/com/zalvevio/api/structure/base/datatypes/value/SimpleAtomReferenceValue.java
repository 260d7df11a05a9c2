/*
 * Holds one public, untyped atom field; any object, or null, fits.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

public class SimpleAtomReferenceValue extends AbstractValue {

	private static final long serialVersionUID = 1L;
	public Object atom;

}
