/*
 * Table value built on CLCObjectImplValue, with untyped molecules, header and issues fields. It
 * has the same fields as MoleculeTableValue.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.framework.CLCObjectImplValue;

public class LargeMoleculeTableValue extends CLCObjectImplValue {
	private static final long serialVersionUID = 1;

	public Object molecules;
	public Object header;
	public Object issues;
}
