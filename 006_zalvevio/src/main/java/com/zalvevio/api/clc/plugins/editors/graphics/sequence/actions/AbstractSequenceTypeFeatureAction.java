/*
 * Abstract base for actions on a single feature of a sequence in a sequence type editor.
 * setContext stores the editor, the sequence and the feature info for subclasses, cleanup nulls
 * all three, and setVisible sets the flag that isInMenu reports.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.icon.ClcIcon;

public abstract class AbstractSequenceTypeFeatureAction extends DefaultClcAction implements SequenceTypeFeatureAction {
	
	// General class stuff
	private static final long serialVersionUID = -3755458649803901902L;
	
	// Properties
	protected SequenceTypeEditor editor;
	protected Sequence sequence;
	protected FeatureInfo featureInfo;
	private boolean isInMenu = true;


	// SequenceTypeFeatureAction
	@Override
	public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo featureInfo){
		this.editor = editor;
		this.sequence = sequence;
		this.featureInfo = featureInfo;
	}
	
	@Override
	public void cleanup(){
		this.editor = null;
		this.sequence = null;
		this.featureInfo = null;
	}

	public void setVisible(boolean visible) {
		isInMenu = visible;
	}
	
	@Override
	public String getToolTip() {
		// The short description is returned only when it is a non-empty String and the action is
		// disabled, so it can explain why the action cannot run. An enabled action, a missing or
		// non-String value, or empty text all fall back to getName().
		Object o = this.getValue(SHORT_DESCRIPTION);
		if (o instanceof String) {
			String mes = (String)o;
			if (!Null.isEmpty(mes) && !isEnabled()) {
				return mes;
			}
		}
		
		return getName();
	}
	
	@Override
	public boolean isInMenu() {
		
		return isInMenu;
	}
	
	@Override
	public ClcIcon createIcon(){
		return null;
	}
}
