/*
 * Holds, in final fields, an element that ends a control block together with the iterate element
 * that begins it upstream. The caption and text form come from the ending element's name, and the
 * nested subclass differs only by its type.
 */
package com.zalvevio.progene.base.workflow.control.distribute;

import com.zalvevio.api.base.workflow.WorkflowElement;

public class CollectDefinition {

	private final WorkflowElement collectElement;
	private final UpstreamBeginIterate upstreamBeginIterate;

	public CollectDefinition(WorkflowElement distributeElement, UpstreamBeginIterate upstreamBeginIterate) {
		super();
		// The parameter named distributeElement is stored as the collect element, so the caption
		// reads that element's name.
		this.collectElement = distributeElement;
		this.upstreamBeginIterate = upstreamBeginIterate;
	}

	public String getCaption() {
		return collectElement.getName();
	}

	public WorkflowElement getCollectElement() {
		return collectElement;
	}

	public UpstreamBeginIterate getUpstreamBeginIterate() {
		return upstreamBeginIterate;
	}

	@Override
	public String toString() {
		return getCaption() + " with upstream " + upstreamBeginIterate;
	}

	/**
	 * Adds no state or behaviour, so callers can tell definitions apart only with an instanceof
	 * check on this type.
	 */
	public static class DownstreamSerialIterateCollectDefinition extends CollectDefinition {

		public DownstreamSerialIterateCollectDefinition(WorkflowElement distributeElement, UpstreamBeginIterate upstreamBeginIterate) {
			super(distributeElement, upstreamBeginIterate);
		}
	}

}
