/*
 * Turns configured quality-control summary elements into at most one evaluated result per summary
 * class key, and renders those results as a "Quality control" table in a report.
 * determineSummaryElements maps each configured element to its registrant and to the report types
 * that registrant reads. It then matches the supplied (report type, sample) pairs against those
 * types and passes each class key, with its samples, to generateSummaryElementsBasicReports. That
 * method evaluates every element on every sample, requires the values to agree, and picks a
 * failed, passed, unavailable or unset status, or drops the key. addToReport writes the resulting
 * QcSummaryElement list through buildSummaryTable, where a SectionBuilderPredicate decides which
 * of the four columns appear. The only instance state is the configured element collection; all
 * other methods are static and work only on their arguments.
 */
package com.zalvevio.genomics.base.algo.samplereport;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.builder.ReportCompositeElementBuilder;
import com.zalvevio.api.clc.report.builder.ReportTableElementBuilder;
import com.zalvevio.api.clc.report.combine.CombinedReportIdentifiers;
import com.zalvevio.api.clc.report.combine.SectionBuilderPredicate;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.format.ReportTableCellValueFormatter;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryEvaluation;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryOperator;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryRegistrant;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryValue;
import com.zalvevio.api.clc.report.summary.SummaryElementCalculatorInput;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;
import com.zalvevio.progene.base.algo.report.CombinableReportType;
import com.zalvevio.progene.base.algo.report.ReportRetypingTools;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Holds the configured elements for determineSummaryElements; table building and evaluation are
 * static helpers reached through addToReport and determineSummaryElements.
 */
final public class SampleReportSummarySectionBuilder {

    /**
     * Receives info messages for evaluations that throw and for value numbers that are neither
     * Double nor Long.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, SampleReportSummarySectionBuilder.class);

    /**
     * Column header labels; buildSummaryTable pairs each with a CombinedReportIdentifiers id, and
     * the predicate is asked about the id, not the label.
     */
    public static final String COL_QC_NAME = "Summary item"; //NON-NLS
    public static final String COL_QC_REPORT_TYPE = "Report type"; //NON-NLS
    public static final String COL_VALUE = "Value"; //NON-NLS
    public static final String COL_QC_THRESHOLD = "Threshold"; //NON-NLS

    /**
     * Background of the value cell for a row whose status is PASSED.
     */
    public static final Color OK_COLOR = new Color(164,  228, 136);
    /**
     * Null means no color: buildSummaryTable skips color() when a status returns null, so unset
     * and unavailable rows keep the default cell look.
     */
    public static final Color NONE_COLOR = null;

    /**
     * Elements as configured; several may share a class key, and each is evaluated separately
     * before the results are merged per key.
     */
    private final Collection<? extends ReportSummaryElement> configuredSummaryElements;

    /**
     * Stores the collection reference as given, so determineSummaryElements iterates whatever the
     * caller's collection holds at call time.
     */
    SampleReportSummarySectionBuilder(
            Collection<? extends ReportSummaryElement> configuredSummaryElements) {
        this.configuredSummaryElements = configuredSummaryElements;
    }

