package com.zalvevio.progene.base.workflow.control.split;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Class for keeping track of sub workflow builders at a particular nesting level.
 *
 */
class NestingLevel {

	/**
	 * Null only for the root level.
	 */
	private final NestingLevel parent;
	private final Collection<SubWorkflowBuilder> builders =
		new ArrayList<SubWorkflowBuilder>();
	private final Collection<NestingLevel> children =
		new ArrayList<NestingLevel>();
	
	public NestingLevel(NestingLevel parent) {
		this.parent = parent;
	}
	
	/**
	 * Get the parent of this level.
	 * 
	 * @return the parent nesting level
	 */
	public NestingLevel getParent() {
		return parent;
	}
	
	/**
	 * Add a sub workflow builder to the collection of
	 * builders for that level.
	 * 
	 * @param builder the builder to add to the level
	 */
	public void addBuilder(SubWorkflowBuilder builder) {
		builders.add(builder);
	}
	
	/**
	 * Get the collection of sub workflow builders
	 * at this level.
	 * 
	 * @return the collection of sub workflow builders
	 */
	public Collection<SubWorkflowBuilder> getBuilders() {
		// Returns the live list. distributeBuilders removes builders through removeBuilder only
		// after it has finished iterating.
		return builders;
	}

	/**
	 * Remove a sub workflow builder from the 
	 * collection at that level.
	 * 
	 * @param builder the builder to remove
	 */
	public void removeBuilder(SubWorkflowBuilder builder) {
		// Removes the first equal entry, and does nothing if the builder is absent.
		builders.remove(builder);
	}
	
	/**
	 * Add a child level to the total collection at this level.
	 * 
	 * @param child the child to add
	 */
	public void addChild(NestingLevel child) {
		children.add(child);
	}
	
	/**
	 * Get the children of this nesting level.
	 * 
	 * @return the collection of child levels
	 */
	public Collection<NestingLevel> getChildren() {
		// Returns the live list. enterLevel appends new children to it.
		return children;
	}
}
