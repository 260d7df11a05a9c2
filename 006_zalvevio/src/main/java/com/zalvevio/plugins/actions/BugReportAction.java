/*
 * Opens a support-contact wizard from the online help group. execute builds a wizard model with
 * BugSubmitter for BugSubmission.CLC_URL, wraps it in a dialog on the current main frame, relabels
 * the finish button and shows the dialog. init sets the R mnemonic and joins HELP_ONLINE_GROUP,
 * and ID doubles as the class key.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.util.bugsubmission.BugSubmitter;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardDialog;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * User action to invoke the "Bug Report" wizard from the help menu.
 * 
 */
public class BugReportAction extends ClcAction {
    private static final long serialVersionUID = -2940013319481789085L;

    public static final String PLUGIN_GROUP = "free";

    /** This action's typesafe ID. */
    public static final String ID = "bugreport_action";

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "BugReportAction");

    @Override
    public boolean appliesTo(Class<?>[] typeList) {
        return true;
    }

    @Override
    public String getName() {
        return "Contact Support";
    }

    @Override
    public String getToolbarDescription() {
        return "Support";
    }

    @Override
    public String getToolTip() {
        return "Write to support for questions, errors or comments";
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    public JComponent getToolbarComponent() {
        return null;
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        // Assigning manager after super.init means that whatever super.init stored in that field
        // is overwritten by the argument.
        this.manager = manager;

        putValue(MNEMONIC_KEY, KeyEvent.VK_R);
        StaticActionGroupDefinitions.HELP_ONLINE_GROUP.addAction(this);
    }

    public void invokeFromException(Exception e) {
    }

    @Override
    public boolean invokesDialog() {
        return true;
    }

    protected void execute(ActionEvent e) {
        try {
            final ClcWizardModel wizardModel = BugSubmitter.createWizardModel(BugSubmission.CLC_URL, null, null,
                    null);
            final ClcWizardDialog dialog = new ClcWizardDialog(getManager().getCurrentMainFrame(), wizardModel);
            // The finish button's text is changed through invokeLater, so it runs as a separate
            // event-thread task after this method has queued it, not inline before setVisible is
            // called.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    dialog.getFinishButton().setText("Send");
                }
            });
            dialog.setVisible(true);
        } catch (final Throwable t) {
            LOGGER.error("Error while submitting error", t);
        }
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("support/support");
    }

    @Override
    public int getPreferredMenuLocation() {
        return 100;
    }

    public boolean isInToolBar() {
        return true;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }
}
