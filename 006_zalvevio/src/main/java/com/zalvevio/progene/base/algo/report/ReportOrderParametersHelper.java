/*
 * Defines the two parameters that choose how reports are ordered, and applies them. The
 * constructor registers a mandatory mode key that defaults to BY_INPUT and a multi-valued order
 * key of report type strings, both set to be ignored in workflows. getOrdered reads the mode on
 * each call: BY_INPUT returns the input list itself, and EXPLICIT ranks each report by where its
 * type string appears in the order key and returns a new sorted list. asOrderedReportStrategy
 * exposes the same behaviour through the OrderedReportStrategy interface.
 */
package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;
import com.zalvevio.api.free.datatypes.report.Report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportOrderParametersHelper {

    public static final String ORDER_WIZARD_STEP = "Set order";
    private static final WorkflowSettingsForKey WORKFLOW_SETTINGS = WorkflowSettingsForKey
            .begin()
            .ignoreInWorkflows(true)
            .finish();

    public final ParameterGroup group =
            ParameterGroup.singleChildOf("order", ORDER_WIZARD_STEP, "Order of sections");
    public final ParameterGroup specifyOrderGroup =
            ParameterGroup.childOf(group, "Specify order");

    public final EnumKey<ReportOrderMode> mode;
    
    public final ReportOrderKey order;

    /**
     * Created once per helper; it calls back into this helper, so it follows whatever mode value
     * is current at call time.
     */
    private final OrderedReportStrategy orderedReportStrategy =
            new ReportOrderParametersHelperAsOrderedReportStrategy();
    
    public ReportOrderParametersHelper(AlgoParametersInterpreter owner) {
        mode = Keys.newEnumKey(owner, "order-mode", ReportOrderMode.class)
                .labelled("Order mode")
                .inGroup(group)
                .mandatory()
                .defaultsTo(ReportOrderMode.BY_INPUT)
                .workflowSettings(WORKFLOW_SETTINGS)
                .done();
        // Zero values are allowed, in which case EXPLICIT mode gives every report a null rank.
        order = new ReportOrderKeyBuilder(owner, "order")
                .withMultiplicity(0, Integer.MAX_VALUE)
                .inGroup(specifyOrderGroup)
                .workflowSettings(WORKFLOW_SETTINGS)
                .done();
    }
    
    public List<? extends Key<?>> getOrderKeys() {
        return List.of(mode, order);
    }

    public boolean isEnabled(Key<?> key) {
        // The order list only matters in EXPLICIT mode, so its key is disabled otherwise; every
        // other key is reported as enabled.
        if (order.equals(key)) {
            return mode.get() == ReportOrderMode.EXPLICIT;
        } else {
            return true;
        }
    }

    public List<? extends Report> getOrdered(List<? extends Report> inputOrderedReports) {
        ReportOrderMode orderMode = mode.get();
        switch (orderMode) {
            case BY_INPUT: {
                // Returns the caller's list instance itself, not a copy.
                return inputOrderedReports;
            }
            case EXPLICIT: {
                return getExplicitlyOrdered(inputOrderedReports);
            }
            default: {
                throw new IllegalArgumentException("Unexpected mode " + orderMode);
            }
        }
    }

    private List<? extends Report> getExplicitlyOrdered(List<? extends Report> inputOrderedReports) {
        // Caches ranks per report type, including misses stored as null, so indexOf runs once per
        // distinct type; containsKey is used so that a cached null is told apart from an absent
        // entry.
        Map<CombinableReportType, Integer> reportTypeToRank = new HashMap<>(); // report type -> rank
        List<String> orderStrings = order.getAll();
        List<ReportWithRank> withRanks = new ArrayList<>(inputOrderedReports.size());
        for (Report report : inputOrderedReports) {
            Integer rank = null;
            if (CombinableReportType.isValid(report)) {
                CombinableReportType reportType = CombinableReportType.forReport(report);
                if (reportTypeToRank.containsKey(reportType)) {
                    rank = reportTypeToRank.get(reportType);
                } else {
                    // indexOf finds the first occurrence, so a type listed twice is ranked by its
                    // earlier position. A type that is not listed, or a report that is not valid
                    // for CombinableReportType, gets a null rank.
                    int index = orderStrings.indexOf(reportType.getAsString());
                    if (index >= 0) {
                        rank = index;
                    }
                    reportTypeToRank.put(reportType, rank);
                }
            }
            withRanks.add(new ReportWithRank(report, rank));
        }
        // Collections.sort is stable, so reports the comparator finds equal, such as several of
        // one type, keep their input order. Example: order ["B","A"] with reports of types A, B, A
        // gives ranks 1, 0, 1.
        Collections.sort(withRanks, new ByOptionalRankComparator<ReportWithRank>() {
            @Override
            protected Integer getRank(ReportWithRank o) {
                return o.getRank();
            }
        });
        List<Report> ordered = new ArrayList<>(withRanks.size());
        for (ReportWithRank withRank : withRanks) {
            ordered.add(withRank.getReport());
        }
        return ordered;
    }

    public OrderedReportStrategy asOrderedReportStrategy() {
        return orderedReportStrategy;
    }

    
    /**
     * Non-static so that it can delegate to the enclosing helper's getOrdered.
     */
    private class ReportOrderParametersHelperAsOrderedReportStrategy implements OrderedReportStrategy {

        @Override
        public List<? extends Report> getOrdered(List<? extends Report> inputOrderedReports) {
            return ReportOrderParametersHelper.this.getOrdered(inputOrderedReports);
        }
    
    }
    
    /**
     * Pairs a report with its nullable rank so that sorting moves each rank together with its
     * report.
     */
    private static class ReportWithRank {
        private final Report report;
        private final Integer rank;

        public ReportWithRank(Report report, Integer rank) {
            this.report = report;
            this.rank = rank;
        }

        public Report getReport() {
            return report;
        }
        
        public Integer getRank() {
            return rank;
        }
        
    }
    
}
