/*
 * Offers a menu entry for stopping the current process and keeps it enabled only while that
 * process can be stopped. A listener registered in init receives state changes of the current
 * process and queues updateEnabledState on the Swing event thread, which recomputes the enabled
 * flag. appliesTo returns false for any selection, and the action is placed in the menu, not in
 * the toolbar.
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
 * Action for stopping a process; enabled only while the current process can be stopped.
 *
 */
public class StopProcessAction extends ClcAction {

    static public final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = -1983153570945715607L;
    private final boolean initialEnabled = false;

    public boolean appliesTo(Class<?>[] selClazz) {
        return false;
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        this.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_T));
        this.manager = manager;
        manager.getProcessManager().addProcessListener(new ProcessListenerAdapter() {
            // The parameter is declared final because the anonymous Runnable captures it and runs
            // later.
            public void currentProcessStateChanged(final ClcProcess clcProcess) {
                Runnable runner = new Runnable() {
                    public void run() {
                        updateEnabledState(clcProcess);
                    }
                };
                // Deferring to the event dispatch thread keeps the change to the enabled flag on
                // the thread Swing expects for component state.
                SwingUtilities.invokeLater(runner);
            }
        });
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/stop_play");
    }

    /**
     * Stopping depends only on being unfinished and stoppable, not on suspension. A paused but
     * stoppable job therefore still enables Stop, while a finished process or no current process
     * disables it.
     */
    private void updateEnabledState(ClcProcess process) {
        if (process != null) {
            this.setEnabled(!process.isDone() && process.isStoppable());
        } else {
            this.setEnabled(false);
        }
    }

    public String getName() {
        return "Stop Process";
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "stopprocess_action";
    }

    @Override
    public int getPreferredMenuLocation() {
        // This is the lowest of the 10 to 40 locations used by the process actions in this
        // package.
        return 10;
    }

    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    @Override
    protected void execute(ActionEvent actionEvent) {
    }

    public JComponent getToolbarComponent() {
        return null;
    }
}
