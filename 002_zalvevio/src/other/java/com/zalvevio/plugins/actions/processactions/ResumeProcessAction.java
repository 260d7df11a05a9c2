/*
 * Offers a menu entry for resuming a paused process, with its enabled state following the process
 * manager's current process. init registers a listener with the process manager. Each state change
 * of the current process is handed to the Swing event thread, where updateEnabledState decides
 * whether resuming is possible. The action does not depend on the selection, since appliesTo
 * returns false, and it appears only in the menu.
 */
package com.zalvevio.plugins.actions.processactions;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.ProcessListenerAdapter;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Action for resuming a suspended process; enabled only while the current process is suspended.
 *
 */
public class ResumeProcessAction extends ClcAction {

    static public final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 5203438156530474319L;
    private final boolean initialEnabled = false;

    public boolean appliesTo(Class<?>[] selClazz) {
        return false;
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
        this.manager = manager;
        manager.getProcessManager().addProcessListener(new ProcessListenerAdapter() {
            // The process parameter is final so the anonymous Runnable below can still read it
            // after this callback has returned.
            public void currentProcessStateChanged(final ClcProcess process) {
                Runnable runner = new Runnable() {
                    public void run() {
                        updateEnabledState(process);
                    }
                };
                // Swing state such as the enabled flag is meant to be changed on the event
                // dispatch thread, so the update is queued there rather than run on the thread
                // that reported the change.
                SwingUtilities.invokeLater(runner);
            }
        });
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/forward_or_next");
    }

    /**
     * Enabled only for a process that is not done, is suspended and supports suspension. For
     * example, a paused suspendable job enables Resume, while the same job once done, or a null
     * current process, disables it.
     */
    private void updateEnabledState(ClcProcess process) {
        if (process != null) {
            setEnabled(!process.isDone() && process.isSuspended() && process.isSuspendable());
        } else {
            setEnabled(false);
        }
    }

    public String getName() {
        return "Resume Process";
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "resumeprocess_action";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 30;
    }

    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    @Override
    protected void execute(ActionEvent evt) {
    }

    public JComponent getToolbarComponent() {
        return null;
    }
}