    /**
     * Returns at most one QcSummaryElement per class key that has a registrant and matches at
     * least one supplied report. It works in three passes: index the configured elements by class
     * key and by the report types their registrant reads, group the supplied samples under every
     * class key that reads their type, then evaluate each group. A value disagreement raises
     * AlgoWarningException, and no list is returned. Keys whose evaluation yields null are left
     * out.
     */
    public List<? extends QcSummaryElement> determineSummaryElements(List<Pair<CombinableReportType, SampleIdentifier>> reportsForQc) throws AlgoException {
        // The first index maps a class key to the elements configured with it; the second maps a
        // report type to the class keys that read it, so a type read by several registrants lists
        // several keys.
        MapOfLists<String, ReportSummaryElement> classKeyToConfiguredElements = MapOfLists.createEmpty();
        MapOfLists<CombinableReportType, String> reportTypeToClassKeyForConfiguredElements = MapOfLists.createEmpty();

        Set<SampleReportSummaryRegistrant> registrants = new LinkedHashSet<>();
        for (ReportSummaryElement summaryElement : configuredSummaryElements) {
            final String classKey = summaryElement.getClassKey();
            // Elements whose class key has no registrant are ignored completely: they are never
            // indexed and so can never produce a row.
            final SampleReportSummaryRegistrant registrant = SampleReportSummaryRegistrantLookup.getRegistrant(classKey);
            if (registrant != null) {
                classKeyToConfiguredElements.add(classKey, summaryElement);
                final List<? extends ReportIdentifier> reportIdentifiers = registrant.getReportIdentifiers();
                for (ReportIdentifier reportIdentifier : reportIdentifiers) {
                    CombinableReportType reportType;
                    // A retyped class key ties the summary to a user-defined report type, so the
                    // index key carries that user type; otherwise the plain type from the
                    // registrant's identifier is used. The later lookup by a report's type finds
                    // only keys stored under that same type.
                    if (ReportRetypingTools.isKeyForRetyped(classKey)) {
                        ReportRetypingTools.ParsedRetypedKey parsed = ReportRetypingTools.parseRetyped(classKey);
                        String userReportType = parsed.getUserReportType();
                        reportType = CombinableReportType.withUserType(reportIdentifier, userReportType);
                    } else {
                        reportType = CombinableReportType.forType(reportIdentifier);
                    }

                    reportTypeToClassKeyForConfiguredElements.add(reportType, classKey);
                }
                registrants.add(registrant);
            }
        }

        SampleReportSummaryRegistrantLookup.SampleReportSummaryRegistrantClassKeyByOrderOfRegistryComparator comparator = new SampleReportSummaryRegistrantLookup.SampleReportSummaryRegistrantClassKeyByOrderOfRegistryComparator();

        // Where several class keys read the same report type, their list is sorted with the
        // lookup's comparator before samples are grouped under them.
        for (List<String> classKeys : reportTypeToClassKeyForConfiguredElements.asMap().values()) {
            if (classKeys.size() > 1) {
                Collections.sort(classKeys, comparator);
            }
        }

        MapOfLists<String, SampleIdentifier> classKeyForConfiguredToReports = MapOfLists.createEmpty();

        // Each supplied sample is added under every class key that reads its report type, so one
        // sample can feed several summary rows.
        for (Pair<CombinableReportType, SampleIdentifier> pair : reportsForQc) {
            CombinableReportType reportType = pair.left();
            List<String> classKeys = reportTypeToClassKeyForConfiguredElements.get(reportType);

            SampleIdentifier sample = pair.right();

            for (String classKey : classKeys) {
                classKeyForConfiguredToReports.add(classKey, sample);
            }
        }

        List<QcSummaryElement> result = new ArrayList<>();

        // One evaluation group per class key: all elements configured with that key, evaluated
        // against all samples found for it.
        for (Map.Entry<String, List<SampleIdentifier>> entry : classKeyForConfiguredToReports.asMap().entrySet()) {
            final String classKey = entry.getKey();
            final List<ReportSummaryElement> summaryElements = classKeyToConfiguredElements.get(classKey);
            final List<SampleIdentifier> samples = entry.getValue();
            final QcSummaryElement summaryElementsBasicReports = generateSummaryElementsBasicReports(classKey, summaryElements, samples);
            // Null means the key had thresholds enabled but no passed or failed result, and
            // missing values are not shown.
            if (summaryElementsBasicReports != null) {
                result.add(summaryElementsBasicReports);
            }
        }

        return result;
    }

    /**
     * Writes the summary table into the given composite builder. It returns a single pair of the
     * section key and the distinct samples behind the shown values; the set removes duplicates
     * when one sample backs several rows. An empty element list still builds the section, with
     * header columns but no rows.
     */
    public static Collection<Pair<String, Set<SampleIdentifier>>> addToReport(List<? extends QcSummaryElement> summaryElements, ReportCompositeElementBuilder subSectionBuilder, SectionBuilderPredicate sectionBuilderPredicate) {
        final ReportCompositeElementBuilder topSection = subSectionBuilder;

        buildSummaryTable(summaryElements, topSection, sectionBuilderPredicate);

        Set<SampleIdentifier> sampleIdentifiers = summaryElements.stream().map(QcSummaryElement::getSampleIdentifier).collect(Collectors.toSet());

        return Collections.singleton(Pair.of("qiagen.gxwb.qc.summary.section", sampleIdentifiers));
    }

