/*
 * Presents an ExpressionBrowser as a flat table with one row per feature and four consecutive
 * column blocks: fixed feature information, six columns per statistical comparison, one column per
 * annotation, and one column per metric for each expression track. Each column lookup first maps
 * the global index into a block. It subtracts the widths of the earlier blocks and checks that the
 * offset lies inside that block's width. The comparison and track blocks are then split by
 * division and remainder into which comparison or track, and which of its sub-columns. The metric
 * list, and with it the track block width and the position of each metric, is fixed at
 * construction, while the other block widths are read from the browser on every call.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser;

import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowserBaseTableModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * There are 4 areas of information:
 * 1. feature information
 * 2. statistical comparisons
 * 3. annotations
 * 4. expression values
 * @see ExpressionBrowser
 */
public final class ExpressionBrowserBaseTableModelImpl implements ExpressionBrowserBaseTableModel {
    private static final String HEADER_TEXT = "Expression Browser";

    /**
     * The four feature-information columns always occupy global columns 0 to 3, in the order of
     * the index constants below and of FEATURE_INFORMATION_COLUMN_NAMES.
     */
    private static final int NUMBER_OF_FEATURE_INFORMATION_COLUMNS = 4;
    private static final int FEATURE_NAME_COLUMN = 0;
    private static final int CHROMOSOME_COLUMN = 1;
    private static final int REGION_COLUMN = 2;
    private static final int IDENTIFIER_COLUMN = 3;

    public static final String FEATURE_NAME_COLUMN_NAME = "Name";
    public static final String CHROMOSOME_COLUMN_NAME = "Chromosome";
    public static final String REGION_COLUMN_NAME = "Region";
    public static final String IDENTIFIER_COLUMN_NAME = "Identifier";

    private static final List<String> FEATURE_INFORMATION_COLUMN_NAMES =
            Collections.unmodifiableList(Arrays.asList(FEATURE_NAME_COLUMN_NAME, CHROMOSOME_COLUMN_NAME,
                                                       REGION_COLUMN_NAME, IDENTIFIER_COLUMN_NAME));

    /**
     * Each statistical comparison contributes this many adjacent columns. The index constants
     * below are offsets inside one such group and must match positions in
     * STATISTICAL_COMPARISON_COLUMN_NAMES, because getColumnNameWithoutPrefix looks names up by
     * that offset.
     */
    private static final int NUMBER_OF_COLUMNS_PER_STATISTICAL_COMPARISON = 6;
    private static final int STATISTICAL_COMPARISON_MAX_GROUP_MEANS_COLUMN_INDEX = 0;
    private static final int STATISTICAL_COMPARISON_FOLD_CHANGE_COLUMN_INDEX = 1;
    private static final int STATISTICAL_COMPARISON_LOG_FOLD_CHANGE_COLUMN_INDEX = 2;
    private static final int STATISTICAL_COMPARISON_P_VALUE_COLUMN_INDEX = 3;
    private static final int STATISTICAL_COMPARISON_FDR_P_VALUE_COLUMN_INDEX = 4;
    private static final int STATISTICAL_COMPARISON_BONFERRONI_P_VALUE_COLUMN_INDEX = 5;

    public static final String STATISTICAL_COMPARISON_MAX_GROUP_MEANS_COLUMN_NAME = "Max group means";
    public static final String STATISTICAL_COMPARISON_FOLD_CHANGE_COLUMN_NAME = "Fold change";
    public static final String STATISTICAL_COMPARISON_LOG_FOLD_CHANGE_COLUMN_NAME = "Log fold change";
    public static final String STATISTICAL_COMPARISON_P_VALUE_COLUMN_NAME = "P-value";
    public static final String STATISTICAL_COMPARISON_FDR_P_VALUE_COLUMN_NAME = "FDR p-value";
    public static final String STATISTICAL_COMPARISON_BONFERRONI_P_VALUE_COLUMN_NAME = "Bonferroni";

    private static final List<String> STATISTICAL_COMPARISON_COLUMN_NAMES =
            Collections.unmodifiableList(Arrays.asList(STATISTICAL_COMPARISON_MAX_GROUP_MEANS_COLUMN_NAME,
                                                       STATISTICAL_COMPARISON_FOLD_CHANGE_COLUMN_NAME,
                                                       STATISTICAL_COMPARISON_LOG_FOLD_CHANGE_COLUMN_NAME,
                                                       STATISTICAL_COMPARISON_P_VALUE_COLUMN_NAME,
                                                       STATISTICAL_COMPARISON_FDR_P_VALUE_COLUMN_NAME,
                                                       STATISTICAL_COMPARISON_BONFERRONI_P_VALUE_COLUMN_NAME));

