package com.zalvevio.api.structure.base.datatypes.events;

import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;

import java.util.EventObject;

/**
 * An event signaling that something has changed in a {@link Project}.
 * 
 * The source of all events is the {@code Project} in which something has
 * changed.
 */
public class ProjectChangedEvent extends EventObject {
    private static final long serialVersionUID = 1;

	/**
	 * All fields are final, so an event cannot change after it is built; affectedProjectItem may
	 * be null for PROJECT_LOADED.
	 */
	private final ChangeType changeType;
	private final ProjectItem affectedProjectItem;
	private final Project project;

    public enum ChangeType {
        PROJECT_LOADED, // Nothing else is set
        PROJECT_ITEM_ADDED, // affectedProjectItem is set
        PROJECT_ITEM_REMOVED, // affectedProjectItem is set
    }

	/**
	 * Create a new ProjectChangedEvent from the specified Project, with change
	 * type and an affected ProjectItem.
	 * 
	 * @param projectSource
	 *            the project changed
	 * @param changeType
	 *            the type of change affecting the project
	 * @param affectedProjectItem
	 *            the affected project item
	 */
	public ProjectChangedEvent(Project projectSource, ChangeType changeType, ProjectItem affectedProjectItem) {
		// EventObject rejects a null source with IllegalArgumentException, so a project is always
		// required.
		super(projectSource);
		this.affectedProjectItem = affectedProjectItem;
		this.changeType = changeType;
		// Duplicates the source with its concrete Project type.
		this.project = projectSource;
	}

    /**
     * Answers the project item changed. The change can be handled by the listener based on this and the changeType.
     *
     * @return the project item changed
     */
    public ProjectItem getAffectedProjectItem() {
		return affectedProjectItem;
	}

	public ChangeType getChangeType() {
		return changeType;
	}

    /**
     * Answers the project node directly affected.
     *
     * @return the project node directly affected
     */
    public Project getProject() {
		return project;
	}

    /**
     * Answers whether listeners can mark the project as dirty as a result of this. Currently this is the case for all
     * but load of the project.
     *
     * @return whether listeners can mark the project as dirty as a result of this.
     */
    public boolean makeDirty() {
		// Only loading is excluded, so every other change type, including any added later, lets
		// listeners mark the project dirty.
		return changeType != ChangeType.PROJECT_LOADED;
	}

}
