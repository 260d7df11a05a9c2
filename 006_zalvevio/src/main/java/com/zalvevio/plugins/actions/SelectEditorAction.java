/*
 * Wraps one editor as a menu action whose name, tooltip and icon come from that editor; running it
 * makes the editor current in the current workspace's current editor area.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.gui.icon.ClcIcon;

import java.awt.event.ActionEvent;

public final class SelectEditorAction extends ClcAction {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction; name, tooltip and icon are read from it on each call.
     */
    private final Editor editor;

    public SelectEditorAction(Editor editor) {
        this.editor = editor;
    }

    @Override
    public String getName() {
        return editor.getTabTitle();
    }

    @Override
    public String getToolTip() {
        return editor.getTabToolTip();
    }

    protected ClcIcon createIcon() {
        return editor.getMenuIcon();
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "SelectEditorAction";
    }

    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    @Override
    public int getPreferredMenuLocation() {
        return 1;
    }

    @Override
    public boolean appliesTo(Class<?>[] typeList) {
        // The type list is ignored; applicability follows the enabled state.
        return isEnabled();
    }

    protected void execute(ActionEvent e) throws Exception {
        // Uses the editor area that is current when the action runs.
        manager.getWorkspaceManager().getCurrentWorkspace()
                .getCurrentEditorArea().setCurrentEditor(editor);
    }

}
