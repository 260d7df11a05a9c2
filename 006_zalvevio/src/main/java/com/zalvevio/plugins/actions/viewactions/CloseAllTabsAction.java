/*
 * Menu action in the file-close group that closes every editor in the current workspace, with the
 * menu shortcut plus Shift and W as accelerator. It is enabled once in init and registers no
 * listeners, so nothing here ever disables it. execute leaves zoomed mode, asks the workspace to
 * save dirty objects, and clears each top-level editor area only if saving succeeds.
 */
package com.zalvevio.plugins.actions.viewactions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class CloseAllTabsAction extends ClcAction {


    private static final long serialVersionUID = -4015897344770048267L;
    private WorkbenchManager manager;
    public static final String PLUGIN_GROUP="free";

    @Override
    public boolean appliesTo(Class<?>[] types) {
        return this.isEnabled();
    }


    @Override
    public void init(WorkbenchManager manager) {

        super.init(manager);
        this.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, MENU_SHORTCUT_KEY_MASK + KeyEvent.SHIFT_DOWN_MASK));
        this.manager = manager;


        StaticActionGroupDefinitions.FILE_CLOSE_GROUP.addAction(this);
        this.setEnabled(true);

    }

    public ClcIcon createIcon() {

        return new DefaultClcIcon("actions/close_all");
    }

    public String getName() {
        return "Close All Tabs";
    }

    public double getVersion() {

        return 1.00;
    }

    @Override
    public String getClassKey() {

        return "closeglobalviews_action";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 13;
    }

    public boolean isInToolBar() {
        return false;
    }

    public boolean isInMenu() {
        return true;
    }

    public JComponent getToolbarComponent() {
        return null;
    }

    protected void execute(ActionEvent e) {


        // The unzoom comes before saving, so it takes effect even when saving returns false and
        // nothing is closed.
        manager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView().unZoom();
        boolean saved = manager.getWorkspaceManager().getCurrentWorkspace().saveAllDirtyObjects(false, true, false, true, null);
        // A false result from saveAllDirtyObjects aborts the whole close and leaves every editor
        // open.
        if (!saved) return;

        // Each area the workspace lists is cleared in turn; an empty list closes nothing.
        for (EditorArea editorArea : manager.getWorkspaceManager().getCurrentWorkspace().getEditorAreas()) {
            editorArea.clearWholeArea();

        }


    }

}
