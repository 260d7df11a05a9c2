/*
 * Print action, shown in the menu and the toolbar, that is enabled only while the workspace's
 * current container implements ClcPrintable, and hands printing to that container's doPrint. A
 * listener added in init keeps the enabled state in step with container changes. The chosen
 * PrintSetting, CANVAS or VIEW, is stored in user settings as its string form and mapped back to
 * one of those two values on restore.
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

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class PrintAction extends ClcAction implements UserSettingsStateable, ClcPrintActionable
{
    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = -5082222026684465615L;
    /**
     * Null until set; getUserState treats null as VIEW.
     */
    private PrintSetting printSetting;

    public void init( WorkbenchManager manager )
    {
        super.init( manager );
        putValue( MNEMONIC_KEY, new Integer( KeyEvent.VK_P ) );
        putValue( ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) );
        // The enabled state follows each container change. A null container fails the instanceof
        // test and disables the action.
        manager.getWorkspaceManager().addCurrentContainerListener( new CurrentContainerListener() {
            public void currentContainerChanged( CurrentObjectsContainer oldContainer,
                                                 CurrentObjectsContainer newContainer ) {
                setEnabled( newContainer != null && newContainer instanceof ClcPrintable );
            }
        } );
        ActionGroup group = StaticActionGroupDefinitions.FILE_PRINT_GROUP;
        if ( group != null )
            group.addAction( this );
        // Starts disabled and stays so until the listener reports a printable container.
        setEnabled( false );
    }

    public ClcIcon createIcon()
    {
        return new DefaultClcIcon( "actions/printer" );
    }

    public boolean appliesTo( Class<?>[] baseClass )
    {
        // Applicability is just the current enabled state, so the given classes are not examined.
        return isEnabled();
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey()
    {
        return "print_action";
    }

    public String getName()
    {
        return "Print";
    }

    public boolean invokesDialog()
    {
        return true;
    }

    public int getPreferredMenuLocation()
    {
        return 30;
    }

    public JComponent getToolbarComponent()
    {
        return null;
    }

    public boolean isInMenu()
    {
        return true;
    }

    public boolean isInToolBar()
    {
        return true;
    }

    protected void execute( ActionEvent e )
    {
        // Looks up the current container at call time instead of relying on the enabled state, and
        // does nothing when that container is not printable.
        CurrentObjectsContainer coc = getManager().getWorkspaceManager().
                getCurrentWorkspace().getCurrentContainerManager().getCurrentContainer();
        if ( coc instanceof ClcPrintable ) {
            ( ( ClcPrintable ) coc ).doPrint();
        }
    }

    public Serializable getUserState()
    {
        // Saves a single entry. For example, a null setting is stored as the string form of VIEW.
        HashMap<String, String> map = new HashMap<String, String>();
        PrintSetting ps = getPrintSetting();
        if ( ps == null )
            ps = PrintSetting.VIEW;
        map.put( "printsetting", ps.toString() );
        return map;
    }

    public void setUserState( final Serializable o )
    {
        Map m = ( HashMap ) o;
        // Any stored string other than CANVAS's string form maps to VIEW. A missing key leaves the
        // current setting unchanged.
        String ps = ( String ) m.get( "printsetting" );
        if ( ps != null ) {
            if ( PrintSetting.CANVAS.toString().equals( ps ) )
                setPrintSetting( PrintSetting.CANVAS );
            else
                setPrintSetting( PrintSetting.VIEW );
        }

    }

    public PrintSetting getPrintSetting()
    {
        return printSetting;
    }

    public void setPrintSetting( PrintSetting printSetting )
    {
        this.printSetting = printSetting;
    }
}
