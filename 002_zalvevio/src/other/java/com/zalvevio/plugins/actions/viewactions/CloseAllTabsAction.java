/*
 * Provides a menu action that closes every tab of the current workspace at once. init binds the
 * shortcut, registers the action in the file-close group and enables it, and no code here disables
 * it again. execute first unzooms the workspace view, then asks the workspace to save its dirty
 * objects, and only on a true result clears each editor area.
 */
package com.zalvevio.plugins.actions.viewactions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Close the entire view.
 */
public class CloseAllTabsAction extends ClcAction {

    private static final long serialVersionUID = -4015897344770048267L;
    private WorkbenchManager workbenchManager;

    public static final String PLUGIN_GROUP = "free";

    @Override
    public boolean appliesTo(Class<?>[] classes) {
        // Ignores the given classes and reports the enabled flag, which init sets to true.
        return isEnabled();
    }

    @Override
    public void init(WorkbenchManager workbenchManager) {
        super.init(workbenchManager);
        // The accelerator is W with the platform menu-shortcut mask plus Shift, e.g. Ctrl+Shift+W
        // where the menu key is Ctrl; adding the masks works because they are separate bits.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + InputEvent.SHIFT_MASK));
        this.workbenchManager = workbenchManager;
        StaticActionGroupDefinitions.FILE_CLOSE_GROUP.addAction(this);
        setEnabled(true);
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/close_all");
    }

    @Override
    public String getName() {
        return "Close All Tabs";
    }

    @Override
    public double getVersion() {
        return 1;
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

    @Override
    public boolean isInMenu() {
        return true;
    }

    public JComponent getToolbarComponent() {
        return null;
    }

    // Code to execute a menu option.
    protected void execute(ActionEvent event) {
        // Unzoom runs before the save check, so the view ends up unzoomed even when saving returns
        // false and nothing is closed.
        workbenchManager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView().unZoom();
        // A false result from saving ends the action here, leaving every editor area untouched.
        if (!workbenchManager.getWorkspaceManager().getCurrentWorkspace().saveAllDirtyObjects(false, true, false, true, null)) {
            return;
        }
        // The raw double cast treats the workspace's untyped area collection as
        // Collection<EditorArea> without a checked conversion; each area is then cleared as a
        // whole.
        for (EditorArea area : (Collection<EditorArea>) (Collection) workbenchManager.getWorkspaceManager().getCurrentWorkspace().getEditorAreas()) {
            area.clearWholeArea();
        }
    }
}
