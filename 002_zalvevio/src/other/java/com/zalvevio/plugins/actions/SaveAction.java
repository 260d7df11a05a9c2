/*
 * Implements the workbench Save command, bound to the menu shortcut key plus S. init registers a
 * listener on the current container: when an editor becomes current, a dirty listener is attached
 * to each of its objects and detached on the next switch, and the action's enabled state follows
 * whether any of them is dirty. execute climbs from each current object to its outermost
 * container, keeps the dirty ones and takes a reader lock on them. It then saves each through the
 * save-as dialog when it has no parent, or directly otherwise, with progress split evenly. Objects
 * that could not be locked are reported in one warning afterwards.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListener;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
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
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class SaveAction extends ClcAction {
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "SaveAction");
    
    public static final String SAVE_ACTION_KEY = "save_action";

    public static final String PLUGIN_GROUP = "free";
    
    private static final long serialVersionUID = -4643169185491945704L;

    

    /**
     * @see com.zalvevio.api.free.actions.framework.ClcAction#appliesTo(java.lang.Class[])
     */
    public boolean appliesTo(Class[] classes) {
        // Ignores the given classes and mirrors the enabled flag maintained by the container
        // listener.
        return isEnabled();
    }
    /**
     * Objects the dirty listener is currently attached to, paired with that listener, so both can
     * be detached when the current container changes.
     */
    private ClcObject[] currentObjects = null;

    private ClcObjectListener objectListener = null;

    /**
     * Initialize all widgets to reflect the current state of the action
     * 
     * @param manager the workbench manager
     *  
     */
    public void init(final WorkbenchManager manager) {
    	super.init(manager);

        // default settings
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit()
                .getMenuShortcutKeyMask()));
        putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_S));
        
        // add action to a specific group
        StaticActionGroupDefinitions.FILE_CLOSE_GROUP.addAction(this);

        // add current container listener
        getManager().getWorkspaceManager().addCurrentContainerListener(new CurrentContainerListener() {
            // Runs on every container switch; the old objects are unhooked first so the listener
            // does not stay on objects from the previous container.
            public void currentContainerChanged(CurrentObjectsContainer oldContainer, 
            		final CurrentObjectsContainer container) {
                ClcObjectListenerAdapter dirtyListener = new ClcObjectListenerAdapter() {
                    public void dirtyChanged(ClcObject obj, final boolean newDirtyValue) {
                        // The enabled state is updated later on the Swing event thread. A newly
                        // dirty object is enough to enable saving; an object turning clean needs a
                        // rescan, since others in the container may still be dirty.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                if (newDirtyValue) {
                                    setEnabled(true);
                                } else {
                                    setEnabled(hasDirtyObjects(container));
                                }
                            }
                        });
                    }
                };
                if (currentObjects != null && objectListener != null) {
                    for (int i = 0; i < currentObjects.length; i++) {
                        currentObjects[i].removeClcObjectListener(objectListener);
                    }
                }
                // Only editors take part; any other container, or none, disables the action and
                // forgets the tracked objects and listener.
                if (container != null && container instanceof Editor) {
                    ClcObject[] cobj = container.getCurrentObjects();
                    for (int i = 0; i < cobj.length; i++) {
                        cobj[i].addClcObjectListener(dirtyListener);
                    }
                    currentObjects = cobj;
                    objectListener = dirtyListener;
                    setEnabled(hasDirtyObjects(container));
                } else {
                	currentObjects = null;
                    objectListener = null;
                    setEnabled(false);
                }
            }
        });
    }

    /**
     * ORs the dirty flags of all current objects; once one is dirty, the short-circuit skips
     * further isDirty calls, and an empty array gives false.
     */
    private boolean hasDirtyObjects(CurrentObjectsContainer container) {
        ClcObject[] cobj = container.getCurrentObjects();
        boolean isTheDirty = false;
        for (int i = 0; i < cobj.length; i++) {
            ClcObject obj = cobj[i];
            isTheDirty = isTheDirty || obj.isDirty();
        }
        return isTheDirty;
    }
    
    @Override
    public ClcIcon createIcon() {
    	return new DefaultClcIcon("actions/save_blue");
    }

    public String getName() {
        return "Save";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return SAVE_ACTION_KEY;
    }

    protected void execute(ActionEvent e) {
    	try {
    		
            // Works on the current container at the moment of invocation, not on the objects
            // tracked for enabling.
            ClcObject[] objs = getManager().getWorkspaceManager().getCurrentWorkspace()
            .getCurrentContainerManager().getCurrentContainer().getCurrentObjects();
            
            // get dirty objects
            final List<ClcObject> objects = new ArrayList<ClcObject>();
            if (objs != null) {
                for (int i = 0; i < objs.length; i++) {
                    ClcObject obj = objs[i];
                    // Saving targets the outermost containing object, so a dirty part is saved
                    // through the object that holds it.
                    while (obj.getContainerObject() != null) {
                        obj = obj.getContainerObject();
                    }
                    
                    //ensure that the object is dirty
                    if (obj != null && obj.isDirty()) {
                        objects.add(obj);
                    }
                }
            }
            // Objects that could not be read-locked are dropped from the list but remain recorded
            // in the lock for the warning at the end; each remaining object's lock is released in
            // whichever save path it takes.
            final PermissionToolsBasic.ReaderLock readerLock = PermissionToolsBasic.getReaderLock(objects, "Object is being saved", this);
            objects.removeAll(readerLock.getNotLocked());
            if (!objects.isEmpty()) {
                // Each object gets an equal share of the progress: with four objects, each save
                // reports into a child activity worth 0.25.
                final Activity activity = new ProgressMeasurer();
                final BusyWindow bwin = new BusyWindow("Saving...", manager.getCurrentMainFrame(), true, activity);
                bwin.repaint();
        
                for (final ClcObject obj : objects) {
                    // Parentless objects go through SaveAsPanel; its handler releases the lock
                    // when saving ends or fails, and a false return releases it here instead.
                    if (obj.getParent() == null) {
                        //do save as
                        boolean goAhead = SaveAsPanel.doSave(manager.getCurrentMainFrame(), obj, manager, new CanSaveObject.SaveHandler() {
                            public void objectSaved(ClcObject currentObject) {
                                super.objectSaved(currentObject);
                                readerLock.release(currentObject);
                                bwin.dispose();
                            }
                            
                            public void savingFailed(ClcObject currentObject) {
                                super.savingFailed(currentObject);
                                readerLock.release(currentObject);
                                bwin.dispose();
                            }
                            
                        }, activity.getChildActivity(1d / objects.size()));
                        
                        if (!goAhead) {
                            readerLock.release(obj);
                            bwin.dispose();
                        }
                    } else {
                        // Both handled failures fall through to the release below: an interruption
                        // is only logged, while a persistence failure is shown to the user in a
                        // dialog.
                        try {
                            //save
                            obj.save(activity.getChildActivity(1d / objects.size()));
                        } catch (InterruptedException ex) {
                            logger.error("", ex);
                        } catch (PersistenceException ex) {
                            ((GuiExceptionHandler) manager.getExceptionHandlerRegister().getHandler(
                                    ex.getClass())).showOperationFailedDialog(null, ex, "Save operation failed",
                                    "Could not save the object " + obj.getName());
                        }
                        readerLock.release(obj);
                        bwin.dispose();
                    }
                }
            }
            // Checked after the loop so a single warning covers every object that could not be
            // locked.
            if (!readerLock.getNotLocked().isEmpty()) {
                String message = readerLock.getNotLockedMessage("be saved");
                ClcMessages.showWarning(manager.getCurrentMainFrame(), 
                        message + "\nTry saving again later.", "Could not save all objects");
            }
    	} catch (Throwable thrown) {
    		// Any throwable, checked or not, is rethrown unchanged through sneakyThrow; the
    		// leading throw only satisfies the compiler, since that call never returns normally.
    		throw sneakyThrow(thrown);
    	}
    }
    
    public boolean invokesPopup() {
        return true;
    }

    public int getPreferredMenuLocation() {
        return 40;
    }

    public boolean isInToolBar() {
        return true;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }
    
    public JComponent getToolbarComponent() {
    	return null;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable propagates
        // without wrapping even though it is not declared.
        throw (T) thrown;
    }
}
