/*
 * Immutable holder pairing an imported Project with a label and a count; StructureGeneratorTask,
 * for example, returns an error label and zero when no generator starts.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.structure.base.datatypes.Project;

public class ImportResult {
	private final Project project;
	private final String label;
	private final int count;
	
	public ImportResult(Project project, String label, int count) {
		this.project = project;
		this.label = label;
		this.count = count;
	}
	
	public Project getProject() {
		return project;
	}
	
	public String getLabel() {
		return label;
	}
	
	public int getCount() {
		return count;
	}
}
