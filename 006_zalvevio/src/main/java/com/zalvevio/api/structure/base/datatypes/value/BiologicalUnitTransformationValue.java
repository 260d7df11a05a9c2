/*
 * Serializable state of a biological unit transformation: an author flag, a multimer string and
 * untyped chain and matrix lists.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

public class BiologicalUnitTransformationValue extends AbstractValue {
	private static final long serialVersionUID = 1;

	public boolean isAuthor;
	public String multimer;

	public Object chainList;
	public Object matrixList;
}
