/*
 * Adds a menu action, "Remove Finished Processes", to the utilities custom group; it applies to
 * any selection. Running it asks the workbench's process manager to remove every finished process.
 * The removal is handed to BusyDialog so a busy message titled "Removing Processes" can appear
 * over the main frame if needed.
 */
package com.zalvevio.plugins.actions.processactions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

public class ClearTerminatedAction extends ClcAction {
    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 7784982186182338697L;
    /**
     * This is assigned only in init. Until then it is null, and execute would throw
     * NullPointerException.
     */
    private WorkbenchManager manager;

    /**
     * Returns true even for an empty selection, so the action never depends on what is selected.
     */
    public boolean appliesTo(Class<?>[] typesOfSelection) {
        return true;
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        this.putValue("MnemonicKey", KeyEvent.VK_R);
        this.manager = manager;
        StaticActionGroupDefinitions.UTILITIES_CUSTOM_GROUP.addAction(this);
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/blue_delete");
    }

    public String getName() {
        return "Remove Finished Processes";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "clearterminated_action";
    }

    public int getPreferredMenuLocation() {
        return 60;
    }

    public boolean isInToolBar() {
        return false;
    }

    public boolean isInMenu() {
        return true;
    }

    protected void execute(ActionEvent e) {
        // The bound method reference calls getProcessManager() now, when execute runs, not later
        // when BusyDialog invokes the task. A null process manager therefore fails here, at once.
        BusyDialog.showBusyMessageIfNecessary("Removing Processes", this.manager.getCurrentMainFrame(), this.manager.getProcessManager()::removeAllFinished);
    }

    public JComponent getToolbarComponent() {
        return null;
    }
}
