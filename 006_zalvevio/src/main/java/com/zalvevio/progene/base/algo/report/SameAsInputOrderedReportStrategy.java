/*
 * Implements OrderedReportStrategy as the identity: getOrdered returns the very list it receives,
 * and SAME_AS_INPUT provides one shared stateless instance.
 */
package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.free.datatypes.report.Report;

import java.util.List;

public class SameAsInputOrderedReportStrategy implements OrderedReportStrategy {

    public static final OrderedReportStrategy SAME_AS_INPUT = new SameAsInputOrderedReportStrategy();

    @Override
    public List<? extends Report> getOrdered(List<? extends Report> inputOrderedReports) {
        return inputOrderedReports;
    }

}
