/*
 * Places a "License Manager" entry in the help-license group that opens a LicenseManagerDialog for
 * the LicenseManager2 instance over the current main frame. A new dialog is built on every run.
 * Any exception thrown while building or showing it is logged, and none reaches the caller. The
 * remaining methods give the fixed name, tooltip, icon, class key and menu position the action
 * framework asks for.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.license.LicenseManager2;
import com.zalvevio.framework.LicenseManagerDialog;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

import org.slf4j.Logger;

public class LicenseManagerAction extends ClcAction
{

    // <editor-fold defaultstate="collapsed" desc="log">
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "LicenseManagerAction");
            
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Fields,get/setters">
    private static final long serialVersionUID = 8991213343971846389L;
    
    public static final String PLUGIN_GROUP = "free";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="init(...)">

    public boolean appliesTo(Class<?>[] classes)
    {
        return true;
    }

    @Override
    public void init(WorkbenchManager manager)
    {
        super.init(manager);
        // L is the menu mnemonic, the same letter the sequence-list actions use in their own
        // group.
        putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_L));
        // The action is registered in the shared help-license group, which is fetched directly
        // rather than looked up.
        StaticActionGroupDefinitions.HELP_LICENSE_GROUP.addAction(this);
    }

    public ClcIcon createIcon()
    {
        return new DefaultClcIcon("actions/certificate");
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="ClcAction methods">

    @Override
    public String getToolTip()
    {
        return "Manage workbench license";
    }

    @Override
    public boolean invokesDialog()
    {
        // Reporting true tells the framework that running the action opens a dialog.
        return true;
    }

    public String getName()
    {
        return "License Manager";
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey()
    {
        return "borrow_license_action";
    }

    @Override
    protected void execute(ActionEvent e)
    {
        try
        {
            // A new dialog is created each time, so no dialog state carries over between runs.
            LicenseManagerDialog ld2 = new LicenseManagerDialog(this.manager.getCurrentMainFrame(), LicenseManager2.getInstance());
            ld2.setVisible(true);
        }
        catch (Exception ex)
        {
            // The exception is logged with an empty message, and execute then returns normally.
            logger.error("", ex);
        }

    }

    @Override
    public int getPreferredMenuLocation()
    {
        // 202 sets the action's place among the entries in the help-license group.
        return 202;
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
