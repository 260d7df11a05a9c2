/*
 * Provides the Print menu and toolbar action, which the workspace's current container switches on
 * when it is printable and which then asks that container to print itself. A listener registered
 * in init updates the enabled state on each container change, and appliesTo reports that same
 * state. The chosen print setting, canvas or view, is saved and restored as a string in a
 * one-entry user-state map.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.clc.print.ClcPrintActionable;
import com.zalvevio.api.clc.print.ClcPrintable;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class PrintAction extends ClcAction implements UserSettingsStateable, ClcPrintActionable {

    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = -5082222026684465615L;
    private static final String UKEY_PRINTSETTING = "printsetting";
    private PrintSetting printSetting;


    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke('P', MENU_SHORTCUT_KEY_MASK));
        // Re-evaluated on each change of current container, so the enabled state follows whether
        // the new container implements ClcPrintable.
        manager.getWorkspaceManager().addCurrentContainerListener(new CurrentContainerListener() {

            @Override
            public void currentContainerChanged(CurrentObjectsContainer oc, CurrentObjectsContainer container) {
                setEnabled(container != null && container instanceof ClcPrintable);
            }
        });
        ActionGroup g = StaticActionGroupDefinitions.FILE_PRINT_GROUP;
        if (g != null) {
            g.addAction(this);
        }
        // Starts disabled until the listener first reports a printable container.
        setEnabled(false);
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/printer");
    }

    /**
     * Ignores the given types and reports the enabled state driven by the container listener.
     */
    @Override
    public boolean appliesTo(Class<?>[] types) {
        return isEnabled();
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "print_action";
    }

    @Override
    public String getName() {
        return "Print";
    }

    @Override
    public boolean invokesDialog() {
        return true;
    }

    @Override
    public int getPreferredMenuLocation() {
        return 30;
    }

    public JComponent getToolbarComponent() {
        return null;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    public boolean isInToolBar() {
        return true;
    }

    /**
     * The container is looked up again when the action runs; if it is not printable the call does
     * nothing.
     */
    protected void execute(ActionEvent e) {
        //Retrieve current object in workspace
        CurrentObjectsContainer coc = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentContainerManager().getCurrentContainer();
        if (coc instanceof ClcPrintable) {
            ClcPrintable cp = (ClcPrintable)coc;
            cp.doPrint();
        }
    }

    /**
     * A setting never chosen is stored as VIEW, so the map always holds one string entry; for
     * example, a null setting saves the text of PrintSetting.VIEW.
     */
    public Serializable getUserState() {
        Map<String, Serializable> map = new HashMap<String, Serializable>();
        PrintSetting p = getPrintSetting();
        if (p == null) {
            p = PrintSetting.VIEW;
        }
        map.put(UKEY_PRINTSETTING, p.toString());
        return (Serializable)map;
    }

    /**
     * Only the text of CANVAS restores CANVAS; any other stored text falls back to VIEW, and a
     * missing key leaves the current setting unchanged.
     */
    public void setUserState(Serializable state) {
        Map<String, Serializable> map = (HashMap<String, Serializable>)state;
        String s = (String)map.get(UKEY_PRINTSETTING);
        if (s != null) {
            if (PrintSetting.CANVAS.toString().equals(s)) {
                setPrintSetting(PrintSetting.CANVAS);
            } else {
                setPrintSetting(PrintSetting.VIEW);
            }
        }
    }

    public PrintSetting getPrintSetting() {
        return printSetting;
    }

    public void setPrintSetting(PrintSetting printSetting) {
        this.printSetting = printSetting;
    }
}
