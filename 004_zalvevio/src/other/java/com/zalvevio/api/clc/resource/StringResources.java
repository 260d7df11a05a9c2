/*
 * Collects fixed user-facing message texts and support contact strings as constants, each passed
 * through StringTools.id when the class is initialised.
 */
package com.zalvevio.api.clc.resource;

import com.zalvevio.api.base.util.StringTools;

public final class StringResources {
	public static final String TRACK_ANALYSIS_INCOMPATIBLE_GENOMES = StringTools
	.id("Tracks selected for this analysis differ in chromosome sets or lengths. Genomes of tracks used in an analysis must be compatible.");
	public static final String TRACK_GENERIC_INCOMPATIBLE_GENOMES = StringTools
	.id("Track selected differs in chromosome sets or lengths. Please select a track with a compatible genome.");

	/**
	 * %1$s is a positional placeholder for the first argument when the text is filled in with
	 * String.format-style formatting, here the user named in the message.
	 */
	public static final String JOB_CANCELLED_BY_USER = StringTools
	.id("This job was cancelled by the user %1$s");

	public static final String JOB_SUSPENDED_BY_USER = StringTools
	.id("This job is suspended by the user %1$s");

	public static final String JOB_CANCELLED_REASON = StringTools
			.id("This job was cancelled due to %1$s");

	/**
	 * Has no placeholder, so it needs no format arguments.
	 */
	public static final String JOB_CANCELLED = StringTools
			.id("This job was cancelled");


	public static final String SUPPORT_URL = StringTools
	.id("https://www.vendor.example/support/contact-support");
	public static final String SUPPORT_MAIL = StringTools
	.id("support@vendor.example");
	public static final String SUPPORT_NAME = StringTools
	.id("Vendor Support");
	public static final String FINANCE_MAIL = StringTools
	.id("orders@vendor.example");
	public static final String SALES_MAIL = StringTools
	.id("sales@vendor.example");


	/**
	 * Private constructor: the class only holds constants and cannot be instantiated from outside.
	 */
	private StringResources() {
	}
}
