/*
 * Offers a "Pause Process" menu entry that is enabled only while the current process is running
 * and can be suspended. init subscribes to the process manager, and each reported state change is
 * re-evaluated on the Swing event thread through updateEnabledState. appliesTo returns false, the
 * action sits only in the menu, and its icon is the pause image.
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

public class SuspendProcessAction extends ClcAction {

    static public final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 5977538565577541645L;
    private final boolean initialEnabled = false;

    public boolean appliesTo(Class<?>[] selClazz) {
        return false;
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_U));


        this.manager = manager;
        manager.getProcessManager().addProcessListener(new ProcessListenerAdapter() {
            // Final so the Runnable created below can capture the process that was reported.
            public void currentProcessStateChanged(final ClcProcess clcProcess) {
                Runnable runner = new Runnable() {
                    public void run() {
                        updateEnabledState(clcProcess);
                    }
                };
                // The enabled flag is changed later on the event dispatch thread instead of on the
                // caller's thread.
                SwingUtilities.invokeLater(runner);
            }
        });
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/pause");
    }

    private void updateEnabledState(ClcProcess process) {
        if (process != null) {
            // The negated isSuspended check makes this the counterpart of the resume rule. For a
            // live suspendable process, running means Pause is enabled and Resume disabled, paused
            // means the reverse, and done disables both.
            this.setEnabled(!process.isSuspended() && !process.isDone() && process.isSuspendable());
        } else {
            this.setEnabled(false);
        }
    }

    public String getName() {
        return "Pause Process";
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "suspendprocess_action";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 20;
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
