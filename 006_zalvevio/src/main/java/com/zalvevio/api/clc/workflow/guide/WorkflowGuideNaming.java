/*
 * Holds the display caption of the guide as a constant.
 */
package com.zalvevio.api.clc.workflow.guide;

public class WorkflowGuideNaming {
	public static final String GUIDE_CAPTION = "QIAseq Panel Analysis Assistant";
}
