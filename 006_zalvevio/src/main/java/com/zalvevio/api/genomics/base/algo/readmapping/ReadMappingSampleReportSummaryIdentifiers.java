/*
 * Builds the keys under which read mapping sample summary values are registered, each by passing
 * the read mapping command key and a fixed field name to SummaryClassKeys.
 */
package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.clc.report.summary.support.SummaryClassKeys;
import com.zalvevio.api.server.command.client.PublicCommandKeys;

public class ReadMappingSampleReportSummaryIdentifiers {

    /**
     * Shared first argument for all four keys below, tying them to the read mapping command.
     */
    private static final String ALGO_CLASS_KEY = PublicCommandKeys.READ_MAPPING_COMMAND_KEY;

    /**
     * Computed once, when the class loads.
     */
    public static final String NUMBER_OF_READS = SummaryClassKeys.getSummaryRegistrantClassKey(ALGO_CLASS_KEY, "number_of_reads");
    public static final String AVEGAGE_LENGTH = SummaryClassKeys.getSummaryRegistrantClassKey(ALGO_CLASS_KEY, "average_length");
    public static final String PERCENTAGE_MAPPED = SummaryClassKeys.getSummaryRegistrantClassKey(ALGO_CLASS_KEY, "percentage_of_mapped_reads");
    public static final String PERCENTAGE_MAPPED_PAIRS = SummaryClassKeys.getSummaryRegistrantClassKey(ALGO_CLASS_KEY, "percentage_in_pairs");
}
