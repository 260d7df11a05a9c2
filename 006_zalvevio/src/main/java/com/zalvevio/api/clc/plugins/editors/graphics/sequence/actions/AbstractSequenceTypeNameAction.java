/*
 * Abstract base for actions on a named sequence in a sequence type editor. It holds the editor and
 * sequence from setContext until cleanup nulls them, and setVisible sets the flag that isInMenu
 * returns.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

public abstract class AbstractSequenceTypeNameAction extends DefaultClcAction implements SequenceTypeNameAction {
	
	// General class stuff
	private static final long serialVersionUID = -7665744429071427180L;

	// Properties
	protected SequenceTypeEditor editor;
	protected Sequence sequence;
	private boolean isInMenu = true;


	@Override
	public void setContext(SequenceTypeEditor editor, Sequence sequence){
		this.editor = editor;
		this.sequence = sequence;
	}
	
	@Override
	public void cleanup(){
		this.editor = null;
		this.sequence = null;
	}

	public void setVisible(boolean visible) {
		isInMenu = visible;
	}
	
	@Override
	public boolean isInMenu() {
		return isInMenu;
	}
	
	@Override
	public String getToolTip() {
		// Same rule as the feature action base: a non-empty String short description replaces the
		// name only while the action is disabled. Otherwise the tooltip is getName().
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
	public ClcIcon createIcon(){
		// Unlike the canvas and feature bases, which return null, this returns the shared empty
		// icon instance.
		return EmptyIcon.getInstance();
	}
	
}
