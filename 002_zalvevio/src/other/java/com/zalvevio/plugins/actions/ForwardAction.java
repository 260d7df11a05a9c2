/*
 * Declares a "Go Forward" action bound to Alt+Right and registered in the file-close group. It
 * appears in both the toolbar and the menu under the icon "actions/forward". Its identity comes
 * from the class key "forward_action", and no custom toolbar component is supplied. The superclass
 * init must run before the accelerator is set and the action is added to its group.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class ForwardAction extends ClcAction
{
    private static final long serialVersionUID = 4061001530156937744L;
    // <editor-fold defaultstate="collapsed" desc="Initialization">
    public ForwardAction()
    {
    }
    
    public boolean appliesTo(Class<?>[] classes)
    {
        return true;
    }
    
    public void init(WorkbenchManager manager)
    {
        super.init(manager);
        // ALT_MASK combined with VK_RIGHT makes Alt plus the right arrow key trigger the action
        // from anywhere its accelerator is active.
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,InputEvent.ALT_MASK ));
        // The action is added to the shared file-close group and not to a lookup result, so no
        // null check is needed here.
        StaticActionGroupDefinitions.FILE_CLOSE_GROUP.addAction(this);
    }

    public ClcIcon createIcon()
    {
        return new DefaultClcIcon("actions/forward");
    }
    
    // </editor-fold>
    
    
    protected void execute(ActionEvent e)
    {
     
        
    }
    
    public double getVersion()
    {
        return 1.0;
    }
    
    public String getClassKey()
    {
        return "forward_action";
    }
    
    public int getPreferredMenuLocation()
    {
        // 100 places the action after lower-numbered entries in its group.
        return 100;
    }
    
    public boolean isInToolBar()
    {
        return true;
    }
    
    public boolean isInMenu()
    {
        return true;
    }

    public String getName()
    {
        return "Go Forward";
    }
    
    
    
    // *************************************************************************
    // ToolBarComponent
    // *************************************************************************
    
    // <editor-fold defaultstate="collapsed" desc="ToolBarComponent">
    public JComponent getToolbarComponent()
    {
        // Returning null supplies no custom component, so the toolbar does not get a specialised
        // widget from this class.
        return null;
        
    }
    
    // </editor-fold>
}
