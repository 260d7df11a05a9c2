/*
 * Base for actions on a sequence name: it holds the sequence between setContext and cleanup, and
 * exposes a flag that decides whether the action shows in a menu.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.NameEditor;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.icon.ClcIcon;

public abstract class AbstractSequenceNameAction extends DefaultClcAction implements SequenceNameAction {

	private static final long serialVersionUID = 5002535735249219154L;

	protected Sequence sequence; 
	/**
	 * Starts true, so an action appears in menus until setVisible(false) is called.
	 */
	private boolean isInMenu = true; 

        @Override
	public void setContext(NameEditor editor, Sequence sequence) {
		this.sequence = sequence; 
	}

        @Override
	public void cleanup() {
		// Drops the reference to the sequence so it is not held after use; execute must not run
		// after this.
		this.sequence = null; 
	}

	public void setVisible(boolean visible) {
		this.isInMenu = visible;
	}

        @Override
	public boolean isInMenu() {
		return isInMenu;
	}

        @Override
	public ClcIcon createIcon() {
		return null;
	}
}
