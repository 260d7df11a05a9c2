/*
 * Classifies how a workflow input element is connected. A flag marks the kinds that may carry
 * reference data: parameter links and algorithm inputs that other elements also feed.
 */
package com.zalvevio.api.progene.workflow;

public enum WorkflowInputElementType
{
	CONNECTED_TO_ALGO_INPUT(false),
	CONNECTED_TO_PARAMETER(true),
	CONNECTED_TO_ALGO_INPUT_WITH_MULTIPLE_CONNECTIONS(true),
	NOT_CONNECTED(false),;

	private final boolean potentialReferenceData;

	private WorkflowInputElementType(boolean potentialReferenceData)
	{
		this.potentialReferenceData = potentialReferenceData;
	}

	public boolean isPotentialReferenceData()
	{
		return potentialReferenceData;
	}
}
