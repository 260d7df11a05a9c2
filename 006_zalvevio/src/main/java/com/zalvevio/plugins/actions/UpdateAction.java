/*
 * An action in the help/about group that checks for newer versions of the workbench. execute
 * creates an UpdateChecker and passes it to BusyDialog, which may show a busy message while it
 * runs. It then branches on the checker's outcome: a failure message, the checker's own update
 * dialog, or an up-to-date notice. appliesTo accepts every selection.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.components.ClcInformationDialog;
import com.zalvevio.framework.network.UpdateChecker;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

/**
 * An Action to check for updates. Failures
 * are reported to the user.
 *
 */
public class UpdateAction extends ClcAction {
    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        StaticActionGroupDefinitions.HELP_ABOUT_GROUP.addAction(this);
        putValue(MNEMONIC_KEY, KeyEvent.VK_U);
    }

    protected ClcIcon createIcon() {
        return new DefaultClcIcon("actions/search_updates");
    }
    
    protected void execute(ActionEvent e) throws Exception {
        UpdateChecker updater = new UpdateChecker(getManager());
        // The checker's results are read right after this call, so the check must have finished by
        // the time it returns.
        BusyDialog.showBusyMessageIfNecessary("Checking for updates…",
                getManager().getCurrentMainFrame(), updater);
        // Failure is tested first, so a failed check is never reported as "No Updates Available".
        if (updater.checkFailed()) {
            Exception ex = updater.getFailure();
            ClcInformationDialog d = new ClcInformationDialog(getManager(), "Check Failed");
            // Both information dialogs use the same fixed size of 400 by 200.
            d.setDimensions(400, 200);
            d.showMessage(ex.getMessage());
        } else if (updater.newerVersion()) {
            updater.showUpdateDialog();
        } else {
            ClcInformationDialog d = new ClcInformationDialog(getManager(), "No Updates Available");
            d.setDimensions(400, 200);
            // The result is the product name followed by "(Version x)", where x is the short
            // version string, and then "is up to date."
            String version = ProgramInfo.getProductName() + " (Version "
                    + ProgramInfo.getShortVersionString() + ")";
            d.showMessage(version + " is up to date.");
        }
    }
    
    @Override
    public String getName() {
        return "Check for Updates…";
    }

    @Override
    public String getToolTip() {
        return "Searches for updates to the workbench and installed plugins";
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    @Override
    public int getPreferredMenuLocation() {
        return 300;
    }

    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean appliesTo(Class<?>[] typeList) {
        // Unlike the editor-bound actions, this one applies whatever types are selected.
        return true;
    }

    @Override
    public String getClassKey() {
        return "UpdateAction";
    }

    public double getVersion() {
        return 1.0;
    }

    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 1L;

}