    /**
     * Opens a nested composite captioned "Quality control" and fills it with either the
     * all-columns-deselected content or one table row per element; the composite is closed in both
     * cases.
     */
    private static void buildSummaryTable(List<? extends QcSummaryElement> summaryResult, ReportCompositeElementBuilder topSection, SectionBuilderPredicate sectionBuilderPredicate) {
        final ReportCompositeElementBuilder summarySection = topSection.beginComposite();
        summarySection.caption("Quality control");

        // Each column is asked about separately under the same section key. The same four flags
        // later decide both which headers exist and which cells each row gets, so they must stay
        // paired or cells would land under the wrong header.
        boolean includeQcName = sectionBuilderPredicate.testTableColumn("sample.report.qc.summary.section", CombinedReportIdentifiers.SUMMARY_NAME);
        boolean includeReportType = sectionBuilderPredicate.testTableColumn("sample.report.qc.summary.section", CombinedReportIdentifiers.SUMMARY_REPORT_TYPE);
        boolean includeValue = sectionBuilderPredicate.testTableColumn("sample.report.qc.summary.section", CombinedReportIdentifiers.SUMMARY_VALUE);
        boolean includeThreshold = sectionBuilderPredicate.testTableColumn("sample.report.qc.summary.section", CombinedReportIdentifiers.SUMMARY_QC_THRESHOLD);
        // With every column turned off, no table is started at all, and SectionBuilderUtils adds
        // its deselected-columns content instead.
        if (!includeQcName && !includeReportType && !includeValue && !includeThreshold) {
            SectionBuilderUtils.addAllColumnsDeselected(summarySection);
        } else {
            ReportTableElementBuilder table = summarySection.beginTable();
            table.identifier(SampleReportIdentifiers.SUMMARY_TABLE);

            if (includeQcName)
                table.column(COL_QC_NAME, CombinedReportIdentifiers.SUMMARY_NAME);

            if (includeReportType)
                table.column(COL_QC_REPORT_TYPE, CombinedReportIdentifiers.SUMMARY_REPORT_TYPE);

            if (includeValue)
                table.column(COL_VALUE, CombinedReportIdentifiers.SUMMARY_VALUE);

            if (includeThreshold)
                table.column(COL_QC_THRESHOLD, CombinedReportIdentifiers.SUMMARY_QC_THRESHOLD);

            for (QcSummaryElement summary : summaryResult) {
                // Rows are identified by class key, which is unique per row because
                // determineSummaryElements yields at most one element per key.
                ReportTableElementBuilder.RowBuilder rowBuilder = table.beginRow().identifier(new ReportTableRowIdentifier(summary.getSummaryClassKey()));
                if (includeQcName)
                    rowBuilder.stringCell(summary.getSummaryName());

                if (includeReportType)
                    rowBuilder.stringCell(summary.getReportType());

                // The value is read before the column checks because the threshold column also
                // needs it, to pick the number format.
                final SampleReportSummaryEvaluation evaluation = summary.getEvaluation();
                final SampleReportSummaryValue value = evaluation.getValue();

                if (includeValue) {
                    ReportTableElementBuilder.CellBuilder valueCellBuilder = rowBuilder.beginCell();
                    // Color comes from the status, not the value: PASSED gives OK_COLOR, a failure
                    // gives its severity's color, and unset and unavailable give none.
                    final Color color = summary.getStatus().getColor();
                    if (color != null) {
                        valueCellBuilder.color(color);
                    }

                    // Double values become decimal cells and Long values become integer cells, so
                    // the report formats them by type. Any other Number is logged and shown as its
                    // toString text, and a missing value yields a null string cell.
                    if (value != null && value.getNumber() != null) {
                        final Number n = value.getNumber();
                        if (n instanceof Double) {
                            valueCellBuilder.decimal((Double) n);
                        } else if (n instanceof Long) {
                            valueCellBuilder.integer((Long) n);
                        } else {
                            LOGGER.info("Unexpected number from " + summary.getSummaryClassKey() + ": " + value);
                            valueCellBuilder.string(value.toString());
                        }
                    } else {
                        valueCellBuilder.string(null);
                    }

                    valueCellBuilder.finishCell();
                }

                if (includeThreshold) {
                    // Thresholds are the operator and qcValue of each element behind the status:
                    // the failing ones at the reported severity, the strictest passing ones, or
                    // none for an unset threshold.
                    final List<OperatorAndThreshold> operatorsAndThresholds = summary.getOperatorsAndThresholds();
                    if (operatorsAndThresholds.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (OperatorAndThreshold operatorAndThreshold : operatorsAndThresholds) {
                            if (sb.length() > 0)
                                sb.append(", ");

                            // Each threshold is formatted like the row value: for a Long value,
                            // threshold text 30 goes through the default long format, and a
                            // decimal value uses the default decimal format. Two thresholds are
                            // joined as "<display> <threshold>, <display> <threshold>".
                            final String formattedQc = formatQcValue(value, operatorAndThreshold.getQcValue());
                            sb.append(operatorAndThreshold.getOperator().getDisplay()).append(" ").append(formattedQc);
                        }
                        rowBuilder.stringCell(sb.toString());
                    } else {
                        // An empty threshold list still emits a cell, so the row keeps one cell
                        // per declared column.
                        rowBuilder.stringCell(null);
                    }
                }

                rowBuilder.finishRow();
            }

            table.finishTable();
        }

        summarySection.finishComposite();
    }

