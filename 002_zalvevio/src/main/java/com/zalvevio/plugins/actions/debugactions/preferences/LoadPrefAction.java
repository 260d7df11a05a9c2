/*
 * Menu-only debug action that pushes a stored set of side panel states back into the current
 * editor's side panel. It reads the public static snapshot kept by SavePrefAction, so it restores
 * something only after that action has run in the same process. Both actions register in the debug
 * preferences group during init.
 */
package com.zalvevio.plugins.actions.debugactions.preferences;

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

public class LoadPrefAction extends ClcAction implements UserSettingsStateable {

    private static final long serialVersionUID = -6182700986568837518L;

    public static final String PLUGIN_GROUP = "free";

    /**
     * Kept from init so execute can reach the editor manager, so init must run before execute.
     */
    private WorkbenchManager workbenchManager;

    /**
     * Returns true for any selection, so availability never depends on what is selected.
     */
    public boolean appliesTo(Class<?>[] object) {
        return true;
    }

    /**
     * No per-user state is kept, and setUserState ignores what it is given.
     */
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
        return "Load pref";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "prefload";
    }

    /**
     * Does nothing when no editor is current or that editor has no side panel.
     */
    protected void execute(ActionEvent event) {
        Editor editor = workbenchManager.getEditorManager().getCurrentEditor();
        if (editor != null) {
            SidePanel panel = editor.getSidePanel();
            if (panel != null) {
                // Passes the static reference as it stands: whatever the last Save pref stored, or
                // null if none has run yet.
                panel.getSidePanelGroup().setSidePanelStates(SavePrefAction.savedSidePanelStates);
            }
        }
    }

    /**
     * Uses the same menu position, 30, as Save pref.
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
