/*
 * Base for restriction-site menu actions: the caller stores the editor, the side-panel model and
 * the clicked site through setContext before the action runs, and subclasses read those fields in
 * execute.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProviderModel;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.gui.icon.ClcIcon;

public abstract class AbstractSequenceCutterAction extends DefaultClcAction {

	private static final long serialVersionUID = -7327314710050572837L;

	/**
	 * Set only by setContext and null until it is called, so execute in subclasses depends on that
	 * call coming first.
	 */
	protected SequenceTypeEditor editor;
	protected RestrictionSiteInfoProviderModel infoProviderModel;
	protected RestrictionSite site;

	public void setContext(SequenceTypeEditor editor,
			RestrictionSiteInfoProviderModel infoProviderModel, RestrictionSite site) {
		this.editor = editor;
		this.infoProviderModel = infoProviderModel;
		this.site = site;
	}

        @Override
	public ClcIcon createIcon() {
		return null;
	}
}