    /**
     * Computes one status for a class key. Every configured element is evaluated on every sample;
     * for each element the samples must agree, and the first result stands for that element; then
     * the element results must agree with each other. The status is the first severity, in
     * worst-first order, that has any failed element; else PASSED if any element passed; else
     * UNAVAILABLE or null when some element has QC enabled; else UNSET_THRESHOLD.
     */
    private static QcSummaryElement generateSummaryElementsBasicReports(String classKey, Collection<? extends ReportSummaryElement> summaryElements, Collection<? extends SampleIdentifier> reports) throws AlgoException {
        final SampleReportSummaryRegistrant summaryRegistrant = SampleReportSummaryRegistrantLookup.getRegistrant(classKey);
        if (summaryRegistrant == null) {
            // Unchecked, unlike the declared AlgoException, so a missing registrant ends the whole
            // determineSummaryElements call instead of skipping the key.
            throw new IllegalStateException("Failed to look up summary registrant with key " + classKey);
        }

        Collection<SummaryElementAndEvaluation> evaluations = new ArrayList<>(summaryElements.size());
        for (ReportSummaryElement summaryElement : summaryElements) {
            Collection<SummaryElementAndEvaluation> evaluationsForSummaryElement = new ArrayList<>();
            for (SampleIdentifier sample : reports) {
                // A fresh query and calculator input for each sample and element; the input gives
                // the registrant this element's operator, threshold and QC flag.
                ReportQuerying querying = ReportQuerying.forReport(sample.getReport());
                SummaryElementCalculatorInputImpl calculatorInput = new SummaryElementCalculatorInputImpl(querying, summaryElement);

                try {
                    SampleReportSummaryEvaluation evaluation = summaryRegistrant.evaluate(calculatorInput);
                    evaluationsForSummaryElement.add(new SummaryElementAndEvaluation(summaryElement, sample, evaluation));
                } catch (Exception e) {
                    LOGGER.info("Got exception trying to evaluate QC for " + sample + " using " + summaryRegistrant, e);
                }
            }
            if (!evaluationsForSummaryElement.isEmpty()) {
                // Two samples giving different values for the same element is an error, not a
                // choice. When they agree, the first sample's result is kept as the element's
                // representative; for example, values 12 and 12 pass the check and the first
                // sample is reported.
                checkForDifferentValues(summaryRegistrant, evaluationsForSummaryElement);
                final SummaryElementAndEvaluation any = evaluationsForSummaryElement.iterator().next();
                evaluations.add(any);
            }
        }

        // Elements sharing a registrant compute the same quantity, so their values must agree too,
        // while their evaluation statuses may still differ because their thresholds differ.
        checkForDifferentValues(summaryRegistrant, evaluations);


        // Scanning severities from worst returns at the first severity that has any failure, so a
        // failure at a worse severity hides all milder ones. For example, if element A fails at
        // the first listed severity and B fails at a later one, only A's threshold is shown.
        final List<? extends SampleReportSummarySeverity> worstFirst = SampleReportSummarySeverity.getWorstFirst();
        for (SampleReportSummarySeverity severity : worstFirst) {
            Collection<SummaryElementAndEvaluation> failing = new ArrayList<>();
            for (SummaryElementAndEvaluation summaryAndEvaluation : evaluations) {
                final ReportSummaryElement summaryElement = summaryAndEvaluation.getSummaryElement();
                // Severities are compared by identity, so an element's severity must be one of the
                // instances getWorstFirst returns to be counted.
                if (severity != summaryElement.getSeverity()) {
                    continue;
                }
                final SampleReportSummaryEvaluation evaluation = summaryAndEvaluation.getEvaluation();
                if (SampleReportSummaryEvaluation.EvaluationStatus.FAILED == evaluation.getEvaluationStatus()) {
                    failing.add(summaryAndEvaluation);
                }
            }

            if (failing.size() > 0) {
                final SummaryElementAndEvaluation any = failing.iterator().next();
                SampleIdentifier sampleIdentifier = any.getSample();
                SampleReportSummaryEvaluation evaluation = any.getEvaluation();
                // All failing thresholds at this severity are listed, while the shown value comes
                // from the first failing result; since the values agree, any of them would give
                // the same number.
                QcSummaryStatus status = new QcSummaryStatus.FailedQcSummaryStatus(severity);
                final List<OperatorAndThreshold> operatorsAndThresholds = getOperatorsAndThresholds(failing);
                return new QcSummaryElement(summaryRegistrant, sampleIdentifier, evaluation, status, operatorsAndThresholds);
            }
        }

        // Reached only when no element failed at any listed severity; results whose status is
        // neither PASSED nor FAILED are ignored here.
        Collection<SummaryElementAndEvaluation> passing = new ArrayList<>();
        for (SummaryElementAndEvaluation summaryAndEvaluation : evaluations) {
            final SampleReportSummaryEvaluation evaluation = summaryAndEvaluation.getEvaluation();
            if (SampleReportSummaryEvaluation.EvaluationStatus.PASSED == evaluation.getEvaluationStatus()) {
                passing.add(summaryAndEvaluation);
            }
        }

        if (passing.size() > 0) {
            // Among passing elements only the tightest bounds are shown: if ">= 20" and ">= 30"
            // both pass, only the 30 bound is listed.
            final Collection<? extends SummaryElementAndEvaluation> passingToShow = selectMostStrict(passing, SummaryElementAndEvaluation::getSummaryElement);

            final SummaryElementAndEvaluation any = passingToShow.iterator().next();
            SampleIdentifier sampleIdentifier = any.getSample();
            SampleReportSummaryEvaluation evaluation = any.getEvaluation();
            QcSummaryStatus status = QcSummaryStatus.PASSED;
            final List<OperatorAndThreshold> operatorsAndThresholds = getOperatorsAndThresholds(passingToShow);
            return new QcSummaryElement(summaryRegistrant, sampleIdentifier, evaluation, status, operatorsAndThresholds);
        }

        // Here no merged result is PASSED or FAILED, including when there are none; whether any
        // element has QC enabled decides between the missing-value path and the unset-threshold
        // path.
        boolean anySetThreshold = false;
        for (ReportSummaryElement summaryElement : summaryElements) {
            if (summaryElement.isQcEnabled()) {
                anySetThreshold = true;
                break;
            }
        }
        if (anySetThreshold) {
            // Missing value, but some threshold was set
            if (isShowSummaryWhenMissingValue()) {
                Collection<ReportSummaryElement> havingRestrictions = new ArrayList<>();
                for (ReportSummaryElement summaryElement : summaryElements) {
                    if (summaryElement.isQcEnabled()) {
                        havingRestrictions.add(summaryElement);
                    }
                }

                final Collection<? extends ReportSummaryElement> mostStrictHavingRestrictions = selectMostStrict(havingRestrictions, e -> e);

                List<OperatorAndThreshold> operatorsAndThresholds = new ArrayList<>(mostStrictHavingRestrictions.size());
                for (ReportSummaryElement summaryElement : mostStrictHavingRestrictions) {
                    operatorsAndThresholds.add(new OperatorAndThreshold(summaryElement.getOperator(), summaryElement.getQcValue()));
                }

                SampleIdentifier sampleIdentifier = reports.iterator().next();
                SampleReportSummaryEvaluation evaluation = null;
                QcSummaryStatus status = QcSummaryStatus.UNAVAILABLE;

                return new QcSummaryElement(summaryRegistrant, sampleIdentifier, evaluation, status, operatorsAndThresholds);
            } else {
                return null;
            }
        } else {
            // With no threshold enabled on any element, the first merged result is shown with
            // UNSET_THRESHOLD, no color and an empty threshold list.
            final SummaryElementAndEvaluation any2 = evaluations.iterator().next();
            SampleIdentifier sampleIdentifier = any2.getSample();
            SampleReportSummaryEvaluation evaluation = any2.getEvaluation();
            QcSummaryStatus status = QcSummaryStatus.UNSET_THRESHOLD;
            List<OperatorAndThreshold> operatorsAndThresholds = Collections.emptyList();
            return new QcSummaryElement(summaryRegistrant, sampleIdentifier, evaluation, status, operatorsAndThresholds);
        }
    }

