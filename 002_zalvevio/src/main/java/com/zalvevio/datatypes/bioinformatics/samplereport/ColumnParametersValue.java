/*
 * Plain serializable holder of a column's title, value class and default value, with public
 * fields.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.data.AbstractValue;

public class ColumnParametersValue extends AbstractValue
{
	private static final long serialVersionUID = 1L;
	public String title;
	public Class<?> type;
	public Object defaultValue;
}
