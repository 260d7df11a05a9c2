/*
 * Abstract base for canvas actions of a sequence type editor: setContext stores the editor for
 * subclasses to use, cleanup drops it again, and setVisible sets the flag that isInMenu reports.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.gui.icon.ClcIcon;

public abstract class AbstractSequenceTypeCanvasAction extends DefaultClcAction implements	SequenceTypeCanvasAction {
	
	// General class stuff
	private static final long serialVersionUID = 1723861579394064450L;
	/**
	 * Null until setContext runs and null again after cleanup, so subclass code must only rely on
	 * it between those two calls.
	 */
	protected SequenceTypeEditor editor;

	// Properties
	private boolean isInMenu = true;
	
	
	// Implements SequenceTypeCanvasAction
	@Override
	public void setContext(SequenceTypeEditor editor){
		this.editor = editor;
	}

	@Override
	public void cleanup(){
		this.editor = null;
	}
	
	@Override
	public ClcIcon createIcon(){
		return null;
	}

	public void setVisible(boolean visible) {
		this.isInMenu = visible;
	}
	
	@Override
	public boolean isInMenu() {		
		return isInMenu;
	}
	
	
}
