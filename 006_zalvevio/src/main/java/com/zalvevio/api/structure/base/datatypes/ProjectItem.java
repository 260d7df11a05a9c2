package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.events.EventListener;
import com.zalvevio.api.structure.base.datatypes.events.ProjectItemChangedEvent;

import java.util.List;

/**
 * Data structure that can be put in a Project and displayed as a data object in the project view.
 *
 * <p>To visualize tree structures, an item can implement methods that return a parent and a list of children.
 */
public interface ProjectItem {

    /**
     * Removes this project item from the specified project.
     *
     * @param project the project
     */
    void removeFrom(Project project);

    /**
     * Adds this project item to the specified project.
     *
     * @param project the project
     */
    void addTo(Project project);

    /**
     * Returns whether this project item can be copied.
     *
     * @return true if this project item can be copied
     */
    boolean canCopy();

    /**
     * Returns the display name of this project item.
     *
     * @return the display name of this project item.
     */
    String getDisplayName();

    /**
     * Returns true if a user should be warned before indirect deletion of this item.
     *
     * @return true if a warning should be displayed before deletion.
     */
    boolean warnBeforeIndirectDeletion();

    /**
     * Allows checking for dependencies by traversing the dependency tree.
     *
     * @param projectItem the item that this item may depend on.
     * @return true if this item depends on projectItem.
     */
    boolean dependsOn(ProjectItem projectItem);

    /**
     * Allows checking for dependencies.
     *
     * @param atoms a list that this item may depend on.
     * @return true if parts of the item are represented by the atoms in the list
     */
    boolean dependsOn(List<Atom> atoms);

    /**
     * Returns the parent project item of this project item.
     *
     * @return the parent of this project item
     */
    ProjectItem getProjectItemParent();

    /**
     * Returns the children of this project item. This can be a dynamic list.
     *
     * @return the children of this project item
     */
    List<? extends ProjectItem> getProjectItemChildren();

    /**
     * Notifies listeners that this project item was renamed.
     */
    void emitProjectItemRenamed();

    /**
     * Removes the given item-changed listener from this project item.
     *
     * @param projectItemChangedEvent the listener to remove
     */
    void removeProjectItemChangedListener(EventListener<? super ProjectItemChangedEvent> projectItemChangedEvent);

    /**
     * Removes all item-changed listeners from this project item.
     */
    void removeProjectItemChangedListeners();

    /**
     * Listeners added here receive the events passed to emitProjectItemChanged.
     */
    void addProjectItemChangedListener(EventListener<? super ProjectItemChangedEvent> listener);

    /**
     * Delivers the change to every listener added through addProjectItemChangedListener.
     */
    void emitProjectItemChanged(ProjectItemChangedEvent change);

    /**
     * Groups this item has been added to through addProjectItemGroup.
     */
    List<ProjectItemGroup> getProjectItemGroupList();

    /**
     * Records that this item belongs to the given group. removeProjectItemGroup undoes it.
     */
    void addProjectItemGroup(ProjectItemGroup projectItemGroup);

    void removeProjectItemGroup(ProjectItemGroup projectItemGroup);

    /**
     * The value is set through setVisualizationID and reset by clearVisualizationID.
     */
    int getVisualizationID();

    void setVisualizationID(int visualizationID);

    void clearVisualizationID();

}
