/*
 * Opens the help system through F1, the H mnemonic and the help group, choosing what to show from
 * the current objects container. A plugin help broker with a plugin help ID takes priority. Next
 * comes the workbench help broker with a workbench help ID, mapped through HelpFetcher. Otherwise
 * a default help display is used. Each shown page opens in a secondary window named "main", and
 * the broker's current ID is then reset to null.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.help.BadIDException;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class HelpAction extends ClcAction
{
    private static final long serialVersionUID = -6435837704050702006L;

    public static final String PLUGIN_GROUP = "free";

    public HelpAction()
    {
    }

    // <editor-fold defaultstate="collapsed" desc="Initialization">
    public boolean appliesTo(Class<?>[] classes)
    {
        return true;
    }

    public void init(WorkbenchManager manager)
    {
        super.init(manager);
        putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_H));
        // F1 with no modifier keys is the accelerator.
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        StaticActionGroupDefinitions.HELP_HELP.addAction(this);
    }

    public String getToolTip()
    {
        return "Open the help manual";
    }

    public ClcIcon createIcon()
    {
        return new DefaultClcIcon("actions/help_blue");
    }

    // </editor-fold>
    // *************************************************************************
    // ClcAction methods
    // *************************************************************************
    // <editor-fold defaultstate="collapsed" desc="ClcAction methods">
    public String getName()
    {
        return "Help";
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey()
    {
        return "com.zalvevio.plugins.actions.HelpAction";
    }

    protected void execute(ActionEvent e)
    {
        // The container is read once, and every branch below decides from its help broker and help
        // IDs.
        CurrentObjectsContainer currentObjectsContainer = manager.getWorkspaceManager().getCurrentObjectsContainer();

        // Both the plugin broker and the plugin help ID must be non-null to use plugin help. If
        // either is missing, the workbench help is tried next.
        if (currentObjectsContainer.getPluginHelpBroker() != null && currentObjectsContainer.getPluginHelpId() != null)
        {
            try
            {
                // showID opens the given ID in a JavaHelp secondary window named "main".
                currentObjectsContainer.getPluginHelpBroker().showID(currentObjectsContainer.getPluginHelpId(),
                        "javax.help.SecondaryWindow", "main");
                // Clears the broker's current ID after the page is shown.
                currentObjectsContainer.getPluginHelpBroker().setCurrentID((String)null);
            }
            catch(BadIDException exception)
            {
                // An unknown plugin help ID is passed on to the caller. The workbench branch below
                // handles the same exception by showing a fallback page instead.
                throw exception;
            }
        }
        else if(manager.getHelpBroker() != null && currentObjectsContainer != null && currentObjectsContainer.getClcHelpId() != null)
        {
            try
            {
                // The workbench help ID is first turned into a help reference by
                // HelpFetcher.fetchHelpReference before it is shown.
                manager.getHelpBroker().showID(
                        HelpFetcher.fetchHelpReference(currentObjectsContainer.getClcHelpId()), "javax.help.SecondaryWindow",
                        "main");
                manager.getHelpBroker().setCurrentID((String)null);
            }
            catch(BadIDException ex)
            {
                // Falls back to the page referenced by "BadHelpId" when the mapped ID is unknown
                // to the broker.
                manager.getHelpBroker().showID(HelpFetcher.fetchHelpReference("BadHelpId"),
                        "javax.help.SecondaryWindow", "main");
                manager.getHelpBroker().setCurrentID((String)null);
            }
        }
        else
        {
            // Used when neither help ID is available, letting HelpFetcher decide what to show with
            // the workbench broker.
            HelpFetcher.displayHelpFromSource(this.getManager().getHelpBroker());
        }
    }

    public int getPreferredMenuLocation()
    {
        // 0 asks for the first position among the entries in the help group.
        return 0;
    }

    public boolean isInToolBar()
    {
        return false;
    }

    public boolean isInMenu()
    {
        return true;
    }

    public JComponent getToolbarComponent()
    {
        return null;
    }
// </editor-fold>
}
