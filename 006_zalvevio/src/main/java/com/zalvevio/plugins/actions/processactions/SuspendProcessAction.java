/*
 * Adds a menu item, "Pause Process", driven by the current process of the process manager. A
 * listener added in init posts each state change to the Swing event thread. There updateAction
 * enables the item only for a process that is live, not yet suspended and suspendable. appliesTo
 * returns false for every selection, and the item's menu location is 20.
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

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class SuspendProcessAction extends ClcAction {
    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 5977538565577541645L;
    private final boolean enabled = false;

    public boolean appliesTo(Class<?>[] typesOfSelection) {
        return false;
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        this.putValue("MnemonicKey", KeyEvent.VK_U);
        this.manager = manager;
        manager.getProcessManager().addProcessListener(new ProcessListenerAdapter(){

            @Override
            public void currentProcessStateChanged(final ClcProcess process) {
                // Queuing the update moves setEnabled onto the event dispatch thread. The final
                // parameter carries the same process into the Runnable.
                SwingUtilities.invokeLater(new Runnable(){

                    @Override
                    public void run() {
                        SuspendProcessAction.this.updateAction(process);
                    }
                });
            }
        });
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/pause");
    }

    private void updateAction(ClcProcess process) {
        if (process != null) {
            // This is the mirror of Resume's check on isSuspended; both also require not done and
            // suspendable. For a live suspendable process, exactly one of Pause and Resume is
            // enabled. Example: running gives Pause enabled, and suspended gives Resume enabled.
            this.setEnabled(!process.isSuspended() && !process.isDone() && process.isSuspendable());
        } else {
            // When no process is current, both this item and its Resume counterpart are disabled.
            this.setEnabled(false);
        }
    }

    public String getName() {
        return "Pause Process";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "suspendprocess_action";
    }

    public int getPreferredMenuLocation() {
        return 20;
    }

    public boolean isInToolBar() {
        return false;
    }

    public boolean isInMenu() {
        return true;
    }

    protected void execute(ActionEvent e) {
    }

    public JComponent getToolbarComponent() {
        return null;
    }
}