    private final ExpressionBrowser expressionBrowser;
    /**
     * Captions of the metrics chosen in the constructor, in order; position i names sub-column i
     * of every expression track.
     */
    private final List<String> expressionTrackColumnNames;
    /**
     * Position of each metric inside one track's column group, or -1 when the metric was not
     * chosen, so getValueAt never matches it.
     */
    private final int expressionTrackTotalCountColumnIndex;
    private final int expressionTrackRpmkColumnIndex;
    private final int expressionTrackTpmColumnIndex;
    private final int expressionTrackCpmColumnIndex;
    private final int numberOfColumnsPerExpressionTrack;

    /**
     * Picks the metrics once through ExpressionMetric.getRelevantTo. There are four per track
     * (total counts, RPKM, TPM, CPM) when total counts are set, otherwise only RPKM and TPM.
     */
    public ExpressionBrowserBaseTableModelImpl(ExpressionBrowser expressionBrowser) {
        this.expressionBrowser = expressionBrowser;
        List<? extends ExpressionMetric> metrics = ExpressionMetric.getRelevantTo(expressionBrowser);
        this.expressionTrackColumnNames = new ArrayList<>(metrics.size());
        for (ExpressionMetric metric : metrics) {
            this.expressionTrackColumnNames.add(metric.getCaption());
        }

        // indexOf gives -1 for a metric absent from the list; in the two-metric layout TOTAL_COUNT
        // and CPM get -1 while RPKM is 0 and TPM is 1.
        this.expressionTrackTotalCountColumnIndex = metrics.indexOf(ExpressionMetric.TOTAL_COUNT);
        this.expressionTrackRpmkColumnIndex = metrics.indexOf(ExpressionMetric.RPKM);
        this.expressionTrackTpmColumnIndex = metrics.indexOf(ExpressionMetric.TPM);
        this.expressionTrackCpmColumnIndex = metrics.indexOf(ExpressionMetric.CPM);

        this.numberOfColumnsPerExpressionTrack = metrics.size();
    }

    @Override
    public String getHeaderText() {
        return HEADER_TEXT;
    }

    @Override
    public int getRowCount() {
        return expressionBrowser.numberOfFeatures();
    }

    @Override
    public int getColumnCount() {
        // Example: with 2 comparisons, 3 annotations, 5 tracks and four metrics the count is 4 +
        // 12 + 3 + 4 * 5 = 39.
        return numberOfColumnsBeforeExpressionTrackColumns() +
               (numberOfColumnsPerExpressionTrack() * expressionBrowser.numberOfExpressionTracks());
    }

    public int numberOfFeatureInformationColumns() {
        return NUMBER_OF_FEATURE_INFORMATION_COLUMNS;
    }

    public List<String> getFeatureInformationColumnNames() {
        return ExpressionBrowserBaseTableModelImpl.FEATURE_INFORMATION_COLUMN_NAMES;
    }

    public int numberOfStatisticalComparisonColumns() {
        // Zero when there are no comparisons, in which case annotation columns start right after
        // the feature information.
        return expressionBrowser.numberOfStatisticalComparisons() * numberOfColumnsPerStatisticalComparison();
    }

    private int numberOfColumnsPerStatisticalComparison() {
        return NUMBER_OF_COLUMNS_PER_STATISTICAL_COMPARISON;
    }

    public List<String> getStatisticalComparisonColumnNames() {
        return ExpressionBrowserBaseTableModelImpl.STATISTICAL_COMPARISON_COLUMN_NAMES;
    }

    public List<String> getStatisticalComparisonNames() {
        return expressionBrowser.getStatisticalComparisonNames();
    }

    public int numberOfAnnotationColumns() {
        return expressionBrowser.numberOfAnnotations();
    }

    public List<String> getAnnotationColumnNames() {
        return expressionBrowser.getAnnotationNames();
    }

    public Class<?> getAnnotationColumnClass(int columnIndex) {
        // Takes a global table column index and shifts it into the annotation block before asking
        // the browser; with 4 feature and 12 comparison columns, column 17 asks for annotation 1.
        return expressionBrowser.getAnnotationColumnClass(getAnnotationColumnIndex(columnIndex));
    }

    public int numberOfColumnsBeforeExpressionTrackColumns() {
        // Also the first global index of the expression-track block.
        return numberOfFeatureInformationColumns() + numberOfStatisticalComparisonColumns() + numberOfAnnotationColumns();
    }

