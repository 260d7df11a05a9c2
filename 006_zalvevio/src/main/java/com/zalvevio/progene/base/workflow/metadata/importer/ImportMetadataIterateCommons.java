/*
 * Predicates that recognise metadata-import elements by their command id, and connections that
 * lead from such an element into an iterate action.
 */
package com.zalvevio.progene.base.workflow.metadata.importer;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;

/**
 * Common code for the {@link ImportMetadataInWorkflowRewriteContributor}
 */

public class ImportMetadataIterateCommons {

	public static boolean isImportMetadata(final WorkflowElement element) {
		return "workflow_import_metadata".equals(element.getCommandId());
	}
	
	/**
	 * True only when the source is an import element and the target is an iterate action.
	 */
	public static boolean isImportMetadataToIterate(final WorkflowConnection connection) {
		if (!isImportMetadata(connection.getSource())) {
			return false;
		}
		
		if (!WorkflowBaseTool.isIterateAction(connection.getTarget())) {
			return false;
		}
		
		return true;
	}
	
}