    /**
     * Keeps the tightest upper bound and the tightest lower bound among the candidates and passes
     * everything else through. For < and <= the smallest threshold wins; for > and >= the largest
     * wins. On equal numbers a strict operator replaces a non-strict one; otherwise the first seen
     * is kept. Thresholds that don't parse as doubles, and = or != elements, are all returned. For
     * example, ">= 10", "> 10", "< 5", "<= 8", "= 3" gives "> 10", "< 5", "= 3", in that order.
     */
    private static <E> Collection<? extends E> selectMostStrict(Collection<E> candidates, Function<E, ReportSummaryElement> toSummaryElement) {
        E havingMinLtOrLte = null;
        // Starting at the infinities lets the first finite threshold of each kind replace the
        // start value.
        double minLtOrLte = Double.POSITIVE_INFINITY;
        boolean minIsLt = false; // Less-than is considered more restrictive than less-equals

        E havingMaxGtOrGte = null;
        double maxGtOrGte = Double.NEGATIVE_INFINITY;
        boolean maxIsGt = false;// Greater-than is considered more restrictive than greater-equals

        Collection<E> havingOtherOperators = new ArrayList<>();
        for (E each : candidates) {
            // The mapping function lets the same selection run over evaluated pairs and over bare
            // configured elements.
            final ReportSummaryElement summaryElement = toSummaryElement.apply(each);

            final String qcValue = summaryElement.getQcValue();
            SampleReportSummaryOperator operator = summaryElement.getOperator();
            switch (operator) {
                case LESS_THAN:
                case LESS_EQUALS: {
                    boolean thisIsLt = SampleReportSummaryOperator.LESS_THAN == operator;
                    try {
                        double thisValue = Double.parseDouble(qcValue);
                        // Tie example: if "<= 5" is seen first and then "< 5", the numbers are
                        // equal and only the new one is strict, so "< 5" replaces it; in the
                        // reverse order "< 5" stays.
                        if (thisValue < minLtOrLte || (thisValue == minLtOrLte && thisIsLt && !minIsLt)) {
                            havingMinLtOrLte = each;
                            minLtOrLte = thisValue;
                            minIsLt = thisIsLt;
                        } // else keep previous candidate
                    } catch (NumberFormatException e) {
                        havingOtherOperators.add(each);
                    }
                    break;
                }
                case GREATER_THAN:
                case GREATER_EQUALS: {
                    boolean thisIsGt = SampleReportSummaryOperator.GREATER_THAN == operator;
                    try {
                        double thisValue = Double.parseDouble(qcValue);
                        if (thisValue > maxGtOrGte || (thisValue == maxGtOrGte && thisIsGt && !maxIsGt)) {
                            havingMaxGtOrGte = each;
                            maxGtOrGte = thisValue;
                            maxIsGt = thisIsGt;
                        } // else keep previous candidate
                    } catch (NumberFormatException e) {
                        havingOtherOperators.add(each);
                    }
                    break;
                }
                case EQUALS:
                case NOT_EQUALS:
                    havingOtherOperators.add(each);
                    break;
            }
        }

        Collection<E> result = new ArrayList<>();
        if (havingMaxGtOrGte != null) {
            result.add(havingMaxGtOrGte);
        }
        if (havingMinLtOrLte != null) {
            result.add(havingMinLtOrLte);
        }
        if (havingOtherOperators.size() > 0) {
            result.addAll(havingOtherOperators);
        }
        return result;
    }

