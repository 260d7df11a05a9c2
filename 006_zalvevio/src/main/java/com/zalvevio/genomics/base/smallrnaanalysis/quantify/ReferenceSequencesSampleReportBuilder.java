/*
 * Builds the "Reference sequences" report section for one sample. It shows a top-20 table of
 * mature sequences and, when the reference sample has clusters, a second top-20 table of
 * custom-database sequences. Both tables come from one routine. That routine reads the sample's
 * table model, finds the name, resource and expression-value columns by header name, and wraps
 * every row in a TableEntry. It then sorts the entries by expression value and keeps the highest
 * non-zero rows. The resulting string rows go into a caption-tagged report table, which is wrapped
 * in its own captioned subsection.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.quantify;

import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.smallrnaanalysis.CombineReportUtils;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaGroupedSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSample;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ReferenceSequencesSampleReportBuilder {
    /**
     * Largest number of rows shown in each top table; the section header strings spell out 20 as
     * literal text rather than reading this constant.
     */
    public static final int TOP_COUNT = 20;

    public static final String CAPTION = "Reference sequences";

    public static final String TOP_MATURE_TAG = "Top Mature";
    public static final String TOP_CUSTOM_DATABASES_TAG = "Top Custom Databases";

    public static final String MATURE_COLUMN_NAME = "Mature";
    public static final String SPECIES_COLUMN_NAME = "Species";
    public static final String COUNT_COLUMN_NAME = "Counts";
    public static final String SEQUENCE_COLUMN_NAME = "Name";
    public static final String RESOURCE_COLUMN_NAME = "Resource";

    /**
     * Positions of the name, species/resource and count cells in each output row; they match the
     * order of the columnNames array built in createTopReferenceSection.
     */
    public static final int NAME_COLUMN_INDEX = 0;
    public static final int SPECIES_COLUMN_INDEX = 1;
    public static final int COUNT_COLUMN_INDEX = 2;

    public static final int COLUMN_COUNT = 3;

    /**
     * Sentinel that findColumn returns when no header matches; TableEntry checks for it before
     * reading a cell.
     */
    private static final int COLUMN_NOT_FOUND_INDEX = -1;

    /**
     * Integer formatter for counts in the default locale, so fractional expression values are
     * rounded to whole numbers and may get grouping separators, e.g. 1234.6 becomes "1,235" in an
     * English locale.
     */
    private final NumberFormat expressionValueFormat;


    public ReferenceSequencesSampleReportBuilder() {
        this.expressionValueFormat = NumberFormat.getIntegerInstance();
    }

    /**
     * The mature table is added every time, while the custom-database table is added only when the
     * reference sample has at least one cluster, so a sample without custom references yields a
     * section with a single child.
     */
    public ReportCompositeElement createReferenceSequencesSampleReportSection(SmallRnaMatureSample matureSample, SmallRnaReferenceSample referenceSample) {
        ReportCompositeElement section = new ReportCompositeElement();
        section.setCaption(CAPTION);

        ReportElement topReferenceMatureSection = createTopReferenceMatureSection(matureSample);
        section.addReportElement(topReferenceMatureSection);

        if (!referenceSample.getClusters().isEmpty()) {
            ReportElement topReferenceOtherSection = createTopReferenceOtherSection(referenceSample);
            section.addReportElement(topReferenceOtherSection);
        }

        return section;
    }

    private ReportElement createTopReferenceMatureSection(SmallRnaMatureSample sample) {
        return createTopReferenceSection(sample, TOP_MATURE_TAG, "Top 20 mature sequences", MATURE_COLUMN_NAME, SPECIES_COLUMN_NAME);
    }

    private ReportElement createTopReferenceOtherSection(SmallRnaReferenceSample referenceSample) {
        return createTopReferenceSection(referenceSample, TOP_CUSTOM_DATABASES_TAG, "Top 20 custom databases sequences", SEQUENCE_COLUMN_NAME, RESOURCE_COLUMN_NAME);
    }

    /**
     * Shared by both top tables: tableId becomes the table caption tag, sectionHeader the
     * subsection caption, and the two description strings the first two column headers. A missing
     * name or resource column only fails when a kept row is read, whereas a missing expression
     * column fails as soon as the first row is wrapped.
     */
    private ReportElement createTopReferenceSection(SmallRnaGroupedSample sample,
                                                    String tableId, String sectionHeader,
                                                    String sequenceDescription,
                                                    String resourceDescription) {
        ClcTableModel tableModel = sample.getTableModel();
        int rowCount = tableModel.getRowCount();

        int nameColumnIndex = findColumn(tableModel, SampleColumnEnum.SMALL_RNA_NAME);
        int speciesColumnIndex = findColumn(tableModel, SampleColumnEnum.SMALL_RNA_RESOURCE);
        int expressionValueColumnIndex = findColumn(tableModel, SampleColumnEnum.EXPR_VAL);

        List<TableEntry> allEntries = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            allEntries.add(new TableEntry(tableModel, i, nameColumnIndex, speciesColumnIndex, expressionValueColumnIndex));
        }

        // Sorts by expression value, highest first; Collections.sort is stable, so rows with equal
        // values keep their table order.
        Collections.sort(allEntries, Comparator.comparing(TableEntry::getExpressionValue).reversed());

        List<TableEntry> topEntries = new ArrayList<>(TOP_COUNT);

        // Stops after TOP_COUNT rows or at the first zero value; since the list is sorted
        // descending, zero-count rows follow the positive ones and are left out, e.g. values 50,
        // 7, 0, 0 give a two-row table.
        for (TableEntry each : allEntries) {
            if (TOP_COUNT == topEntries.size() || 0.0 == each.getExpressionValue()) {
                break;
            }
            topEntries.add(each);
        }

        String[] columnNames = new String[]{sequenceDescription, resourceDescription, COUNT_COLUMN_NAME};

        // One row per kept entry, possibly none; the cells in each row are addressed by the index
        // constants.
        String[][] rows = new String[topEntries.size()][3];
        for (int i = 0; i < topEntries.size(); i++) {
            TableEntry topEntry = topEntries.get(i);
            rows[i][NAME_COLUMN_INDEX] = topEntry.getName();
            rows[i][SPECIES_COLUMN_INDEX] = topEntry.getSpecies();
            rows[i][COUNT_COLUMN_INDEX] = expressionValueFormat.format(topEntry.getExpressionValue());
        }

        ClcReportTableModel model = new ClcReportTableModel(columnNames, rows);

        ReportTableElement table = new ReportTableElement(model, CombineReportUtils.tagAsTableCaption(tableId));

        ReportCompositeElement subSection = new ReportCompositeElement();
        subSection.setCaption(sectionHeader);
        subSection.addReportElement(table);

        return subSection;
    }

    /**
     * Linear search by exact, case-sensitive header name; returns the first matching index, or
     * COLUMN_NOT_FOUND_INDEX when nothing matches.
     */
    private static int findColumn(ClcTableModel tableModel, SampleColumnEnum<?> column) {
        int columnCount = tableModel.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            String columnName = tableModel.getColumnName(i);
            if (columnName.equals(column.getName())) {
                return i;
            }
        }
        return COLUMN_NOT_FOUND_INDEX;
    }

    /**
     * Wraps one table-model row; the expression value is read eagerly at construction so sorting
     * needs no model access, while name and species are read from the model on demand.
     */
    private static class TableEntry {
        private final ClcTableModel tableModel;
        private final int rowIndex;
        private final int nameColumnIndex;
        private final int speciesColumnIndex;
        private final double expressionValue;

        public TableEntry(ClcTableModel tableModel,
                          int rowIndex,
                          int nameColumnIndex,
                          int speciesColumnIndex,
                          int expressionValueColumnIndex) {
            this.tableModel = tableModel;
            this.rowIndex = rowIndex;
            this.nameColumnIndex = nameColumnIndex;
            this.speciesColumnIndex = speciesColumnIndex;
            // The expression cell is cast to Number, so a non-numeric cell fails here with a
            // ClassCastException and a null cell with a NullPointerException.
            if (expressionValueColumnIndex != COLUMN_NOT_FOUND_INDEX) {
                Number ev = (Number) tableModel.getValueAt(rowIndex, expressionValueColumnIndex);
                this.expressionValue = ev.doubleValue();
            } else {
                throw new IllegalStateException("No expression column found for row " + (rowIndex + 1) + " " + getName() + " " + getSpecies());
            }
        }

        public String getName() {
            return getValue(nameColumnIndex);
        }

        public String getSpecies() {
            return getValue(speciesColumnIndex);
        }

        public double getExpressionValue() {
            return expressionValue;
        }

        /**
         * Cells are cast to String; a missing column raises IllegalStateException before any index
         * is used on the model.
         */
        private String getValue(int columnIndex) {
            if (columnIndex == COLUMN_NOT_FOUND_INDEX) {
                throw new IllegalStateException("Could not find column " + columnIndex + " in expression table");
            }
            return (String) tableModel.getValueAt(rowIndex, columnIndex);
        }
    }
}
