/*
 * Base menu item for per-process actions. It holds the process and workbench manager, logs each
 * click and passes it to the subclass's execute, and derives its enabled state from the subclass's
 * isApplicable check.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

abstract class ProcessActionMenuItem extends JMenuItem {

	private static final long serialVersionUID = -1974912404105607754L;

    private final ClcProcess process;
    private final WorkbenchManager manager;

    public ProcessActionMenuItem(final ClcIcon icon, final String text, final ClcProcess process, final WorkbenchManager manager) {
        super(text, icon);
        this.manager = manager;
        this.process = process;

        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                manager.getActionManager().logAction("Executing Process Action: " + text + " on process " + process.getDescription());
                execute(ProcessActionMenuItem.this.process);
            }
        });

        setDisabledIcon(icon.deriveIconVariant(ClcIconSize.size16, ClcIconType.DISABLED));
        // This runs inside the super constructor, before any subclass constructor body. Subclass
        // isApplicable implementations must therefore not rely on their own fields such as row,
        // which are still null here.
        setEnabled(isEnabled());
    }

    protected abstract boolean isApplicable(ClcProcess process);

    protected abstract void execute(ClcProcess process);

    @Override
    public boolean isEnabled() {
        // The value is recomputed on every call, so the item follows the process's current state
        // whatever setEnabled last stored; a null process keeps it disabled.
        return process != null && isApplicable(process);
    }

    public WorkbenchManager getManager() {
        return manager;
    }
}
