package com.zalvevio.api.clc.plugins.editors.structural;

import com.zalvevio.api.free.actions.framework.DefaultClcAction;

/** The abstract edit action that contains the input as a field.
 * By default the name is edit, subclasses can override.
 *
 */
public abstract class AbstractEditAction extends DefaultClcAction {

	private static final long serialVersionUID = 1L;

	protected final ClcObjectInfoEditorContributionInput input;

	/**
	 * init runs inside the constructor, so the input must be non-null and must already supply its
	 * manager.
	 */
	public AbstractEditAction(ClcObjectInfoEditorContributionInput input) {
		this.input = input;
		init(input.getManager());
	}

	@Override
	public String getName() {
		return "Edit";
	}

	protected String checkPermissions() {
		return this.input.checkPermissions();
	}

}