    public int numberOfExpressionTrackColumns() {
        return expressionBrowser.numberOfExpressionTracks() * numberOfColumnsPerExpressionTrack();
    }

    public int numberOfColumnsPerExpressionTrack() {
        return numberOfColumnsPerExpressionTrack;
    }

    @Override
    public String getColumnName(int column) {
        // Table headers carry the comparison or track name as a prefix where one applies.
        return getColumnNamePrefixedWithParentObjectName(column);
    }

    /**
     * Returns the bare sub-column name: the fixed feature or comparison name, the annotation name
     * from the browser, or the metric caption. The block checks test disjoint ranges in layout
     * order.
     */
    public String getColumnNameWithoutPrefix(int columnIndex) {
        // feature information
        if (isFeatureInformationColumnIndex(columnIndex)) {
            int featureInformationColumnIndex = getFeatureInformationColumnIndex(columnIndex);
            return FEATURE_INFORMATION_COLUMN_NAMES.get(featureInformationColumnIndex);
        }

        // statistical comparisons
        if (isStatisticalComparisonColumnIndex(columnIndex)) {
            int statisticalComparisonColumnIndex = getStatisticalComparisonColumnIndex(columnIndex);
            // The remainder picks the name within the group of six; comparison-block offset 7
            // gives 7 % 6 = 1, Fold change.
            return STATISTICAL_COMPARISON_COLUMN_NAMES.get(statisticalComparisonColumnIndexToStatisticalComparisonColumn(statisticalComparisonColumnIndex));
        }

        // annotations
        if (isAnnotationColumnIndex(columnIndex)) {
            int annotationColumnIndex = getAnnotationColumnIndex(columnIndex);
            return expressionBrowser.getAnnotationName(annotationColumnIndex);
        }

        // expression tracks
        if (isExpressionTrackColumnIndex(columnIndex)) {
            int expressionTrackColumnIndex = getExpressionTrackColumnIndex(columnIndex);
            // The remainder picks the metric caption; with four metrics, track-block offset 7
            // gives 7 % 4 = 3, CPM.
            return expressionTrackColumnNames.get(expressionTrackColumnIndexToExpressionTrackColumn(expressionTrackColumnIndex));
        }

        // Reached for negative indices or indices at or past getColumnCount.
        throw new IndexOutOfBoundsException(String.format("Wrong columnIndex: %d, there are only %d columns.",
                                                          columnIndex, getColumnCount()));
    }

    /**
     * Feature and annotation headers are returned bare; comparison and track headers are built by
     * getCompositeColumnName from the owner's name and the bare name.
     */
    public String getColumnNamePrefixedWithParentObjectName(int columnIndex) {
        // feature information / annotations do not need a prefix
        if (isFeatureInformationColumnIndex(columnIndex) || isAnnotationColumnIndex(columnIndex)) {
            return getColumnNameWithoutPrefix(columnIndex);
        }

        // statistical comparisons / expression tracks are prefixed with their name
        if (isStatisticalComparisonColumnIndex(columnIndex)) {
            int statisticalComparisonColumnIndex = getStatisticalComparisonColumnIndex(columnIndex);
            ExpressionBrowser.StatisticalComparisonInfo statisticalComparisonInfo = expressionBrowser.getStatisticalComparisonInfo(
                statisticalComparisonColumnIndexToStatisticalComparison(statisticalComparisonColumnIndex));
            // Example with two comparisons: global column 11 is offset 7, comparison 7 / 6 = 1,
            // and reads as that comparison's name followed by " - Fold change".
            return getCompositeColumnName(statisticalComparisonInfo.getName(), getColumnNameWithoutPrefix(columnIndex));
        }

        if (isExpressionTrackColumnIndex(columnIndex)) {
            int expressionTrackColumnIndex = getExpressionTrackColumnIndex(columnIndex);
            ExpressionBrowser.ExpressionTrackInfo expressionTrackInfo = expressionBrowser.getExpressionTrackInfo(
                expressionTrackColumnIndexToExpressionTrack(expressionTrackColumnIndex));
            return getCompositeColumnName(expressionTrackInfo.getName(), getColumnNameWithoutPrefix(columnIndex));
        }

        throw new IndexOutOfBoundsException(String.format("Wrong columnIndex: %d, there are only %d columns.",
                                                          columnIndex, getColumnCount()));
    }

