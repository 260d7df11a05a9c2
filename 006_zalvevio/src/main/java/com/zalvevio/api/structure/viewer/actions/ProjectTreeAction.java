package com.zalvevio.api.structure.viewer.actions;

import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.viewer.editors.ProjectTree;
import com.zalvevio.api.structure.viewer.objects.Molecule3D;
import com.zalvevio.api.structure.viewer.objects.Object3D;

import java.util.List;

/**
 * Call setContext before use and cleanup afterwards. appliesToContext decides visibility for the
 * current tree selection.
 */
public interface ProjectTreeAction {

    public void setContext( Project project, ProjectTree tree );

    // Should be called after the action is done to avoid memory leaks.
    public void cleanup();

    // Should return true if this action is applicable in this context.
    public boolean appliesToContext( List<Molecule3D> molecules, List<Object3D> selected, boolean multiSelect );

    public int getPosition();

    public List<Class<? extends Object3D>> getDoubleClickHandledObject3Ds();

    public boolean showAsButton();

    /**
     * Builds an instance bound to the given workbench, project and tree, rather than rebinding
     * this one.
     */
    public ProjectTreeAction createCopyWithContext( WorkbenchManager wb, Project project, ProjectTree tree );

    public AbstractProjectTreeAction.ProjectTreeGroup getSubGroup();
}
