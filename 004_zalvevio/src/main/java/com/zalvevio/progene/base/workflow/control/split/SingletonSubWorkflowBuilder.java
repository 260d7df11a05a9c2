/*
 * Specialises the sub workflow builder for a sub workflow whose only channel wraps one element
 * factory, and recognises that factory by equality.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowKey;

import java.util.Collections;

/**
 * Class to take care of sub workflows that consist of a single element.
 *
 */
class SingletonSubWorkflowBuilder extends SubWorkflowBuilder {

	private final Node2 elementFactory;

	public SingletonSubWorkflowBuilder(SubWorkflowKey key, SplitContext splitContext,
			RankProvider rankProvider, ExecutionNumberSource injectionPoint,
			SplitOptions splitOptions, Node2 elementFactory) {
		super(key, splitContext, rankProvider, injectionPoint, splitOptions);
		this.elementFactory = elementFactory;
		// The channel set is fixed here to the single node for the given factory.
		setChannels(Collections.singleton(new ElementNode(elementFactory)));
	}

	@Override
	public boolean matchesElement(Node2 elementFactory) {
		// Equality with the stored factory lets SubWorkflowGraphBuilder reuse one singleton
		// builder per factory instead of creating duplicates.
		return this.elementFactory.equals(elementFactory);
	}

}