    /**
     * Joins the two parts with " - "; comparison and track headers both use this format.
     */
    public static String getCompositeColumnName(String prefix, String suffix) {
        return prefix + " - " + suffix;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // feature information
        if (isFeatureInformationColumnIndex(columnIndex)) {
            int featureInformationColumnIndex = getFeatureInformationColumnIndex(columnIndex);
            // Sub-columns are checked in the order of the index constants. Chromosome and region
            // may come back null from the browser, and the cell is then null too.
            if (featureInformationColumnIndex == FEATURE_NAME_COLUMN) {
                return expressionBrowser.getFeatureName(rowIndex);
            }

            if (featureInformationColumnIndex == CHROMOSOME_COLUMN) {
                Chromosome chromosome = expressionBrowser.getChromosome(rowIndex);
                return chromosome != null ? chromosome.getName() : null;
            }

            if (featureInformationColumnIndex == REGION_COLUMN) {
                Region region = expressionBrowser.getRegion(rowIndex);
                return region != null ? region.toUserString() : null;
            }

            if (isIdentifierColumn(featureInformationColumnIndex)) {
                ClcKeyValue identifier = expressionBrowser.getIdentifier(rowIndex);
                HtmlString identifierAsLink = null;
                if (identifier != null) {
                    // The identifier key-value pair is turned into an HtmlString by
                    // QualifierRecognizer; a null identifier leaves the cell null.
                    identifierAsLink = QualifierRecognizer.asHtmlStringWithOutReferenceInKey(identifier);
                }
                return identifierAsLink;
            }
            // Not reachable while the constants cover 0 to 3, since
            // isFeatureInformationColumnIndex already bounds the offset.
            throw new IllegalStateException("Wrong columnIndex: " + columnIndex);
        }

        // statistical comparisons
        if (isStatisticalComparisonColumnIndex(columnIndex)) {
            final int statisticalComparisonColumnIndex = getStatisticalComparisonColumnIndex(columnIndex);
            // Division by six selects the comparison whose info is fetched; the remainder in the
            // switch selects the statistic.
            ExpressionBrowser.StatisticalComparisonInfo statisticalComparisonInfo = expressionBrowser.getStatisticalComparisonInfo(
                statisticalComparisonColumnIndexToStatisticalComparison(statisticalComparisonColumnIndex));
            switch (statisticalComparisonColumnIndexToStatisticalComparisonColumn(statisticalComparisonColumnIndex)) {
                case STATISTICAL_COMPARISON_MAX_GROUP_MEANS_COLUMN_INDEX:
                    return statisticalComparisonInfo.getMaxGroupMeans(rowIndex);
                case STATISTICAL_COMPARISON_FOLD_CHANGE_COLUMN_INDEX:
                    return statisticalComparisonInfo.getFoldChange(rowIndex);
                case STATISTICAL_COMPARISON_LOG_FOLD_CHANGE_COLUMN_INDEX:
                    return statisticalComparisonInfo.getLogFoldChange(rowIndex);
                case STATISTICAL_COMPARISON_P_VALUE_COLUMN_INDEX:
                    return statisticalComparisonInfo.getPValue(rowIndex);
                case STATISTICAL_COMPARISON_FDR_P_VALUE_COLUMN_INDEX:
                    return statisticalComparisonInfo.getFdrPValue(rowIndex);
                case STATISTICAL_COMPARISON_BONFERRONI_P_VALUE_COLUMN_INDEX:
                    return statisticalComparisonInfo.getBonferroniPValue(rowIndex);
                default:
                    throw new IllegalStateException("Wrong columnIndex: " + columnIndex);
            }
        }

        // annotations
        if (isAnnotationColumnIndex(columnIndex)) {
            final int annotationColumnIndex = getAnnotationColumnIndex(columnIndex);
            // Annotation values are looked up by name, so the name at this position is fetched
            // first.
            return expressionBrowser.getAnnotationValue(rowIndex, expressionBrowser.getAnnotationName(annotationColumnIndex));
        }

        // expression tracks
        if (isExpressionTrackColumnIndex(columnIndex)) {
            int expressionTrackColumnIndex = getExpressionTrackColumnIndex(columnIndex);
            ExpressionBrowser.ExpressionTrackInfo expressionTrackInfo =
                expressionBrowser.getExpressionTrackInfo(expressionTrackColumnIndexToExpressionTrack(expressionTrackColumnIndex));
            int expressionTrackColumn = expressionTrackColumnIndexToExpressionTrackColumn(expressionTrackColumnIndex);
            // The sub-column is matched against the stored metric positions rather than fixed
            // constants, because positions differ between the two layouts; with only RPKM and TPM,
            // sub-column 0 is RPKM.
            if (expressionTrackTotalCountColumnIndex == expressionTrackColumn) {
                return expressionTrackInfo.getTotalCount(rowIndex);
            } else if (expressionTrackRpmkColumnIndex == expressionTrackColumn) {
                return expressionTrackInfo.getRpkm(rowIndex);
            } else if (expressionTrackTpmColumnIndex == expressionTrackColumn) {
                return expressionTrackInfo.getTpm(rowIndex);
            } else if (expressionTrackCpmColumnIndex == expressionTrackColumn) {
                return expressionTrackInfo.getCpm(rowIndex);
            }
            throw new IllegalStateException("Wrong column: " + columnIndex);
        }

        throw new IndexOutOfBoundsException(String.format("Wrong columnIndex: %d, there are only %d columns.",
                                                          columnIndex, getColumnCount()));
    }

