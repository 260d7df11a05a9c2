/*
 * Menu-only debug action that records the current editor's side panel states into a static field
 * so LoadPrefAction can apply them again later. The field is public and static, so it is shared by
 * every instance and read directly by the load action, and each run overwrites the previous
 * snapshot. Init registers the action in the debug preferences group and keeps the workbench
 * manager for execute.
 */
package com.zalvevio.plugins.actions.debugactions.preferences;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanel;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.io.Serializable;

import javax.swing.JComponent;

public class SavePrefAction extends ClcAction implements UserSettingsStateable {

    public static final String PLUGIN_GROUP = "free";

    private static final long serialVersionUID = -487559013496064213L;

    private WorkbenchManager workbenchManager;

    /**
     * One slot for the whole class, not one per editor: saving in one editor and loading in
     * another applies the first editor's states. It starts null and only execute sets it.
     */
    public static State savedSidePanelStates;

    public boolean appliesTo(Class<?>[] object) {
        return true;
    }

    public Serializable getUserState() {
        return null;
    }

    public void setUserState(Serializable o) {
    }

    public void init(WorkbenchManager workbenchManager) {
        super.init(workbenchManager);
        this.workbenchManager = workbenchManager;
        StaticActionGroupDefinitions.DEBUG_PREFERENCES_GROUP.addAction(this);
    }

    public ClcIcon createIcon() {
        return EmptyIcon.getInstance();
    }

    public String getName() {
        return "Save pref";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "prefsave";
    }

    /**
     * Skips silently when no editor is current or it has no side panel, leaving any earlier
     * snapshot in place.
     */
    protected void execute(ActionEvent event) {
        Editor editor = workbenchManager.getEditorManager().getCurrentEditor();
        if (editor != null) {
            SidePanel panel = editor.getSidePanel();
            if (panel != null) {
                // Stores the result of createDeepClone() on the group's states rather than the
                // object that getSidePanelStates() returns.
                savedSidePanelStates = panel.getSidePanelGroup().getSidePanelStates().createDeepClone();
            }
        }
    }

    /**
     * Uses menu position 30, the same as Load pref.
     */
    public int getPreferredMenuLocation() {
        return 30;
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

}
