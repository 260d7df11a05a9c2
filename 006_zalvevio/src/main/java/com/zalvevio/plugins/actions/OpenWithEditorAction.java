package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.icon.IconFetcher;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * Menu action that opens one editor type on either the current selection or a fixed set of
 * objects. Its name, icon and menu position come from that editor.
 */
public class OpenWithEditorAction extends ClcAction implements Cleanupable {

    private Logger logger = Logger.getLogger("com.zalvevio.plugins.actions.OpenWithEditorAction");
    private static final long serialVersionUID = -5638078442421527062L;
    private WorkbenchManager manager;


    private Editor editorInstance;
    private ClcObject[] altObjects = null;
    private boolean doBottomSplit = false;
    private String editorClasskey;
    /**
     * Copied at construction so getPreferredMenuLocation still answers after cleanup has dropped
     * editorInstance.
     */
    private final int preferredLocation;

    /**
     * Instances of this class will open the given editor with the current objects in the current workspace.
     * Be carefull, this constructor will use the id of the editor so it will reuse other editor windows of same type
     * with the same data.
     * If the editor should always open in it own window then use
     * {@link #OpenWithEditorAction(Editor, com.zalvevio.api.free.datatypes.ClcObject[], boolean) } with bottomSplit set to true
     * @param editorInstance - the editor to use.
     */
    public OpenWithEditorAction(Editor editorInstance) {
        this.editorInstance = editorInstance;
        editorClasskey = editorInstance.getClassKey();
        this.preferredLocation = editorInstance.getPreferredLocation();
    }

    /**
     * Instances of this class will open the given editor with the given editing objects.
     * @param editorInstance - the editor to use when opening
     * @param editingObjects - the objects to open in the editor
     * @param bottomSplit - true to open in a new ‘dock of its own’ at the bottom, false to use standard behavior by opening in open tab page.
     *                      See {@link #OpenWithEditorAction(Editor)}
     */
    public OpenWithEditorAction(Editor editorInstance, ClcObject[] editingObjects, boolean bottomSplit) {
        // The array is copied, so later changes to the caller's array do not change what opens.
        // The objects themselves are shared. A null editingObjects throws here.
        this.altObjects = (ClcObject[])editingObjects.clone();
        editorClasskey = editorInstance.getClassKey();
        this.editorInstance = editorInstance;
        this.preferredLocation = editorInstance.getPreferredLocation();
        doBottomSplit = bottomSplit;
    }

    @Override
    public void cleanup() {
        altObjects = null;
        editorInstance = null;
    }

    @Override
    public boolean appliesTo(Class<?>[] types) {
        // After cleanup the action applies to nothing, and isInMenu likewise returns false.
        if (editorInstance == null) {
            return false;
        }
        return editorInstance.canEdit(types);
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        this.manager = manager;
        // Starts disabled. This class never enables itself, so enabling is up to callers of
        // setEnabled.
        setEnabled(false);
    }

    public ClcIcon createIcon() {
        ClcIcon menuIcon = editorInstance.getMenuIcon();
        if (menuIcon != null) {
            return menuIcon;
        }
        // Used when the editor supplies no menu icon: the icon is looked up by the editor's class
        // key.
        return new DefaultClcIcon(IconFetcher.fetchIcon(editorInstance.getClassKey()));
    }

    @Override
    public String getName() {
        return editorInstance.getName();
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        // The editor's key is appended so each editor gets its own action key. For example, editor
        // key "foo" gives "com.zalvevio.plugins.actions.OpenWithEditorAction-foo".
        return "com.zalvevio.plugins.actions.OpenWithEditorAction-"+editorClasskey;
    }

    protected void execute(ActionEvent e) {
        BusyWindow.showBusyMessage("Loading...", getManager().getCurrentMainFrame(), new Runnable() {

            public void run() {
                //Get the objects to edit
                CurrentObjectsContainer currentContainer = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentContainerManager().getCurrentContainer();
                ClcObject[] currentObjects = null;
                // An editor container contributes its single edited object rather than a
                // selection.
                if (currentContainer instanceof Editor) {
                    Editor currentEditor = (Editor)currentContainer;
                    currentObjects = new ClcObject[] { currentEditor.getObject() };
                } else {
                    try {
                        currentObjects = currentContainer.getCurrentObjects();
                    } catch (Exception ex) {
                        manager.getExceptionHandlerRegister().getHandler(ex.getClass()).handleException(ex);
                    }
                }
                // Fixed objects always win over the selection. The container is still queried
                // first, so a failure there is reported even when altObjects is set.
                if (altObjects != null) {
                    //We have the altObjects to edit instead.
                    currentObjects = altObjects;
                }

                if (currentObjects == null) {
                    //TODO: Show info stating that objects could not be retrieved
                    return;
                }

                // A single null entry cancels the whole open, and nothing is shown to the user.
                for (int i = 0; i < currentObjects.length; i++) {
                    ClcObject clcObject = currentObjects[i];
                    if (clcObject == null) {
                        //TODO: show info stating that objects could not be retrieved
                        return;
                    }
                }


                try {
                    // Each run builds a fresh editor from the template's class through its
                    // no-argument constructor, so editorInstance itself is never opened. A class
                    // that cannot be built this way ends in the catch below and shows the failure
                    // dialog.
                    Object editor = editorInstance.getClass().getDeclaredConstructor().newInstance();
                    if (editor != null && editor instanceof Editor) {
                        // A bottom split opens only currentObjects[0]; any further objects are
                        // ignored.
                        if (!doBottomSplit) {
                            //Standard open editor behavior. Reuse existing tabs
                            manager.getWorkspaceManager().getCurrentWorkspace().edit(currentObjects, (Editor)editor);
                        } else {
                            //Open in a new pane at the bottom. Only implemented for a single object
                            manager.getWorkspaceManager().getCurrentWorkspace().doBottomSplit(currentObjects[0], (Editor)editor);
                        }
                    }
                } catch (Exception e1) {
                    String errorMsg = "Couldn't create Editor";
                    logger.log(Level.SEVERE, errorMsg, e1);
                    GuiExceptionHandler exHandler = ((GuiExceptionHandler)manager.getExceptionHandlerRegister().getHandler(e1.getClass()));
                    exHandler.showOperationFailedDialog(manager.getCurrentMainFrame(),  e1, "Failed to open editor", errorMsg);
                }
            }

            });
    }

    @Override
    public int getPreferredMenuLocation() {
        return preferredLocation;
    }

    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean isInMenu() {
        return editorInstance != null && editorInstance.showInEditorList();
    }

    public JComponent getToolbarComponent() {
        return null;
    }

    @Override
    public void setEnabled(boolean newValue) {
        super.setEnabled(newValue);
    }
}
