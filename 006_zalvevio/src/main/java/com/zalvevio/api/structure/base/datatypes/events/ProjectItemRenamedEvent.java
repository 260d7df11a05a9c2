/*
 * Event signalling that a project item was renamed. It keeps the item in its own final field and
 * overrides getProjectItem to return that field.
 */
package com.zalvevio.api.structure.base.datatypes.events;

import com.zalvevio.api.structure.base.datatypes.ProjectItem;

public class ProjectItemRenamedEvent extends ProjectItemChangedEvent {
	private static final long serialVersionUID = 1L;

	private final ProjectItem projectItem;

	public ProjectItemRenamedEvent(ProjectItem item) {
		super(item);
		this.projectItem = item;
	}


	@Override
	public ProjectItem getProjectItem() {
		return projectItem;
	}

}
