/*
 * Pairs a multi-select restrictor with a multiplicity value. Both are fixed at construction and
 * returned exactly as they were passed in.
 */
package com.zalvevio.api.progene.workflow;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;

public class WorkflowInputRestrictor 
{
	private final MultiSelectRestrictor restrictor;
	private final DoubleInt multiplicity;

	public WorkflowInputRestrictor(MultiSelectRestrictor restrictor, DoubleInt multiplicity) 
	{
		this.restrictor = restrictor;
		this.multiplicity = multiplicity;
	}

	public MultiSelectRestrictor getRestrictor() 
	{
		return restrictor;
	}

	public DoubleInt getMultiplicity() 
	{
		return multiplicity;
	}
}
