package com.zalvevio.plugins.actions.restartaction;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

/**
 * Restart the workbench.
 */
public class RestartMenuAction extends ClcAction
{
    /**
     * Compiler generated serialization ID
     */
    private static final long serialVersionUID = 1L;

    public static final String PLUGIN_GROUP = "free";

    /* (non-Javadoc)
     * @see com.zalvevio.api.free.actions.framework.ClcAction#init(com.zalvevio.api.free.workbench.WorkbenchManager)
     */
    @Override
    public void init(WorkbenchManager manager)
    {
        super.init(manager);
        // Joins the exit group only after the base class has been initialised with the manager.
        StaticActionGroupDefinitions.FILE_EXIT_GROUP.addAction(this);
    }

    /* (non-Javadoc)
     * @see com.zalvevio.api.free.actions.framework.ClcAction#createIcon()
     */
    @Override
    protected ClcIcon createIcon()
    {
        return new DefaultClcIcon("actions/exit_door_2");
    }

    public double getVersion()
    {
        return 1;
    }

    /*
     * This key should be unique to avoid wrong versions of preferences to be loaded for this action.
     */
    public String getClassKey()
    {
        return "restart_action";
    }

    public boolean appliesTo(Class<?>[] typeList)
    {
        // Offered whatever the selection holds, including an empty one.
        return true;
    }

    public String getName()
    {
        return "Restart";
    }

    @Override
    public int getPreferredMenuLocation()
    {
        return 0;
    }

    /**
     * The restart action is only shown in the menu, not in the tool bar.
     *
     * @return false
     */
    public boolean isInToolBar() {
        // The menu entry is the only way to reach this action.
        return false;
    }

    public boolean isInMenu()
    {
        return true;
    }

    @Override
    protected void execute(ActionEvent e) throws Exception
    {
        // Restart goes through the manager's exit path; the true argument is what separates it
        // from a plain exit.
        getManager().exit(true);
    }
}
