/*
 * Carries, as a result add-on of a workflow rewrite, pairs that couple a workflow element with a
 * list of file URLs, fixed at construction.
 */
package com.zalvevio.progene.base.workflow.control.importer;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteResultAddOn;

import java.util.Collection;
import java.util.List;

public class AutomaticImportOriginalInputElementImportFiles implements WorkflowRewriteResultAddOn {

	/**
	 * Stored as passed in and returned by the getter without copying, so later changes the caller
	 * makes to the collection show through here.
	 */
	private final Collection<Pair<WorkflowElement, List<ClcFileUrl>>> oldInputElementAndFiles;

	public AutomaticImportOriginalInputElementImportFiles(Collection<Pair<WorkflowElement, List<ClcFileUrl>>> oldInputElementAndFiles) {
		this.oldInputElementAndFiles = oldInputElementAndFiles;
	}

	public Collection<Pair<WorkflowElement, List<ClcFileUrl>>> getOldInputElementAndFiles() {
		return oldInputElementAndFiles;
	}
}
