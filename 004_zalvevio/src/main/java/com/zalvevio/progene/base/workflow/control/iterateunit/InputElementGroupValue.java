/*
 * Group value for grouping by a workflow input element's name. Its column is always the fixed
 * label, and its value is the element name. The constructor rejects a null name and runs the
 * per-input assertion before storing the name.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;

/**
 * Group value for grouping by the name of a workflow input element.
 *
 */
public class InputElementGroupValue extends AbstractGroupValue
{
	public final static String INPUT_NAME_COLUMN = "Workflow input name";

	private final String elementName;

	public InputElementGroupValue( String elementName )
	{
		if ( elementName == null )
			throw new IllegalArgumentException( "The input element name cannot be null" );

		// Runs on every construction, before the field is set. If it throws, no instance is
		// created.
		ControlWorkflowAsserts.assertPerInputElementIsByName();

		this.elementName = elementName;
	}

	@Override
	public String getColumnName()
	{
		return INPUT_NAME_COLUMN;
	}

	@Override
	public String getValue()
	{
		return elementName;
	}

}
