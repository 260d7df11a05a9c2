package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.clc.report.combine.CombinedReportContributor;

import java.util.Comparator;

/**
 * Orders combined report contributors by ascending priority, so that contributors with a lower
 * priority add to the report first.
 */
public final class CombinedReportContributorComparator implements Comparator<CombinedReportContributor> {

    public static final CombinedReportContributorComparator INSTANCE = new CombinedReportContributorComparator();

    private CombinedReportContributorComparator() {
    }

    @Override
    public int compare(CombinedReportContributor lhs, CombinedReportContributor rhs) {
        return Double.compare(lhs.getPriority(), rhs.getPriority());
    }
}
