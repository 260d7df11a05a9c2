/*
 * Provides a menu command that asks the workbench's process manager to remove every process that
 * has finished. init stores the workbench manager and registers the action in the view show/hide
 * group. execute later reads that stored manager, so init must run before the action can be
 * triggered. The action applies regardless of the selected classes, appears in the menu but not in
 * the toolbar, and supplies no custom toolbar component.
 */
package com.zalvevio.plugins.actions.processactions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Action which removes all finished processes from the process manager.
 *
 */
public class ClearTerminatedAction extends ClcAction {

    static public final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 7784982186182338697L;
    /**
     * Set only in init; execute depends on it already being assigned.
     */
    private WorkbenchManager manager;

    public boolean appliesTo(Class<?>[] selClazz) {
        // Returns true for any array of selected classes, so the command is offered whatever is
        // selected.
        return true;
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
        this.manager = manager;
        StaticActionGroupDefinitions.VIEW_SHOW_HIDE_GROUP.addAction(this);
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/blue_delete");
    }

    public String getName() {
        return "Remove Finished Processes";
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "clearterminated_action";
    }

    @Override
    public int getPreferredMenuLocation() {
        // The process actions in this package use 10, 20, 30 and 40; this value places the clear
        // command relative to stop, pause and resume.
        return 40;
    }

    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    @Override
    protected void execute(ActionEvent e) {
        manager.getProcessManager().removeAllFinished();
    }

    public JComponent getToolbarComponent() {
        return null;
    }

}
