/*
 * Implements a save-as command for the object in the current editor. A container listener keeps
 * the action disabled until the current container is an editor that reports it can save. On
 * execution it takes a reader lock on the object and shows a busy window. It then hands the object
 * to SaveAsPanel.doSave with a handler. On success that handler opens a new editor of the same
 * class on the saved object, puts it in place of the old one and restores the old editor's user
 * state. The lock and busy window are shared between execute and the handler callbacks, which
 * release them when saving finishes or fails.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.navigation.CanSaveObject;
import com.zalvevio.api.free.gui.SaveAsPanel;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The "save as" action. Saves an object under a new name and replaces the
 * current editor with one showing the saved object.
 */
public class SaveAsAction extends ClcAction
{
    private static final long serialVersionUID = 8786298512603686589L;
    public static final String PLUGIN_GROUP = "free";

    /**
     * Enablement is set by updateEnabledState through the container listener. Applicability
     * therefore just mirrors the current enabled state and ignores the classes passed in.
     */
    public boolean appliesTo( Class<?>[] currentObjectClasses )
    {
        return isEnabled();
    }

    @Override
    public void init( WorkbenchManager manager )
    {
        super.init( manager );
        // Set accelerator key and mnemonic
        putValue( MNEMONIC_KEY, KeyEvent.VK_A );
        // The accelerator is the platform menu-shortcut key plus Shift with S. Adding SHIFT_MASK
        // to the shortcut mask works because the two are separate single-bit flags, so their sum
        // equals their bitwise OR.
        putValue( ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_S, Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMask() + KeyEvent.SHIFT_MASK ) );
        StaticActionGroupDefinitions.FILE_CLOSE_GROUP.addAction( this );
        // The action starts disabled. Only the listener below turns it on, so it stays off until
        // the current container first changes.
        setEnabled( false );
        this.manager.getWorkspaceManager().addCurrentContainerListener( new CurrentContainerListener()
        {
            public void currentContainerChanged( CurrentObjectsContainer old,
                    CurrentObjectsContainer current )
            {
                updateEnabledState();
            }
        } );
    }

    /**
     * Called when the current container changes, since this may warrant
     * enabling or disabling the action
     */
    private void updateEnabledState()
    {
        CurrentObjectsContainer cont = manager.getWorkspaceManager().getCurrentObjectsContainer();
        // A null container or a non-editor fails the instanceof test and disables the action. An
        // editor that reports canSave false does too.
        setEnabled( cont instanceof Editor && ( ( Editor ) cont ).canSave() );
    }

    @Override
    public ClcIcon createIcon()
    {
        return new DefaultClcIcon( "actions/save_blue" );
    }

    public String getName()
    {
        return "Save As";
    }

    public boolean invokesDialog()
    {
        return true;
    }

    public double getVersion()
    {
        return 1.0;
    }

    public String getClassKey()
    {
        return "save_as_action";
    }

    /**
     * Perform the action
     * 
     * @param e
     *            the triggering event
     */
    protected void execute( ActionEvent e ) throws PersistenceException
    {
        final Editor curEditor = manager.getEditorManager().getCurrentEditor();
        // With no current editor the action returns without doing anything.
        if ( curEditor != null )
        {
            final Serializable settings = curEditor.getUserState();
            ClcObject object = curEditor.getObject();

            // An object held inside a container is not saved directly. It is replaced by the
            // result of its createObject, and that result is what gets locked and saved.
            if ( object.getContainerObject() != null )
            {
                object = object.createObject();

            }
            // The lock covers the single object to be saved. If it cannot be taken, the user is
            // warned and execution stops before any busy window exists, so there is nothing to
            // dispose.
            final PermissionToolsBasic.ReaderLock readerLock = PermissionToolsBasic.getReaderLock(
                    Collections.singletonList( object ), "Object is being saved", this );
            if ( readerLock.getNotLocked().size() > 0 )
            {
                String message = readerLock.getNotLockedMessage( "be saved" );
                ClcMessages.showWarning( manager.getCurrentMainFrame(), message
                        + "\nTry saving again later.", "Could not save object" );
                return;
            }
            // The same progress measurer feeds both the busy window and doSave, so the window can
            // reflect save progress.
            ProgressMeasurer progMon = new ProgressMeasurer();
            final BusyWindow bwin = new BusyWindow( "Saving...", manager.getCurrentMainFrame(),
                    false, progMon );
            // doSave reports back through this handler. Both objectSaved and savingFailed dispose
            // the busy window and release the lock.
            boolean result = SaveAsPanel.doSave( manager.getCurrentMainFrame(), object, manager,
                    new CanSaveObject.SaveHandler()
                    {
                        // A fresh editor of the old editor's class is built with its no-argument
                        // constructor. It is initialised on the saved object in the old editor's
                        // workspace, then takes the old editor's place in that editor's area.
                        public void objectSaved( ClcObject savedObject )
                        {
                            super.objectSaved( savedObject );
                            Editor editor = null;
                            try
                            {
                                editor = curEditor.getClass().newInstance();
                                editor.init( manager, new ClcObject[]
                                    { savedObject }, curEditor.getWorkspace() );
                                manager.getWorkspaceManager().getCurrentWorkspace()
                                        .getEditorAreaForEditor( curEditor )
                                        .replaceEditor( curEditor, editor, true );
                                final Editor fEditor = editor;
                                // Restoring the old user state is queued on the Swing event queue,
                                // so it runs after the current event finishes and the replacement
                                // editor is in place.
                                SwingUtilities.invokeLater( new Runnable()
                                {
                                    public void run()
                                    {
                                        // set the state of the editor to the
                                        // state of the original editor
                                        fEditor.setUserState( settings );
                                    }
                                } );
                            } catch ( Exception e )
                            {
                                try
                                {
                                    // The editor is still null if newInstance itself failed, so
                                    // only an editor that was actually created is cleaned up.
                                    if ( editor != null )
                                    {
                                        editor.cleanup(); // Cleanup the editor
                                    }
                                } catch ( Exception e2 )
                                {
                                    throw e2;
                                }
                                // The failure dialog comes from the handler registered for the
                                // exception's class, cast to GuiExceptionHandler.
                                GuiExceptionHandler excHandler = ( GuiExceptionHandler ) manager
                                        .getExceptionHandlerRegister().getHandler( e.getClass() );
                                excHandler.showOperationFailedDialog( manager
                                        .getCurrentMainFrame(), e, "Failed to open editor",
                                        "Could not open editor" );
                                return;
                            } finally
                            {
                                // This finally block runs on success and failure alike, so the
                                // window closes and the lock is released however objectSaved ends.
                                bwin.dispose();
                                readerLock.releaseAll();
                            }
                        }

                        public void savingFailed( ClcObject object )
                        {
                            // On a failed save, the same lock and busy window that objectSaved
                            // would free are released here.
                            super.savingFailed( object );
                            readerLock.releaseAll();
                            bwin.dispose();
                        }
                    }, progMon );
            try
            {
                // A true result means saving is under way. A modal busy window then blocks the
                // user until a handler callback disposes it, and the early return leaves lock
                // release to those callbacks.
                if ( result )
                {
                    // Put up a progressbar and block the user
                    // until saving has completed
                    bwin.setModal( true );
                    bwin.setVisible( true );
                    bwin.repaint();
                    return;
                }
            } catch ( PersistenceException ex )
            {
                throw ex;
            }
            // This line is reached only when doSave returns false, so the lock taken above is
            // released here.
            readerLock.releaseAll();
        }
    }

    public int getPreferredMenuLocation()
    {
        // Menu position 45, the same value the save-copy action uses.
        return 45;
    }

    /**
     * Does this action belong in the toolbar
     */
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

    /**
     * The text to display in the tooltip
     */
    public String getToolTip()
    {
        return "Save an object under a new name";
    }

}
