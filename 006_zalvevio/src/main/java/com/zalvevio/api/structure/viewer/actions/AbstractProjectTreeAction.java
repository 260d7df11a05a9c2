/*
 * Base for actions offered in the project tree. setContext hands a subclass the project and tree
 * to work on, and cleanup clears both references so the action holds neither afterwards.
 * Subclasses inherit these defaults: the action is listed in the menu but not the toolbar, accepts
 * any type list, handles no double-clicked Object3D types and is placed in the STRUCTURE_TOOLS
 * group. ProjectTreeGroup gives each group its display name.
 */
package com.zalvevio.api.structure.viewer.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.viewer.editors.ProjectTree;
import com.zalvevio.api.structure.viewer.objects.Object3D;

import java.util.Collections;
import java.util.List;

/**
 * Base class for ProjectTree action plugins.
 */
public abstract class AbstractProjectTreeAction extends ClcAction implements ProjectTreeAction {

    public static final String ID = "com.zalvevio.api.structure.viewer.actions.AbstractProjectTreeAction";

    private static final long serialVersionUID = 1L;

    /**
     * The group in the project tree in which this action should be shown.
     */
    public static enum ProjectTreeGroup {

        SEQUENCE_TOOLS("Sequence tools"),
        LIGAND_TOOLS("Ligand tools"),
        STRUCTURE_TOOLS("Structure tools");
        private String name;

        private ProjectTreeGroup(String name) {
            this.name = name;
        }

        public String getDisplayName() {
            return name;
        }

        /**
         * Returns whether the group is per default expanded in the ProjectTree
         */
        public boolean expandedPerDefault() {
            // Constant true, so every group reports itself as expanded.
            return true;
        }
    }
    /**
     * Context members *
     */
    protected Project project;
    protected ProjectTree tree;

    /**
     * Calls the superclass init directly, so an init override in a subclass is not run on this
     * path.
     */
    protected void initWithoutRegistering(WorkbenchManager manager) {
        super.init(manager);
    }

    @Override
    public void setContext(Project project, ProjectTree tree) {
        // These checks run only with assertions enabled; otherwise null values are stored
        // unchecked.
        assert project != null;
        assert tree != null;
        this.project = project;
        this.tree = tree;
    }

    @Override
    public void cleanup() {
        project = null;
        tree = null;
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public boolean appliesTo(Class<?>[] typeList) {
        return true;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    public boolean isInToolBar() {
        return false;
    }

    @Override
    public List<Class<? extends Object3D>> getDoubleClickHandledObject3Ds() {
        // An empty list means no Object3D type triggers this action on double-click unless a
        // subclass overrides it.
        return Collections.emptyList();
    }

    @Override
    public ProjectTreeGroup getSubGroup() {
        return ProjectTreeGroup.STRUCTURE_TOOLS;
    }
}
