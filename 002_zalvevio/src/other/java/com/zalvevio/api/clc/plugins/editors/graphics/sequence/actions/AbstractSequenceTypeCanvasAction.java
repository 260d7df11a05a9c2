/*
 * Base for canvas actions on a sequence-type editor: setContext stores the editor for subclasses,
 * cleanup drops it, and setVisible sets the flag that isInMenu reports.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.gui.icon.ClcIcon;

public abstract class AbstractSequenceTypeCanvasAction extends DefaultClcAction implements SequenceTypeCanvasAction {

	private static final long serialVersionUID = 1723861579394064450L;
	protected SequenceTypeEditor editor;
	private boolean isInMenu = true;

	@Override
	public void setContext(SequenceTypeEditor editor) {
		this.editor = editor;
	}

	@Override
	public void cleanup() {
		this.editor = null;
	}

	@Override
	public ClcIcon createIcon() {
		// No icon by default; a subclass overrides this to supply one.
		return null;
	}

	public void setVisible(boolean visible){
		this.isInMenu = visible;
	}

	@Override
	public boolean isInMenu(){
		return isInMenu;
	}

}
