/*
 * Group value that pairs a column name with the grouping value from that column. The constructor
 * rejects null for either argument, so getColumnName and getValue never return null.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

public class ColumnGroupValue extends AbstractGroupValue
{
	private final String columnName;
	private final String value;

	public ColumnGroupValue( String columnName, String value )
	{
		if ( columnName == null )
			throw new IllegalArgumentException( "The column cannot be null" );
		if ( value == null )
			throw new IllegalArgumentException( "The value cannot be null" );

		this.columnName = columnName;
		this.value = value;
	}

	@Override
	public String getColumnName()
	{
		return columnName;
	}

	@Override
	public String getValue()
	{
		return value;
	}
}
