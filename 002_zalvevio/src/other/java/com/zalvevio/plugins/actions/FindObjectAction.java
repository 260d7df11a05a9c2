/*
 * Provides a menu action that selects the object shown in the current editor in the current
 * navigator. The action starts disabled. A listener registered in init then enables it only while
 * the workspace's current container is an Editor. init also adds it to the view-maximize action
 * group.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public class FindObjectAction extends ClcAction {
    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 7017638682267743490L;

    /**
     * Applicability depends only on the enabled state, not on the classes passed in.
     */
    public boolean appliesTo(Class<?>[] classes) {
        return this.isEnabled();
    }

    public String getName() {
        return "Find in Navigation Area";
    }

    public double getVersion() {
        return 1.0D;
    }

    public String getClassKey() {
        return "find_object";
    }

    public int getPreferredMenuLocation() {
        return 20;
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

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/find_in_project");
    }

    public void init(WorkbenchManager manager) {
        super.init(manager);
        // Stays disabled until the container listener reports an Editor as the current container.
        this.setEnabled(false);
        manager.getWorkspaceManager().addCurrentContainerListener(new CurrentContainerListener() {
            public void currentContainerChanged(CurrentObjectsContainer previousContainer, CurrentObjectsContainer currentContainer) {
                FindObjectAction.this.setEnabled(currentContainer instanceof Editor);
            }
        });
        StaticActionGroupDefinitions.VIEW_MAXIMIZE_GROUP.addAction(this);
    }

    /**
     * Does nothing when there is no current editor or the editor shows no object.
     */
    protected void execute(ActionEvent event) {
        Editor currentEditor = this.manager.getEditorManager().getCurrentEditor();
        if (currentEditor != null) {
            ClcObject object = currentEditor.getObject();
            if (object != null) {
                this.manager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator().setSelectedStructure(object);
            }
        }

    }
}
