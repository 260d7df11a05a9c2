/*
 * Priority values for contributors; section builders share the default of zero, and the other two
 * values sit one below and one above it.
 */
package com.zalvevio.api.clc.report.combine;

public class CombinedReportContributorPriorities
{
    public static final double DEFAULT_PRIORITY = 0.0;

    public static final double SECTION_BUILDER_PRIORITY = 0.0;

    public static final double BEFORE_SECTION_BUILDERS = -1.0;

    public static final double AFTER_SECTION_BUILDERS = +1.0;
}
