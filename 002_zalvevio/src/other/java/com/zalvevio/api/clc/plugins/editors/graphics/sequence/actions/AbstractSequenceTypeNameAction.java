/*
 * Base for actions on a sequence name in a sequence-type editor: setContext records the editor and
 * sequence for subclasses, and cleanup nulls both so the action no longer holds them. The flag set
 * by setVisible is what isInMenu returns.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.icon.ClcIcon;

/**
 * General base class for actions on a sequence name in a sequence type editor.
 */
public abstract class AbstractSequenceTypeNameAction extends DefaultClcAction implements SequenceTypeNameAction {

	private static final long serialVersionUID = -7665744429071427180L;
	protected SequenceTypeEditor editor;
	protected Sequence sequence;
	/**
	 * Starts true; setVisible(false) hides the action from menus.
	 */
	private boolean isInMenu = true;

	@Override
	public void setContext(SequenceTypeEditor editor, Sequence sequence) {
		this.editor = editor;
		this.sequence = sequence;
	}

	@Override
	public void cleanup() {
		this.editor = null;
		this.sequence = null;
	}

	public void setVisible(boolean visible){
		this.isInMenu = visible;
	}

	@Override
	public boolean isInMenu(){
		return isInMenu;
	}

	@Override
	public ClcIcon createIcon(){
		return null;
	}

}
