/*
 * Sort orders for guide groups; DEFAULT is the builder's starting value, and LIGHTSPEED_TOP_GROUP
 * reuses 10, so it sorts level with BIOMEDICAL_TOP_GROUP.
 */
package com.zalvevio.api.clc.workflow.guide;

public class WorkflowGuideGroupOrders {
	public static final int DEFAULT = 0;

	public static final int BIOMEDICAL_TOP_GROUP = 10;
	public static final int LIGHTSPEED_TOP_GROUP = BIOMEDICAL_TOP_GROUP;
	public static final int MICROBIAL_TOP_GROUP = 20;
}
