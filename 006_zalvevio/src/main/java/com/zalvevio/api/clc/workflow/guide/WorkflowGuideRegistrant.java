package com.zalvevio.api.clc.workflow.guide;

import com.zalvevio.api.clc.workflow.guide.link.WorkflowGuideInformationLink;
import com.zalvevio.api.clc.workflow.guide.search.WorkflowGuideSearchableTerms;

import java.util.List;

public interface WorkflowGuideRegistrant {
	/**
	 * This is a separate constant from WorkflowGuideExecutable.DEFAULT_ORDER, though both are 0,
	 * so changing one leaves the other as it is.
	 */
	int DEFAULT_ORDER = 0;

	/**
	 * Returns the caption that will be shown to users.
	 * 
	 * @return The caption that will be shown to users.
	 */
	String getCaption();

	/**
	 * The executables include workflows and algos.
	 * 
	 * @return The executables.
	 */
	List<? extends WorkflowGuideExecutable> getExecutables();

	/**
	 * The parent group of the registrant.
	 * 
	 * @return The parent group of the registrant.
	 */
	WorkflowGuideGroup getGroup();

	/**
	 * The information link for the registrant.
	 * 
	 * @return The information link for the registrant, or <code>null</code>.
	 */
	default WorkflowGuideInformationLink getInformationLink() {
		return null;
	}

	/**
	 * The order of the registrant.
	 * 
	 * @return The order of the registrant.
	 */
	default int getOrder() {
		return DEFAULT_ORDER;
	}

	default WorkflowGuideSearchableTerms getSearchableTerms() {
		return WorkflowGuideSearchableTerms.NONE;
	}
}
