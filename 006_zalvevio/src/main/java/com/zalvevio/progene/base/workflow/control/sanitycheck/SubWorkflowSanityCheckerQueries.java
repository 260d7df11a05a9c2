/*
 * Tells the sanity checker which elements count as importers.
 */
package com.zalvevio.progene.base.workflow.control.sanitycheck;

import com.zalvevio.api.base.workflow.WorkflowElement;

public interface SubWorkflowSanityCheckerQueries
{
	boolean isImporter(WorkflowElement element);
}
