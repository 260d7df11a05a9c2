/*
 * Holds shared user-facing text constants: genome-compatibility errors for tracks, job
 * cancellation and suspension notices, and contact mail addresses. Each value is passed through
 * StringTools.id. The positional %1$s markers follow java.util.Formatter syntax, so callers fill
 * in the user name or reason with String.format.
 */
package com.zalvevio.api.clc.resource;

import com.zalvevio.api.base.util.StringTools;

public final class StringResources {

    /* tracks */
    public static final String TRACK_ANALYSIS_INCOMPATIBLE_GENOMES = StringTools.id("Tracks selected for this analysis differ in chromosome sets or lengths. Genomes of tracks used in an analysis must be compatible.");
    public static final String TRACK_GENERIC_INCOMPATIBLE_GENOMES = StringTools.id("Track selected differs in chromosome sets or lengths. Please select a track with a compatible genome.");

    public static final String JOB_CANCELLED_BY_USER = StringTools.id("This job was cancelled by the user %1$s");
    public static final String JOB_SUSPENDED_BY_USER = StringTools.id("This job is suspended by the user %1$s");

    public static final String JOB_CANCELLED_REASON = StringTools.id("This job was cancelled due to %1$s");
    public static final String JOB_CANCELLED = StringTools.id("This job was cancelled");

    /* support mail */
    public static final String SUPPORT_MAIL = StringTools.id("support@vendor.example");
    public static final String FINANCE_MAIL = StringTools.id("orders@vendor.example");
    public static final String SALES_MAIL = StringTools.id("sales@vendor.example");

    /**
     * The private constructor prevents instances, because the class only holds constants.
     */
    private StringResources() {
    }
}