    /**
     * Feature columns use the global index unchanged, so this reduces to 0 <= columnIndex < 4.
     */
    public boolean isFeatureInformationColumnIndex(int columnIndex) {
        int featureInformationColumnIndex = getFeatureInformationColumnIndex(columnIndex);
        return featureInformationColumnIndex >= 0 && featureInformationColumnIndex < numberOfFeatureInformationColumns();
    }

    public boolean isIdentifierColumn(int featureInformationColumnIndex) {
        return featureInformationColumnIndex == IDENTIFIER_COLUMN;
    }

    private int getFeatureInformationColumnIndex(int columnIndex) {
        return columnIndex;
    }

    public boolean isStatisticalComparisonColumnIndex(int columnIndex) {
        int statisticalComparisonColumnIndex = getStatisticalComparisonColumnIndex(columnIndex);
        return statisticalComparisonColumnIndex >= 0 && statisticalComparisonColumnIndex < numberOfStatisticalComparisonColumns();
    }

    private int getStatisticalComparisonColumnIndex(int columnIndex) {
        // Offset within the comparison block. It is negative for feature columns, which the range
        // check in isStatisticalComparisonColumnIndex rejects.
        return columnIndex - numberOfFeatureInformationColumns();
    }

    private int statisticalComparisonColumnIndexToStatisticalComparison(int statisticalComparisonColumnIndex) {
        // Integer division gives the comparison number; offset 13 gives 13 / 6 = 2.
        return statisticalComparisonColumnIndex / numberOfColumnsPerStatisticalComparison();
    }

    private int statisticalComparisonColumnIndexToStatisticalComparisonColumn(int statisticalComparisonColumnIndex) {
        // Remainder gives the statistic within that comparison; offset 13 gives 13 % 6 = 1, Fold
        // change.
        return statisticalComparisonColumnIndex % numberOfColumnsPerStatisticalComparison();
    }

    public boolean isAnnotationColumnIndex(int columnIndex) {
        int annotationColumnIndex = getAnnotationColumnIndex(columnIndex);
        return annotationColumnIndex >= 0 && annotationColumnIndex < numberOfAnnotationColumns();
    }

    private int getAnnotationColumnIndex(int columnIndex) {
        // Subtracts both earlier block widths, which are read from the browser on each call.
        return columnIndex - numberOfFeatureInformationColumns() - numberOfStatisticalComparisonColumns();
    }

    public boolean isExpressionTrackColumnIndex(int columnIndex) {
        int expressionTrackColumnIndex = getExpressionTrackColumnIndex(columnIndex);
        return expressionTrackColumnIndex >= 0 && expressionTrackColumnIndex < numberOfExpressionTrackColumns();
    }

    public int getExpressionTrackColumnIndex(int columnIndex) {
        // The result is negative for any column before the track block and at least
        // numberOfExpressionTrackColumns for columns past the end.
        return columnIndex - numberOfFeatureInformationColumns() - numberOfStatisticalComparisonColumns() - numberOfAnnotationColumns();
    }

    private int expressionTrackColumnIndexToExpressionTrack(int expressionTrackColumnIndex) {
        // The track number comes from division by the metric count; with four metrics, offset 9 is
        // track 2. getRelevantTo always returns two or four metrics, so the divisor is never zero.
        return expressionTrackColumnIndex / numberOfColumnsPerExpressionTrack();
    }

    private int expressionTrackColumnIndexToExpressionTrackColumn(int expressionTrackColumnIndex) {
        // Metric position inside the track; offset 9 gives 9 % 4 = 1, RPKM in the four-metric
        // layout.
        return expressionTrackColumnIndex % numberOfColumnsPerExpressionTrack();
    }
}
