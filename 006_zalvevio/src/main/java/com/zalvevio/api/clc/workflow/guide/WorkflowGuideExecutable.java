package com.zalvevio.api.clc.workflow.guide;

import com.zalvevio.api.clc.workflow.guide.caption.WorkflowGuideStructuredCaption;
import com.zalvevio.api.clc.workflow.guide.search.WorkflowGuideSearchableTerms;

/**
 * Shared by WorkflowGuideAlgo and WorkflowGuideWorkflow, so changing a default here changes both.
 */
public interface WorkflowGuideExecutable {
	/**
	 * Executables that do not override getOrder all share this value, 0.
	 */
	int DEFAULT_ORDER = 0;

	/**
	 * Returns the caption that will be shown to users.
	 * 
	 * @return The caption that will be shown to users.
	 */
	String getCaption();

	/**
	 * Returns an optional structured caption.
	 * 
	 * @return An optional structured caption.
	 */
	default WorkflowGuideStructuredCaption getStructuredCaption() {
		return WorkflowGuideStructuredCaption.NONE;
	}

	/**
	 * The order of the executable.
	 *
	 * @return The order of the executable.
	 */
	default int getOrder() {
		return DEFAULT_ORDER;
	}

	/**
	 * Additional terms to be used for searching the executable.
	 *
	 * @return Additional terms to be used for searching the executable.
	 */
	default WorkflowGuideSearchableTerms getSearchableTerms() {
		return WorkflowGuideSearchableTerms.NONE;
	}
}
