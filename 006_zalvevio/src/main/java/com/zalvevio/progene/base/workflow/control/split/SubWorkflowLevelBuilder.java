package com.zalvevio.progene.base.workflow.control.split;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Container for one level of {@link SubWorkflowBuilder}s, together with the
 * builders for the child levels and a reference to the builder of the parent level.
 */
class SubWorkflowLevelBuilder {
	
	/**
	 * Each level keeps a link to its parent and to its child levels, so the levels form a tree.
	 */
	private final SubWorkflowLevelBuilder builderForParent;
	private final Collection<SubWorkflowBuilder> subWorkflowBuilders = new ArrayList<>();
	private final Collection<SubWorkflowLevelBuilder> buildersForChildren = new ArrayList<>();
	
	public SubWorkflowLevelBuilder(SubWorkflowLevelBuilder builderForParent) {
		this.builderForParent = builderForParent;
	}
	
	public SubWorkflowLevelBuilder getBuilderForParent() {
		return builderForParent;
	}
	
	public void addSubWorkflowBuilder(SubWorkflowBuilder subWorkflowBuilder) {
		subWorkflowBuilders.add(subWorkflowBuilder);
	}
	
	/**
	 * Returns the live list, so callers' changes alter this level. Discarding while iterating it
	 * throws ConcurrentModificationException.
	 */
	public Collection<SubWorkflowBuilder> getSubWorkflowBuilders() {
		return subWorkflowBuilders;
	}
	
	/**
	 * Removes only the first entry equal to the argument. A builder that is not present is
	 * ignored.
	 */
	public void discardSubWorkflowBuilder(SubWorkflowBuilder subWorkflowBuilder) {
		subWorkflowBuilders.remove(subWorkflowBuilder);
	}
	
	public void addChildLevelBuilder(SubWorkflowLevelBuilder childLevelBuilder) {
		buildersForChildren.add(childLevelBuilder);
	}
	
	/**
	 * Also the live list, kept in insertion order.
	 */
	public Collection<SubWorkflowLevelBuilder> getBuildersForChildren() {
		return buildersForChildren;
	}
	
}
