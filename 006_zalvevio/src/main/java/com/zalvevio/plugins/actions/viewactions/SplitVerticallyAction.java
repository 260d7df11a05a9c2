/*
 * Provides a menu action that splits the current editor area with splitArea(1, true) when it
 * contains more than one editor. init adds it to the view split group, with mnemonic V and the
 * menu shortcut plus J as accelerator, and starts it disabled. Three listeners, for the current
 * editor, the editor area and the current container, each trigger updateEnabled. That method
 * enables the action only when the current container is an Editor and the current area lists at
 * least two editors. execute repeats the size check, unzooms the workspace view and performs the
 * split.
 */
package com.zalvevio.plugins.actions.viewactions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.editors.framework.EditorListenerAdapter;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.workspace.WorkspaceEditorAreaListener;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * This class takes care of splitting an already present editor area 
 * vertically over all editors in the editor area
 *
 */
public class SplitVerticallyAction extends ClcAction {

    public static final String PLUGIN_GROUP = "free";
	private static final long serialVersionUID = 4639538625828681384L;
    /**
     * Stored by init and used by updateEnabled and execute to reach the workspace; both need init
     * to have run.
     */
    private WorkbenchManager manager;

    /**
     * Applicability is the enabled flag alone; the lookup classes play no part.
     */
    @Override
    public boolean appliesTo(Class<?>[] lookupClasses) {
    	return isEnabled();
    }
    
    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);

        this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_V);
        this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_J, ClcAction.MENU_SHORTCUT_KEY_MASK));
        this.manager = manager;
        StaticActionGroupDefinitions.VIEW_SPLIT_GROUP.addAction(this);
        // Starts disabled until a listener callback finds a suitable area.
        setEnabled(false);
        // All three listeners simply recompute the state through updateEnabled, whichever of
        // editor, area or container changed.
        manager.getEditorManager().addEditorListener(new EditorListenerAdapter() {
            @Override
            public void currentEditor(Editor currentEditor) {
                updateEnabled();
            }
        });
        
        manager.getWorkspaceManager().addEditorAreaListener(
            new WorkspaceEditorAreaListener() {
                public void currentEditorAreaChanged(
                        EditorArea oldCurrentEditorArea,
                        EditorArea newCurrentEditorArea) {
                    updateEnabled();
                }
            });
        
        manager.getWorkspaceManager().addCurrentContainerListener(
        new CurrentContainerListener() {

            public void currentContainerChanged(
                    CurrentObjectsContainer oldContainer,
                    CurrentObjectsContainer newContainer) {
                updateEnabled();
            }
        });

    }
    
    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/vertical_splitter_window");
    }
    
    private void updateEnabled() {
        // A current container that is not an Editor always disables the action, before any area is
        // inspected.
        if(manager.getWorkspaceManager().getCurrentObjectsContainer() instanceof Editor) {
            EditorArea curArea = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
            // True only when an area exists and holds two or more editors. For example, one editor
            // gives false and three give true.
            setEnabled(curArea != null && 
                    curArea.getEditorList().size() > 1);
        } else {
            setEnabled(false);
        }
    }
    
    
    public String getName() {
        return "Split Vertically";
    }
    public double getVersion() {
        return 1.0;
    }
    public String getClassKey() {
        return "splitvertically_action";
    }
	/**
	 * 60 places this after the horizontal split at 50 and before the move-to-window action at 70.
	 */
	public int getPreferredMenuLocation() {
        return 60;
    }

    public boolean isInToolBar() {
        return false;
    }

    public boolean isInMenu() {
        return true;
    }
    
    public JComponent getToolbarComponent() {
        return null;
    }

    protected void execute(ActionEvent e) {
        // The current area is re-read and re-checked here, so a call when fewer than two editors
        // are present does nothing.
        EditorArea curArea = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
        if(curArea != null && curArea.getEditorList().size() > 1) {
            // The workspace view is unzoomed before the split.
            manager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView().unZoom();
            // Uses 1 as the first argument, where the horizontal split action passes 0; both pass
            // true.
            curArea.splitArea(1, true);
        }
    }

}