    /**
     * Fixed switch for the missing-value case; with false, keys that have enabled thresholds but
     * no passed or failed result produce no summary row.
     */
    private static boolean isShowSummaryWhenMissingValue() {
        return false;
    }

    /**
     * Compares every result with the first one only. Numbers agree when within 1E-9, two missing
     * numbers agree, and a missing number against a present one disagrees. The first disagreement
     * throws AlgoWarningException naming both samples and their values. For example, 0.5 and
     * 0.5000000001 differ by 1E-10 and pass, while 0.5 and 0.6 throw. Fewer than two results need
     * no check.
     */
    private static void checkForDifferentValues(SampleReportSummaryRegistrant summaryRegistrant, Collection<? extends SummaryElementAndEvaluation> evaluations) throws AlgoWarningException {
        if (evaluations.size() <= 1) {
            return;
        }
        final Iterator<? extends SummaryElementAndEvaluation> iterator = evaluations.iterator();
        final SummaryElementAndEvaluation first = iterator.next();
        final Number firstNumber = getNumberOrNull(first);

        final double epsilon = 1E-9;

        while (iterator.hasNext()) {
            final SummaryElementAndEvaluation other = iterator.next();

            final Number otherNumber = getNumberOrNull(other);

            boolean disagree;
            if (firstNumber != null && otherNumber != null) {
                double diff = Math.abs(firstNumber.doubleValue() - otherNumber.doubleValue());
                disagree = diff > epsilon;
            } else {
                disagree = !(firstNumber == null && otherNumber == null);
            }

            if (disagree) {
                String summaryName = summaryRegistrant.getNameForReport();
                String lhsReportName = first.getSample().getName();
                String rhsReportName = other.getSample().getName();
                String msg = formatDifferentQC(summaryName, lhsReportName, firstNumber, rhsReportName, otherNumber);
                throw new AlgoWarningException(msg);
            }
        }
    }

