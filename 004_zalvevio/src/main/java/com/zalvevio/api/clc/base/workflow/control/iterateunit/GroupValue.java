/*
 * Pairs a column name with a string value, as the value part of an iterate unit grouping
 * definition.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

public interface GroupValue
{

	public String getColumnName();

	public String getValue();

}
