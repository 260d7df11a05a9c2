/*
 * Maps a flat table column index onto four consecutive blocks: four fixed feature-information
 * columns, six statistics per statistical comparison, one column per annotation, and four
 * statistics per expression track. Block widths are recomputed from the wrapped ExpressionBrowser
 * on every call, so the layout always follows what the browser currently reports. Each
 * isXxxColumnIndex test subtracts the widths of the earlier blocks and checks the result against
 * its own block width. getColumnNameWithoutPrefix, getColumnNameWithPrefix and getValueAt test the
 * blocks in that order, then split the offset within a block into an item index and a statistic
 * index by division and remainder. Row indices are passed straight through to the browser.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser;

import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowserBaseTableModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ExpressionBrowserTableModel implements ExpressionBrowserBaseTableModel {

	public static final String NAME = "Name";
	public static final String CHROMOSOME = "Chromosome";
	public static final String REGION = "Region";
	public static final String IDENTIFIER = "Identifier";
	/**
	 * The position of each name is significant: getValueAt picks its branch by position (0 name, 1
	 * chromosome, 2 region, 3 identifier) and isIdentifierColumn hard-codes 3, so reordering this
	 * list also requires changing those branches.
	 */
	private static final List<String> featureInformationColumnNames = Collections.unmodifiableList(Arrays.asList(NAME, CHROMOSOME, REGION, IDENTIFIER));

	private static final List<String> statisticalComparisonColumnNames;
	static {
		// The order must match switch cases 0 to 5 in getValueAt. The list size (6) is the number
		// of columns each comparison contributes.
		statisticalComparisonColumnNames = Collections.unmodifiableList(Arrays.asList(
				"Max group means",
				"Fold change",
				"Log fold change",
				"P-value",
				"FDR p-value",
				"Bonferroni"
		));
	}

	public static final String TOTAL_COUNTS = "Total counts";
	public static final String RPKM = "RPKM";
	public static final String TPM = "TPM";
	public static final String CPM = "CPM";
	public static final String CPM_TMM_ADJUSTED = "CPM (TMM-adjusted)";
	/**
	 * The order must match switch cases 0 to 3 in getValueAt. The list size (4) is the number of
	 * columns each track contributes.
	 */
	private static final List<String> expressionTrackColumnNames = Collections.unmodifiableList(Arrays.asList(TOTAL_COUNTS, RPKM, TPM, CPM));

	private final ExpressionBrowser expressionBrowser;


	public ExpressionBrowserTableModel(final ExpressionBrowser expressionBrowser) {
		this.expressionBrowser = expressionBrowser;
	}

	/**
	 * @see ExpressionBrowserBaseTableModel#getHeaderText()
	 */
	@Override
	public String getHeaderText() {
		return "Expression Browser";
	}

	/**
	 * @see ExpressionBrowserBaseTableModel#getRowCount()
	 */
	@Override
	public int getRowCount() {
		return expressionBrowser.numberOfFeatures();
	}

	/**
	 * @see ExpressionBrowserBaseTableModel#getColumnCount()
	 */
	@Override
	public int getColumnCount() {
		// For example, with 1 comparison, 2 annotations and 3 tracks: 4 + 6 + 2 = 12 columns come
		// first, plus 3 * 4 = 12 track columns, giving 24.
		return numberOfColumnsBeforeExpressionTrackColumns() + numberOfStatisticsPerExpressionTrack() * expressionBrowser.numberOfExpressionTracks();
	}

	public int numberOfFeatureInformationColumns() {
		return featureInformationColumnNames.size();
	}

	public List<String> getFeatureInformationColumnNames() {
		return featureInformationColumnNames;
	}

	public int numberOfStatisticalComparisonColumns() {
		// For example, 2 comparisons give 2 * 6 = 12 columns, laid out as all six statistics of
		// the first comparison, then all six of the second.
		return expressionBrowser.numberOfStatisticalComparisons() * numberOfStatisticsPerComparison();
	}

	private int numberOfStatisticsPerComparison() {
		return statisticalComparisonColumnNames.size();
	}

	public List<String> getStatisticalComparisonColumnNames() {
		return statisticalComparisonColumnNames;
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

	/**
	 * columnIndex is a full table index, not an annotation index. It is shifted by the feature and
	 * comparison block widths, and is not range-checked here.
	 */
	public Class<?> getAnnotationColumnClass(final int columnIndex) {
		return expressionBrowser.getAnnotationColumnClass(getAnnotationIndex(columnIndex));
	}

	public int numberOfColumnsBeforeExpressionTrackColumns() {
		return numberOfFeatureInformationColumns() + numberOfStatisticalComparisonColumns() + numberOfAnnotationColumns();
	}

	public int numberOfExpressionTrackColumns() {
		return expressionBrowser.numberOfExpressionTracks() * numberOfStatisticsPerExpressionTrack();
	}

	public int numberOfStatisticsPerExpressionTrack() {
		return expressionTrackColumnNames.size();
	}

	public List<String> getExpressionTrackColumnNames() {
		return expressionTrackColumnNames;
	}

	/**
	 * @see ExpressionBrowserBaseTableModel#getColumnName(int)
	 */
	@Override
	public String getColumnName(final int columnIndex) {
		// The table header shows the prefixed form, so column names stay distinct across
		// comparisons and tracks.
		return getColumnNameWithPrefix(columnIndex);
	}

	/**
	 * Returns only the statistic name, so columns of different comparisons or tracks share a name
	 * such as "P-value". Any index outside every block, including a negative one, reaches the
	 * IndexOutOfBoundsException.
	 */
	public String getColumnNameWithoutPrefix(final int columnIndex) {
		if (isFeatureInformationColumnIndex(columnIndex)) {
			final int featureColumn = getFeatureInformationColumnOffset(columnIndex);
			return featureInformationColumnNames.get(featureColumn);
		} else if (isStatisticalComparisonColumnIndex(columnIndex)) {
			final int comparisonOffset = getStatisticalComparisonColumnOffset(columnIndex);
			// For example, with 2 comparisons, columnIndex 15 gives offset 11, and 11 % 6 = 5
			// selects "Bonferroni".
			return statisticalComparisonColumnNames.get(getStatisticIndex(comparisonOffset));
		} else if (isAnnotationColumnIndex(columnIndex)) {
			final int annotationIndex = getAnnotationIndex(columnIndex);
			return expressionBrowser.getAnnotationName(annotationIndex);
		} else if (isExpressionTrackColumnIndex(columnIndex)) {
			final int expressionTrackColumnIndex = getExpressionTrackColumnIndex(columnIndex);
			return expressionTrackColumnNames.get(getExpressionTrackStatisticIndex(expressionTrackColumnIndex));
		} else {
			throw new IndexOutOfBoundsException(String.format("Wrong columnIndex: %d, there are only %d columns.", columnIndex, getColumnCount()));
		}
	}

	/**
	 * Feature and annotation columns carry no prefix. Comparison and track columns are named
	 * "<item name> - <statistic name>".
	 */
	public String getColumnNameWithPrefix(final int columnIndex) {
		if (isFeatureInformationColumnIndex(columnIndex) || isAnnotationColumnIndex(columnIndex)) {
			return getColumnNameWithoutPrefix(columnIndex);
		} else if (isStatisticalComparisonColumnIndex(columnIndex)) {
			final int comparisonOffset = getStatisticalComparisonColumnOffset(columnIndex);
			// Integer division picks the comparison: offset 11 / 6 = 1, which is the second
			// comparison.
			final ExpressionBrowser.StatisticalComparisonInfo statisticalComparisonInfo = expressionBrowser.getStatisticalComparisonInfo(getStatisticalComparisonIndex(comparisonOffset));
			return statisticalComparisonInfo.getName() + " - " + getColumnNameWithoutPrefix(columnIndex);
		} else if (isExpressionTrackColumnIndex(columnIndex)) {
			final int expressionTrackColumnIndex = getExpressionTrackColumnIndex(columnIndex);
			final ExpressionBrowser.ExpressionTrackInfo expressionTrackInfo = expressionBrowser.getExpressionTrackInfo(getExpressionTrackIndex(expressionTrackColumnIndex));
			return expressionTrackInfo.getName() + " - " + getColumnNameWithoutPrefix(columnIndex);
		} else {
			throw new IndexOutOfBoundsException(String.format("Wrong columnIndex: %d, there are only %d columns.", columnIndex, getColumnCount()));
		}
	}

	/**
	 * @see ExpressionBrowserBaseTableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		if (isFeatureInformationColumnIndex(columnIndex)) {
			final int featureColumn = getFeatureInformationColumnOffset(columnIndex);
			// These positions are tied to the order of featureInformationColumnNames.
			if (featureColumn == 0) {
				return expressionBrowser.getFeatureName(rowIndex);
			} else if (featureColumn == 1) {
				final Chromosome chromosome = expressionBrowser.getChromosome(rowIndex);
				// A missing chromosome produces an empty (null) cell instead of an exception;
				// region and identifier behave the same way.
				return chromosome != null ? chromosome.getName() : null;
			} else if (featureColumn == 2) {
				Region region = expressionBrowser.getRegion(rowIndex);
				return region != null ? region.toUserString() : null;
			} else if (isIdentifierColumn(featureColumn)) {
				final ClcKeyValue identifier = expressionBrowser.getIdentifier(rowIndex);
				// The identifier is rendered as an HtmlString by QualifierRecognizer before it is
				// returned.
				final HtmlString identifierHtml = identifier != null ? QualifierRecognizer.asHtmlStringWithOutReferenceInKey(identifier) : null;
				return identifierHtml;
			} else {
				// This is reached only if the feature name list grows without a matching branch,
				// because isFeatureInformationColumnIndex limits the offset to 0..3.
				throw new IllegalStateException("Wrong columnIndex: " + columnIndex);
			}
		} else if (isStatisticalComparisonColumnIndex(columnIndex)) {
			final int comparisonOffset = getStatisticalComparisonColumnOffset(columnIndex);
			final ExpressionBrowser.StatisticalComparisonInfo statisticalComparisonInfo = expressionBrowser.getStatisticalComparisonInfo(getStatisticalComparisonIndex(comparisonOffset));
			switch (getStatisticIndex(comparisonOffset)) {
			case 0:
				return statisticalComparisonInfo.getMaxGroupMeans(rowIndex);
			case 1:
				return statisticalComparisonInfo.getFoldChange(rowIndex);
			case 2:
				return statisticalComparisonInfo.getLogFoldChange(rowIndex);
			case 3:
				return statisticalComparisonInfo.getPValue(rowIndex);
			case 4:
				return statisticalComparisonInfo.getFdrPValue(rowIndex);
			case 5:
				return statisticalComparisonInfo.getBonferroniPValue(rowIndex);
			default:
				throw new IllegalStateException("Wrong columnIndex: " + columnIndex);
			}
		} else if (isAnnotationColumnIndex(columnIndex)) {
			final int annotationIndex = getAnnotationIndex(columnIndex);
			// The annotation value is looked up by annotation name, not by its index.
			return expressionBrowser.getAnnotationValue(rowIndex, expressionBrowser.getAnnotationName(annotationIndex));
		} else if (isExpressionTrackColumnIndex(columnIndex)) {
			// For example, with 1 comparison and 2 annotations the track block starts at 12.
			// Column 17 then gives offset 5, which is track 5 / 4 = 1 and statistic 5 % 4 = 1, so
			// it returns the RPKM of the second track.
			final int expressionTrackColumnIndex = getExpressionTrackColumnIndex(columnIndex);
			final ExpressionBrowser.ExpressionTrackInfo expressionTrackInfo = expressionBrowser.getExpressionTrackInfo(getExpressionTrackIndex(expressionTrackColumnIndex));
			switch (getExpressionTrackStatisticIndex(expressionTrackColumnIndex)) {
			case 0:
				return expressionTrackInfo.getTotalCount(rowIndex);
			case 1:
				return expressionTrackInfo.getRpkm(rowIndex);
			case 2:
				return expressionTrackInfo.getTpm(rowIndex);
			case 3:
				return expressionTrackInfo.getCpm(rowIndex);
			default:
				throw new IllegalStateException("Wrong column: " + columnIndex);
			}
		} else {
			throw new IndexOutOfBoundsException(String.format("Wrong columnIndex: %d, there are only %d columns.", columnIndex, getColumnCount()));
		}
	}

	/**
	 * Because the offset equals columnIndex, this is true only for indices 0 to 3.
	 */
	public boolean isFeatureInformationColumnIndex(final int columnIndex) {
		final int featureColumn = getFeatureInformationColumnOffset(columnIndex);
		return featureColumn >= 0 && featureColumn < numberOfFeatureInformationColumns();
	}

	public boolean isIdentifierColumn(final int featureColumn) {
		return featureColumn == 3;
	}

	private int getFeatureInformationColumnOffset(final int columnIndex) {
		// The feature block starts at column 0, so the offset is the index itself. It keeps the
		// same shape as the other blocks' offset helpers.
		return columnIndex;
	}

	public boolean isStatisticalComparisonColumnIndex(final int columnIndex) {
		final int comparisonOffset = getStatisticalComparisonColumnOffset(columnIndex);
		// The offset is negative for feature columns and at least the block width for later
		// blocks, so both fail this test.
		return comparisonOffset >= 0 && comparisonOffset < numberOfStatisticalComparisonColumns();
	}

	private int getStatisticalComparisonColumnOffset(final int columnIndex) {
		return columnIndex - numberOfFeatureInformationColumns();
	}

	private int getStatisticalComparisonIndex(final int comparisonOffset) {
		// numberOfStatisticsPerComparison is a fixed non-zero size (6), so this division cannot
		// divide by zero.
		return comparisonOffset / numberOfStatisticsPerComparison();
	}

	private int getStatisticIndex(final int comparisonOffset) {
		return comparisonOffset % numberOfStatisticsPerComparison();
	}

	public boolean isAnnotationColumnIndex(final int columnIndex) {
		final int annotationIndex = getAnnotationIndex(columnIndex);
		return annotationIndex >= 0 && annotationIndex < numberOfAnnotationColumns();
	}

	private int getAnnotationIndex(final int columnIndex) {
		// This gives a negative or too-large value for columns outside the annotation block.
		// Callers that have not checked isAnnotationColumnIndex must not rely on it.
		return columnIndex - numberOfFeatureInformationColumns() - numberOfStatisticalComparisonColumns();
	}

	public boolean isExpressionTrackColumnIndex(final int columnIndex) {
		final int expressionTrackColumnIndex = getExpressionTrackColumnIndex(columnIndex);
		return expressionTrackColumnIndex >= 0 && expressionTrackColumnIndex < numberOfExpressionTrackColumns();
	}

	public int getExpressionTrackColumnIndex(final int columnIndex) {
		// This is public and unchecked: it returns values outside
		// 0..numberOfExpressionTrackColumns()-1 for columns in earlier blocks or past the end.
		return columnIndex - numberOfFeatureInformationColumns() - numberOfStatisticalComparisonColumns() - numberOfAnnotationColumns();
	}

	private int getExpressionTrackIndex(final int expressionTrackColumnIndex) {
		return expressionTrackColumnIndex / numberOfStatisticsPerExpressionTrack();
	}

	private int getExpressionTrackStatisticIndex(final int expressionTrackColumnIndex) {
		return expressionTrackColumnIndex % numberOfStatisticsPerExpressionTrack();
	}

}
