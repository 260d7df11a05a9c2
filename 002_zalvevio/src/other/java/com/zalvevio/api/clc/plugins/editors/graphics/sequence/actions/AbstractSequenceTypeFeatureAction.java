/*
 * Holds the editor, sequence and clicked feature info passed to setContext so subclass action code
 * can read them, and cleanup nulls all three. Subclass code reading these fields sees null if it
 * runs before setContext or after cleanup. setVisible toggles the flag that isInMenu returns.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.icon.ClcIcon;

/**
 * General base class for feature actions on a sequence type editor.
 * Actions that does something with the feature that a user clicked on
 * should implement/inherit SequenceTypeFeatureAction.
 */
public abstract class AbstractSequenceTypeFeatureAction extends DefaultClcAction implements SequenceTypeFeatureAction {

	private static final long serialVersionUID = -3755458649803901902L;
	protected SequenceTypeEditor editor;
	protected Sequence sequence;
	protected FeatureInfo featureInfo;
	/**
	 * Starts true, so the action is listed in menus until setVisible(false) is called.
	 */
	private boolean isInMenu = true;

	@Override
	public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo featureInfo) {
		this.editor = editor;
		this.sequence = sequence;
		this.featureInfo = featureInfo;
	}

	@Override
	public void cleanup() {
		this.editor = null;
		this.sequence = null;
		this.featureInfo = null;
	}

	public void setVisible(boolean visible){
		this.isInMenu = visible;
	}

	@Override
	public boolean isInMenu(){
		return isInMenu;
	}

	@Override
	public ClcIcon createIcon() {
		// Returns no icon unless a subclass overrides this.
		return null;
	}

}
