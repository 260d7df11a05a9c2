/*
 * Contact Support menu action that opens a wizard dialog for writing to support. init registers it
 * in the online help group with R as mnemonic and also stores the manager in the inherited field.
 * execute builds a wizard model through BugSubmitter for the BugSubmission address and wraps it in
 * a dialog owned by the current main frame. It then queues a relabelling of the finish button to
 * Send and shows the dialog. Any Throwable raised along the way is logged, and the method returns
 * normally.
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

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class BugReportAction extends ClcAction {

    /**
     * Logger in the Core category, named after this class's simple name; only the catch in execute
     * uses it.
     */
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, BugReportAction.class.getSimpleName());
    private static final long serialVersionUID = -2940013319481789085L;
    public static final String PLUGIN_GROUP = "free";

    public boolean appliesTo(Class[] classes) {
        return true;
    }

    public String getName() {
        return "Contact Support";
    }


    public String getToolTip() {
        return "Write to support for questions, errors or comments";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "bugreport_action";
    }

    public JComponent getToolbarComponent() {
        return null;
    }

    public void init(WorkbenchManager manager) {
        super.init(manager);
        // Also assigns the inherited field, so code reading manager directly sees this instance.
        this.manager = manager;
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);
        StaticActionGroupDefinitions.HELP_ONLINE_GROUP.addAction(this);
    }

    public void reportError(Exception e) {
    }

    /**
     * True marks that running this action opens a dialog.
     */
    public boolean invokesDialog() {
        return true;
    }

    protected void execute(ActionEvent anActionEvent) {
        try {
            // Only the destination address is given; the other three arguments are null.
            ClcWizardModel model = BugSubmitter.createWizardModel(BugSubmission.CLC_URL, null, null, null);
            final ClcWizardDialog dialog = new ClcWizardDialog(getManager().getCurrentMainFrame(), model);
            // invokeLater defers the relabel to the event dispatch thread. It is queued before
            // setVisible, so it is already pending when the dialog is shown.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dialog.getFinishButton().setText("Send");
                }
            });
            dialog.setVisible(true);
        } catch (Throwable t) {
            logger.error("Error while submitting error", t);
        }
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/contactsupport");
    }


    public int getPreferredMenuLocation() {
        return 100;
    }

    public boolean isInToolBar() {
        return false;
    }

    public boolean isInMenu() {
        return true;
    }


}
