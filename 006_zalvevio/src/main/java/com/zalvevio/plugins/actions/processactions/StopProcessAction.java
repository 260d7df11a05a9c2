/*
 * Adds a menu item, "Stop Process", kept in step with the process manager's current process. On
 * each current-process state change the listener queues an update on the Swing event thread. That
 * update enables the item only when a process exists, is not done and is stoppable. appliesTo
 * returns false for every selection, and the item's menu location is 10.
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

public class StopProcessAction extends ClcAction {
    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = -1983153570945715607L;
    private final boolean enabled = false;

    public boolean appliesTo(Class<?>[] typesOfSelection) {
        return false;
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        this.putValue("MnemonicKey", KeyEvent.VK_T);
        this.manager = manager;
        manager.getProcessManager().addProcessListener(new ProcessListenerAdapter(){

            @Override
            public void currentProcessStateChanged(final ClcProcess process) {
                // setEnabled is deferred to the event dispatch thread. The final process reference
                // is what the queued Runnable later inspects.
                SwingUtilities.invokeLater(new Runnable(){

                    @Override
                    public void run() {
                        StopProcessAction.this.updateAction(process);
                    }
                });
            }
        });
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/stop_play");
    }

    /**
     * The flags are read when the queued Runnable runs, so they show the process's state at that
     * time.
     */
    private void updateAction(ClcProcess process) {
        if (process != null) {
            // Suspension is not checked. A paused but stoppable process enables the item, while a
            // done process disables it even if isStoppable is true.
            this.setEnabled(!process.isDone() && process.isStoppable());
        } else {
            // A null current process always disables the item.
            this.setEnabled(false);
        }
    }

    public String getName() {
        return "Stop Process";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "stopprocess_action";
    }

    public int getPreferredMenuLocation() {
        return 10;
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