    private static Number getNumberOrNull(SummaryElementAndEvaluation summaryAndEvaluation) {
        return getNumberOrNull(summaryAndEvaluation.getEvaluation());
    }

    /**
     * Null when the evaluation has no value object or when the value holds no number.
     */
    private static Number getNumberOrNull(SampleReportSummaryEvaluation evaluation) {
        return evaluation.getValue() == null ? null : evaluation.getValue().getNumber();
    }

    /**
     * Copies the operator and threshold text of each element, in the collection's order, for the
     * threshold column.
     */
    private static List<OperatorAndThreshold> getOperatorsAndThresholds(Collection<? extends SummaryElementAndEvaluation> summaryElementAndEvaluations) {
        List<OperatorAndThreshold> result = new ArrayList<>(summaryElementAndEvaluations.size());
        for (SummaryElementAndEvaluation summaryElementAndEvaluation : summaryElementAndEvaluations) {
            final ReportSummaryElement summaryElement = summaryElementAndEvaluation.getSummaryElement();
            result.add(new OperatorAndThreshold(summaryElement.getOperator(), summaryElement.getQcValue()));
        }

        return result;
    }

    /**
     * Builds the message for conflicting values by string concatenation of the summary name, both
     * report names and both values, so a null value appears as the text null.
     */
    public static String formatDifferentQC(String summaryName, String lhsReportName, Object lhsValue, String rhsReportName, Object rhsValue) {
        return "'Quality control'" + summaryName + "' could be computed from both '" + lhsReportName + "' (" + lhsValue + ") and '" + rhsReportName + "' (" + rhsValue + ") but the values don't agree.";
    }

    /**
     * Parses the threshold text as a double and formats it with the default long or decimal format
     * that matches the row value's number type; with no value, the threshold text is returned
     * unchanged. A number type other than LONG or DECIMAL throws IllegalArgumentException, and
     * non-numeric threshold text makes parseDouble throw NumberFormatException.
     */
    private static String formatQcValue(SampleReportSummaryValue value, String qcValue) {
        if (value != null) {
            final double d = Double.parseDouble(qcValue);
            switch (value.getNumberType()) {
                case LONG:
                    return ReportTableCellValueFormatter.getDefaultLongFormat().format(d);
                case DECIMAL:
                    return ReportTableCellValueFormatter.getDefaultDecimalFormat().format(d);
                default:
                    throw new IllegalArgumentException("Unexpected number-type " + value.getNumberType());
            }
        }

        return qcValue;
    }

    /**
     * Pairs one configured element with the sample it was evaluated on and the resulting
     * evaluation, so later steps can read the element's severity and threshold, the sample's name
     * and the value together.
     */
    private static class SummaryElementAndEvaluation {

        private final ReportSummaryElement summaryElement;

        private final SampleIdentifier sample;

        private final SampleReportSummaryEvaluation evaluation;

        public SummaryElementAndEvaluation(ReportSummaryElement summaryElement, SampleIdentifier sample, SampleReportSummaryEvaluation evaluation) {
            this.summaryElement = summaryElement;
            this.sample = sample;
            this.evaluation = evaluation;
        }

        public ReportSummaryElement getSummaryElement() {
            return summaryElement;
        }

        public SampleIdentifier getSample() {
            return sample;
        }

        public SampleReportSummaryEvaluation getEvaluation() {
            return evaluation;
        }
    }

    /**
     * An operator with its raw threshold text, taken from an element for display; the text is
     * parsed only when formatted for the table.
     */
    private static class OperatorAndThreshold {
        private final SampleReportSummaryOperator operator;

