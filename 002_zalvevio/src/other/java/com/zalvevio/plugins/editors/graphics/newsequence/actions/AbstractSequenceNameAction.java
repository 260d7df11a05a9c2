/*
 * Base for actions offered from a sequence name editor. setContext keeps only the sequence and
 * ignores the name editor, and cleanup drops the sequence again, so subclasses can use the field
 * only between those two calls.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.NameEditor;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.icon.ClcIcon;

public abstract class AbstractSequenceNameAction extends DefaultClcAction implements NameEditorAction {
    protected Sequence sequence;
    /**
     * Starts true, so the action shows in menus until setInMenu(false) is called.
     */
    private boolean inMenu = true;


    @Override
    public void setContext(NameEditor nameEditor, Sequence sequence) {
        this.sequence = sequence;
    }

    @Override
    public void cleanup() {
        sequence = null;
    }

    public void setInMenu(boolean inMenu) {
        this.inMenu = inMenu;
    }

    @Override
    public boolean isInMenu() {
        return inMenu;
    }

    @Override
    public ClcIcon createIcon() {
        return null;
    }


    private static final long serialVersionUID = 5002535735249219154L;
}
