/*
 * Menu item that runs an action on one process. Its enabled state is recomputed from the
 * subclass's canExecute check on every isEnabled call, and a click logs the action through the
 * workbench manager's action manager before handing the process to execute.
 */
package com.zalvevio.framework.workspace.toolbox.processes;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * Subclasses supply canExecute and execute. The item is disabled whenever the process is null.
 */
abstract class ProcessMenuItem extends JMenuItem {
    private static final long serialVersionUID = -1974912404105607754L;
    private final ClcProcess process;

    private final WorkbenchManager manager;

    public ProcessMenuItem(final ClcIcon icon, final String text, final ClcProcess process,
                           final WorkbenchManager manager) {
        super(text, icon);
        this.manager = manager;

        this.process = process;
        // The listener reads the process through the outer instance. The log text uses the
        // constructor's text and the process description, so the process must be non-null when
        // clicked.
        addActionListener(new ActionListener() {

            public void actionPerformed(final ActionEvent e) {
                ProcessMenuItem.this.manager.getActionManager()
                        .logAction("Executing Process Action: " + text + " on process " + process.getDescription());
                execute(ProcessMenuItem.this.process);
            }
        });
        // The icon must be non-null here. The disabled variant is always derived at 16 pixels.
        setDisabledIcon(icon.deriveIconVariant(ClcIconSize.size16, ClcIconType.DISABLED));
        setEnabled(isEnabled());
    }

    protected abstract boolean canExecute(ClcProcess p);

    protected abstract void execute(ClcProcess p);

    @Override
    public boolean isEnabled() {
        // The null check matters because the superclass constructor can call isEnabled before
        // process is assigned.
        return process != null && canExecute(process);
    }

    public WorkbenchManager getWorkbenchManager() {
        return manager;
    }
}