        private final String qcValue;

        public OperatorAndThreshold(SampleReportSummaryOperator operator, String qcValue) {
            this.operator = operator;
            this.qcValue = qcValue;
        }

        public SampleReportSummaryOperator getOperator() {
            return operator;
        }

        public String getQcValue() {
            return qcValue;
        }
    }

    /**
     * Result row for one class key: the registrant supplies the key, display name and report type
     * name, while the sample, evaluation, status and thresholds come from the chosen result. The
     * evaluation is null for UNAVAILABLE elements.
     */
    public static class QcSummaryElement {

        private final SampleReportSummaryRegistrant registrant;
        private final SampleIdentifier sampleIdentifier;
        private final SampleReportSummaryEvaluation evaluation;
        private final QcSummaryStatus status;
        private final List<OperatorAndThreshold> operatorsAndThresholds;

        public QcSummaryElement(SampleReportSummaryRegistrant registrant, SampleIdentifier sampleIdentifier, SampleReportSummaryEvaluation evaluation,
                                QcSummaryStatus status,
                                List<OperatorAndThreshold> operatorsAndThresholds) {
            this.registrant = registrant;
            this.sampleIdentifier = sampleIdentifier;
            this.evaluation = evaluation;
            this.status = status;
            this.operatorsAndThresholds = operatorsAndThresholds;
        }

        public String getSummaryClassKey() {
            return registrant.getClassKey();
        }

        public String getSummaryName() {
            return registrant.getNameForReport();
        }

        public String getReportType() {
            return registrant.getReportTypeName();
        }

        /**
         * The sample behind the shown value; addToReport collects these into its returned set.
         */
        public SampleIdentifier getSampleIdentifier() {
            return sampleIdentifier;
        }

        public SampleReportSummaryEvaluation getEvaluation() {
            return evaluation;
        }

        public QcSummaryStatus getStatus() {
            return status;
        }

        public List<OperatorAndThreshold> getOperatorsAndThresholds() {
            return operatorsAndThresholds;
        }
    }

    /**
     * Display status of a row, giving the value cell's color and a text label: three fixed
     * instances, plus one failed status built per failing severity.
     */
    private static abstract class QcSummaryStatus {
        public static final QcSummaryStatus UNSET_THRESHOLD = new QcSummaryStatus() {
            @Override
            public Color getColor() {
                return NONE_COLOR;
            }

            @Override
            public String toString() {
                return "Unset";
            }
        };

        public static final QcSummaryStatus UNAVAILABLE = new QcSummaryStatus() {
            @Override
            public Color getColor() {
                return NONE_COLOR;
            }

            @Override
            public String toString() {
                return "Unavailable";
            }
        };

        public static final QcSummaryStatus PASSED = new QcSummaryStatus() {
            @Override
            public Color getColor() {
                return OK_COLOR;
            }

            @Override
            public String toString() {
                return "Passed";
            }
        };

        public abstract Color getColor();

        public abstract String toString();

        /**
         * Failed status that takes both its color and its label from the severity, so each
         * severity shows in its own color.
         */
        public static class FailedQcSummaryStatus extends QcSummaryStatus {
            private final SampleReportSummarySeverity severity;

            public FailedQcSummaryStatus(SampleReportSummarySeverity severity) {
                this.severity = severity;
            }

            @Override
            public Color getColor() {
                return severity.getColor();
            }

            @Override
            public String toString() {
                return severity.toString();
            }
        }
    }

    /**
     * Input handed to the registrant's evaluate method: it exposes the query over one sample's
     * report together with the operator, threshold and QC flag of one configured element.
     */
    private static class SummaryElementCalculatorInputImpl implements SummaryElementCalculatorInput {
        private final ReportQuerying querying;
        private final ReportSummaryElement summaryElement;

        public SummaryElementCalculatorInputImpl(ReportQuerying querying, ReportSummaryElement summaryElement) {
            this.querying = querying;
            this.summaryElement = summaryElement;
        }

        @Override
        public ReportQuerying getReportQuerying() {
            return querying;
        }

        @Override
        public SampleReportSummaryOperator getOperator() {
            return summaryElement.getOperator();
        }

        @Override
        public boolean isQcEnabled() {
            return summaryElement.isQcEnabled();
        }

        @Override
        public String getQcValue() {
            return summaryElement.getQcValue();
        }
    }
}
