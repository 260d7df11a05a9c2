package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import com.zalvevio.api.base.workflow.WorkflowElement;

public interface IterateUnitsSplitInputReceiver
{

	public WorkflowElement getOriginalControlElement();

	public boolean isBackchecking();

	public String getToIterateChannelClassKey();

	/**
	 * @return a description of this receiver for use in exception messages
	 */
	public String toStringForExceptions();

	/**
	 * Receivers are the keys of IterateUnitsSplitInputReceiverMap, so equals and hashCode must
	 * agree.
	 */
	@Override
	public int hashCode();

	@Override
	public boolean equals(Object other);

}
