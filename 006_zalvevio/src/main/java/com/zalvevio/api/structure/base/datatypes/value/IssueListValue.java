/*
 * Serializable issue list whose only state is one untyped issues field.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.AbstractValue;

public class IssueListValue extends AbstractValue {
	private static final long serialVersionUID = 1L;

	public Object issues;
}
