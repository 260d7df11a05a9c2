package com.zalvevio.api.clc.workflow.guide;

/**
 * A group can be placed under the main Analysis Assistant or under another
 * group.
 */
public class WorkflowGuideGroup {
	private final String caption;
	private final WorkflowGuideGroup parent;
	private final int order;

	/**
	 * Private, so groups come only from the Builder, which enforces a caption.
	 */
	private WorkflowGuideGroup(String caption, WorkflowGuideGroup parent, int order) {
		this.caption = caption;
		this.parent = parent;
		this.order = order;
	}

	/**
	 * Will be shown to the user.
	 * 
	 * @return Returns the caption to be shown to the user.
	 */
	public String getCaption() {
		return caption;
	}

	/**
	 * The parent to the group. If it returns <code>null</code> the group will be
	 * put in the top-level.
	 * 
	 * @return Returns the parent group or <code>null</code> if it should be put in
	 *         the top-level.
	 */
	public WorkflowGuideGroup getParent() {
		return parent;
	}

	/**
	 * The order of the group.
	 * 
	 * @return The order of the group.
	 */
	public int getOrder() {
		return order;
	}

	/**
	 * Used for creating a group. The caption must be specified before finishing.
	 * 
	 * @return Builder for creating a group
	 */
	public static Builder begin() {
		return new Builder();
	}

	/**
	 * Used for creating a group.
	 *
	 */
	public static class Builder {
		private String caption;
		/**
		 * A parent must be finished before it is passed in, and groups are immutable, so a group
		 * can never become its own ancestor.
		 */
		private WorkflowGuideGroup parent;
		/**
		 * An unset order is WorkflowGuideGroupOrders.DEFAULT, 0, and an unset parent stays null,
		 * which makes a top-level group.
		 */
		private int order = WorkflowGuideGroupOrders.DEFAULT;

		public Builder caption(String caption) {
			this.caption = caption;
			return this;
		}

		public Builder parent(WorkflowGuideGroup parent) {
			this.parent = parent;
			return this;
		}

		public Builder order(int order) {
			this.order = order;
			return this;
		}

		public WorkflowGuideGroup finish() {
			// Only a null caption is rejected; an empty string passes.
			if (caption == null) {
				throw new IllegalStateException("A caption must be set");
			}
			return new WorkflowGuideGroup(caption, parent, order);
		}
	}
}
