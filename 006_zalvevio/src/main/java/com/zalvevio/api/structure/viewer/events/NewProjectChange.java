/*
 * Event announcing a new Project; the project is both the EventObject source and a typed field
 * returned by getProject.
 */
package com.zalvevio.api.structure.viewer.events;

import com.zalvevio.api.structure.base.datatypes.Project;

public class NewProjectChange extends ViewChangedEvent {

    private static final long serialVersionUID = 1L;

    private final Project project;

    public NewProjectChange(Project p) {
        super(p);
        project = p;
    }

    public Project getProject() {
        return project;
    }
}
