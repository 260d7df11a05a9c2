package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListener;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.actions.save.SaveHelper;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Save action shown in the File menu and the toolbar. It is enabled only while the current
 * container is an editor holding at least one dirty object. This is tracked through listeners on
 * that editor's objects.
 */
public class SaveAction extends ClcAction{

	/**
	 * Ignores the classes and follows the enabled state kept by the dirty tracking.
	 */
	@Override
    public boolean appliesTo(Class<?>[] classes) {
        return isEnabled();
    }

    /**
     * Version UID
     */
    private static final long serialVersionUID = -4643169185491945704L;

    public final static String ID = "save_action";
    public final static String PLUGIN_GROUP = "free";

    /**
     * Keeps track of the currently tracked list of objects, to be able to change
     * the listeners when something changes in the list.
     */
    private ClcObject[] oldObjectList = null;
    /**
     * The listener last attached to every object in oldObjectList. Both fields are null when no
     * editor is tracked.
     */
    private ClcObjectListener oldObjectListener = null;

    /**
     * This is where we define all the properties of the action,
     * mnemonic, accelerator key, position in menu etc.
     */
    @Override
	public void init(WorkbenchManager manager) {
        super.init(manager);
        this.putValue(Action.MNEMONIC_KEY,KeyEvent.VK_S);
        this.putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_S, MENU_SHORTCUT_KEY_MASK));

        //The action will be in the File menu at preferred position
        StaticActionGroupDefinitions.FILE_CLOSE_GROUP.addAction(this);

        // Register a listener for listening to changes in the container.
        this.getManager().getWorkspaceManager().addCurrentContainerListener(new CurrentContainerListener() {
            /**
             * signals the action is enabled if the current container has objects
             * that are dirty.
             */
            public void currentContainerChanged(CurrentObjectsContainer oc, CurrentObjectsContainer container) {
                // Create a new object listener, that listens to changes of the datamodel.
                ClcObjectListener objectListener = new ClcObjectListenerAdapter() {
                    @Override
					public void dirtyChanged(final ClcObject model, final boolean newDirtyValue) {
                        // Enabling is deferred to the Swing event dispatch thread. The check uses
                        // the container this listener was created for, even if another container
                        // has become current by the time it runs.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                if(newDirtyValue) {
                                    // If the new value is dirty, we want it enabled.
                                    setEnabled(true);
                                }
                                else {
                                    // Only stay enabled while some object in the current set is dirty.
                                    setEnabled(dirtyObjectsInContainer(container));
                                }
                            }
                        });
                    }
                };

                // Remove the listener, so we dont have two listeners for each object.
                if(oldObjectList != null && oldObjectListener != null) {
                    // Listeners are removed using the array stored when they were added, not the
                    // container's present list. Objects that have left the container since then
                    // are still detached.
                    for(int i = 0; i < oldObjectList.length; i++) {
                        ClcObject clcObject = oldObjectList[i];
                        clcObject.removeClcObjectListener(oldObjectListener);
                    }
                }

                // Add the appropriate listener.
                if(container != null && container instanceof Editor) {
                    // Add the new one, and set enabled=dirty
                    ClcObject[] newObjectList = container.getCurrentObjects();
                    // A new listener is created for every container change, and the previous one
                    // was removed above. Each object therefore carries at most one listener from
                    // this action.
                    for(int i = 0; i < newObjectList.length; i++) {
                        ClcObject clcObject = newObjectList[i];
                        clcObject.addClcObjectListener(objectListener);
                    }
                    // Store the lists, such that we can remove listeners correctly.
                    oldObjectList = newObjectList;
                    oldObjectListener = objectListener;

                    // Set enabled false/true depending if objects are editedOrNot.
                    setEnabled(dirtyObjectsInContainer(container));
                }
                else {
                    // reset the listeners list
                    oldObjectList = null; oldObjectListener = null;
                    // There is no editor, so nothing to save.
                    setEnabled(false);
                }
            }
        });
    }

    /**
     * Checks the whole container for dirty objects.
     * @param container
     * @return <code>true</code> if any of the containing elements are dirty, otherwise <code>false</code>
     */
    private boolean dirtyObjectsInContainer(CurrentObjectsContainer container) {
        // All objects are visited, but once one is dirty the || stops calling isDirty. An empty
        // container yields false.
        ClcObject[] objectList = container.getCurrentObjects();
        boolean anyDirtyObjects = false;
        for(int i = 0; i < objectList.length; i++) {
            ClcObject object = objectList[i];
            anyDirtyObjects = anyDirtyObjects || object.isDirty();
        }
        return anyDirtyObjects;
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/save_blue");
    }

    @Override
	public String getName() {
        return "Save";
    }

    public double getVersion() {
        return 1.0D;
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    /**
     * Saves the current object(s) when the action is used.
     */
    @Override
	protected void execute(ActionEvent e) {
        final WorkbenchManager mgr = getManager();
        // Saves whichever container is current when the action runs. It is looked up afresh here,
        // not taken from the one the listeners track.
        CurrentObjectsContainer currentContainer = mgr.getWorkspaceManager().getCurrentWorkspace().getCurrentContainerManager().getCurrentContainer();
        SaveHelper saveHelper = new SaveHelper(mgr);
        saveHelper.save(currentContainer);
    }

    public boolean invokesPopup() {
        return true;
    }

    @Override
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
}
