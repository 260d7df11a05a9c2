/*
 * Converts the report's element list into the nested "data" part of the export. buildSections
 * walks the top-level elements. Each composite element with a caption opens a SectionBuilder2,
 * which gathers that composite's children and any nested captioned composites as subsections.
 * SectionNumbering gives them numbers such as "1", "1.1" and "2", and elements before the first
 * section go straight into the root map. elementValue and its helpers convert leaf elements:
 * strings stay strings, tables become arrays of records keyed by column name, and plots become
 * maps with titles, legend and data.
 */
package com.zalvevio.baseimplementation.exportplugins.report;

import com.zalvevio.api.clc.datatypes.graph.AbstractPlot;
import com.zalvevio.api.clc.datatypes.graph.LineGraph;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportFrontPageStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumn;
import com.zalvevio.api.clc.math.basicstats.Histogram;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

public class ReportBodyBuilder {
    
    /**
     * Distributes each report element to its correct section.  Any elements preceding
     * the first section are grouped together in the top level report body.
     * 
     * A section is added to its parent map as soon as the next section at the same
     * level starts, or when the report ends.
     * 
     * @param report The report to export
     * @return A map containing the top level elements and one entry for each top level section
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> buildSections(Report report) {
        ReportElementMap root = new ReportElementMap();
        // The top-level section under construction; it is added to root only when the next
        // captioned top-level composite starts or the element list ends.
        SectionBuilder2 pendingSection = null;
        // One numbering for all top-level sections, so they are numbered 1, 2, 3 in the order they
        // appear.
        SectionNumbering sectionNumbering = new SectionNumbering();
        
        for (ReportElement element : (List<ReportElement>) (List) report.getReportElements()) {
            // Only composites with a caption open a section; uncaptioned composites take the other
            // branches below as ordinary elements.
            ReportCompositeElement reportSection = (element instanceof ReportCompositeElement) ? (ReportCompositeElement)element : null;

            if (element instanceof ReportFrontPageStringElement) {
                continue;// This was already handled by FrontPageBuilder
            }

            if (reportSection != null && reportSection.hasCaption()) {
                // This is the special case where a composite element is represented by a section
                if (pendingSection != null) {
                    // Completing the previous section first also completes its open nested
                    // section, so it lands in root with all its content before the next section
                    // begins.
                    pendingSection.addTo(root);
                }
                
                // The constructor consumes the composite's own children at once, including nested
                // captioned composites, and takes the next top-level number.
                pendingSection = new SectionBuilder2((ReportCompositeElement) element, sectionNumbering);
            }
            else if (pendingSection != null) {
                // Add to current parent
                pendingSection.getParent().addElement(element);
            }
            else {
                // Add to root
                root.addElement(element);
            }
        }
        // Without this final flush the last section of the report would never be added to root.
        if (pendingSection != null) {
            pendingSection.addTo(root);
        }
        return root.getEntries();
    }

    // Converts a report element to the value written to the export
    static Object elementValue(ReportElement element) {
            // The checks run in this order; a composite element or any other unlisted type yields
            // a message string naming its class instead of a value.
            if (element instanceof ReportStringElement) {
                return ((ReportStringElement)element).getContent();
            }
            if (element instanceof ReportTextElement) {
                return ((ReportTextElement)element).getContent();
            }
            if (element instanceof ReportTableElement) {
                return tableValue((ReportTableElement)element);
            }
            if (element instanceof ReportStructuredTableElement) {
                return structuredTableValue((ReportStructuredTableElement)element);
            }
            if (element instanceof ReportGraphicsElement) {
                return graphicsValue((ReportGraphicsElement)element);
            }
        
            return "Export of report element type "+ element.getClass().getSimpleName()+" is not supported";
    }

    
    
    private static Object tableValue(ReportTableElement element) {
        ClcReportTableModel tableModel = element.getTable();
        String[] columnNames = tableModel.getColumnNames();
        
        // Every cell string is normalized, so a cell "3.5" is exported as a number and a cell
        // "NaN" as null.
        Object[][] values = toObjectMatrix(tableModel.getTable());
        // A table with zero rows gives a null matrix and so a null value.
        if (values != null) {
            return toRecords(values, columnNames);
        }
        
        return null;
    }
    
    private static Object toRecords(Object[][] rows, String[] columnNames) 
    { 
        return toRecordsOrSingle(rows, columnNames, false); 
    }
    
    /**
     * Converts a matrix into an array of maps, one per row, keyed by the normalized column names.
     * Example: rows {{"a","1"},{"b","2"}} with names {"name",""} give [{name:a, value:1}, {name:b,
     * value:2}]. With singleValue true and exactly one row, the lone map is returned instead of a
     * one-element array. The column count comes from the first row, so every row and the name
     * array must have at least that many entries.
     */
    private static Object toRecordsOrSingle(Object[][] rows, String[] columnNames, boolean singleValue) {
        int rowCount = rows.length;
        if (rowCount == 0) {
            return null;
        }
        int colCount = rows[0].length;
        boolean hasColumnNames = hasNonBlank(columnNames);
        
        // This branch is reached when the first row has no cells: the raw column names are
        // returned if any is non-blank, otherwise an empty string.
        if (colCount < 1 || rowCount < 1) {
            return hasColumnNames
                ? columnNames
                : "";
        }
        
        columnNames = normalizeColumnNames(columnNames);
        // An effectively final copy so the lambda below can capture the normalized names.
        String[] columnNames_ = columnNames;
        
        Object[] recordList = IntStream.range(0, rowCount)
                .mapToObj(rowNum -> {
            ReportElementMap record = new ReportElementMap();
            IntStream.range(0, colCount)
                .forEachOrdered(colNum -> {
                    record.addEntry(columnNames_[colNum], rows[rowNum][colNum]);
                });
            return record.getEntries();
        }).toArray();
        if (rowCount == 1 && singleValue) {
            return recordList[0];
        }
        return recordList;
    }

    /**
     * Replaces null or blank names by position: the first column becomes "id" and any later one
     * "value". Example: {null, " ", "x"} gives {"id", "value", "x"}. Several blank columns all
     * become "value", so their keys repeat.
     */
    public static String[] normalizeColumnNames(String[] columnNames) {
        int columnCount = columnNames.length;
        String[] columnNames_ = new String[columnCount];
        
        for (int i=0; i<columnCount; ++i) {
            if (columnNames == null || columnNames[i] == null || columnNames[i].trim().isEmpty()) {
                if (i > 0) {
                    columnNames_[i] = "value";
                }
                else {
                    // All objects have an id
                    columnNames_[i] = "id";
                }
            }
            else {
                columnNames_[i] = columnNames[i];
            }
        }
        return columnNames_;
    }

    private static Object structuredTableValue(ReportStructuredTableElement element) {
        ReportTable tableModel = element.getTable();
        
        // The column captions become the record keys, and blank captions are renamed by
        // normalizeColumnNames.
        String[] columnNames = columnCaptions(tableModel);
        
        // Cell values
        Object[][] rowData = cellMatrix(tableModel);
        
        // Each cell value is normalized in cellMatrix. A table with zero rows reaches toRecords
        // with an empty matrix and yields null.
        return toRecords(rowData, columnNames);
    }

    private static Object graphicsValue(ReportGraphicsElement element) {
        ClcObject link = element.getOriginLink();
        
        // Histograms are plots but are excluded here, so they fall to the unsupported message like
        // any origin link that is not a plot.
        if (link instanceof AbstractPlot && !(link instanceof Histogram)) {
            return plotValue((AbstractPlot)link);
        }
        else {
            return "Export of plot type "+link.getClass().getSimpleName()+" is not supported";
        }        
    }

    private static Object plotValue(AbstractPlot plot) {
        ClcTableModel tableModel = plot.getTableModel();
        // An empty table model or a plot without series yields null instead of a figure map.
        if (tableModel.getRowCount() == 0 || tableModel.getColumnCount() == 0 || plot.getSeriesCount() == 0) {
            return null;
        }
        // The first column is treated as the x column: the legend below for non-line plots uses
        // only the names from index 1 onward.
        String[] columnNames = (String[]) tableModel.getColumnNames().toArray(new String[0]);
        Object data = toRecords(modelMatrix(tableModel), columnNames);
        
        Object legend = null;
        // The series names form a one-row matrix, so toRecordsOrSingle with singleValue true
        // returns a single map that pairs each key with the series name at the same position.
        Object[][] seriesNames = new Object[1][];
        
        seriesNames[0] = IntStream.range(0, plot.getSeriesCount())
                .mapToObj(seriesNumber -> plot.getSeries(seriesNumber).getName())
                .toArray(String[]::new);
                
        if (plot instanceof LineGraph) {
            LineGraph.LineGraphTableModel lineModel = ((LineGraph.LineGraphTableModel)tableModel);
            // For line graphs the legend keys are the values in column 0, starting at row 0 when
            // the model has labels and at row 1 otherwise. There must be at least as many keys as
            // series.
            String[] xValues = IntStream.range(lineModel.hasLabels() ? 0 : 1, tableModel.getRowCount())
                    .mapToObj(xPos -> tableModel.getValueAt(xPos, 0))
                    .toArray(String[]::new); // Just the labels                    
            legend = toRecordsOrSingle(seriesNames, xValues, true);                
        }
        else {
            // Example: columns {"x","A","B"} and series {"s1","s2"} give the legend {A:s1, B:s2}.
            legend = toRecordsOrSingle(seriesNames, Arrays.copyOfRange(columnNames, 1, columnNames.length), true);
        }
        
        ReportElementMap outGraphics = new ReportElementMap();
        outGraphics.addEntry(ReportKeys.FIGURE_TITLE, plot.getTitle());
        // The axis titles come from the first series only; the check above guarantees that it
        // exists.
        outGraphics.addEntry(ReportKeys.X_AXIS_TITLE, plot.getSeries(0).getXTitle());
        outGraphics.addEntry(ReportKeys.Y_AXIS_TITLE, plot.getSeries(0).getYTitle());
        outGraphics.addEntry(ReportKeys.LEGEND, legend);
        outGraphics.addEntry(ReportKeys.DATA_FIELD, data);
        return outGraphics.getEntries();        
    }
    
    /**
     * Returns true as soon as one name is non-null and not only whitespace; a null array counts as
     * having none.
     */
    private static boolean hasNonBlank(String[] columnNames) {
        if (columnNames == null) {
            return false;
        }
        for (String element : columnNames) {
            if (element != null && !element.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }
    
    private static String[] columnCaptions(ReportTable tableModel) {
        return tableModel.getColumns().stream()
                .map(ReportTableColumn::getCaption)
                .toArray(String[]::new);
    }
    
    /**
     * The column count is taken from the first row, and zero rows give null rather than an empty
     * matrix.
     */
    private static Object[][] toObjectMatrix(String[][] stringData) {
        int rowCount = stringData.length;
        if (rowCount == 0) {
            return null;
        }
        int colCount = stringData[0].length;
        return IntStream.range(0, rowCount)
                .mapToObj(rowNum -> IntStream.range(0, colCount)
                    .mapToObj(colNum -> ValueNormalizer.normalizeValue(stringData[rowNum][colNum]))
                    .toArray())
                .toArray(Object[][]::new);
    }
    
    /**
     * Each cell holds a value wrapper whose inner value is the one that gets normalized.
     */
    private static Object[][] cellMatrix(ReportTable tableModel) {
        int rowCount = tableModel.getRowCount();
        int colCount = tableModel.getColumnCount();
         
        return IntStream.range(0, rowCount)
                .mapToObj(row -> IntStream.range(0, colCount)
                    .mapToObj(column -> ValueNormalizer.normalizeValue(tableModel.getCell(row, column).getValue().getValue()))
                    .toArray())
                    .toArray(Object[][]::new);
    }

    /**
     * Unlike toObjectMatrix, an empty model yields an empty matrix; plotValue avoids that case
     * with its check.
     */
    private static Object[][] modelMatrix(ClcTableModel tableModel) {
        int rowCount = tableModel.getRowCount();
        int colCount = tableModel.getColumnCount();
        return IntStream.range(0, rowCount)
                .mapToObj(row -> IntStream.range(0, colCount)
                    .mapToObj(column -> ValueNormalizer.normalizeValue(tableModel.getValueAt(row, column)))                    
                    .toArray())
                .toArray(Object[][]::new);
    }
    
    /**
     * Generates prefix-numeration of sections.
     */
    private static class SectionNumbering {
        /**
         * This level's own number, such as "2.1"; empty for the root numbering.
         */
        private final String prefix;
        private int counter = 1;
        
        /**
         * Root numbering: with an empty prefix, nextNumber yields "1", "2" and so on.
         */
        private SectionNumbering() {
            prefix = "";
        }
        
        /**
         * Taking the parent's next number advances the parent's counter. Example: a parent with
         * prefix "2" and counter 1 gives a child prefix "2.1", whose own nextNumber then yields
         * "2.1.1".
         */
        private SectionNumbering(SectionNumbering parent) {
            prefix = parent.nextNumber();
        }

        private String getPrefix() {
            return prefix;
        }

        private String nextNumber() {
            // The prefix is joined to the counter with a dot, except at root level where there is
            // no prefix.
            String number = (prefix.isEmpty() ? "" : prefix + ".") + counter;
            counter++;
            return number;
        }
    }
    
    // Builder of a report section and its nested sections
    private static class SectionBuilder2 {
        /**
         * This section's output map: its title, its number, then its content and nested sections
         * in arrival order.
         */
        private final ReportElementMap values;
        private final String key;
        /**
         * The nested section currently receiving leaf content; it is this section itself while no
         * nested section is open.
         */
        private SectionBuilder2 parent;
        /**
         * This section's own numbering, whose counter numbers its direct subsections.
         */
        private SectionNumbering numbering; // instance
        
        private SectionBuilder2(ReportCompositeElement section, SectionNumbering numbering) {
            this.values = new ReportElementMap();
            // fromElement sets the shared COMPOSITE_ELEMENT label to this caption, and the label
            // is read immediately, so the key is this section's caption.
            ElementType2 type = ElementType2.fromElement(section);
            this.key = type.getLabel();
            this.parent = this;
            // Consumes the next number of the enclosing numbering; for example, the second
            // top-level section becomes "2".
            this.numbering = new SectionNumbering(numbering);
            
            // The title and number are added before the children are walked, so they come first in
            // the section map.
            values.addEntry(ReportKeys.SECTION_TITLE, this.key);
            values.addEntry(ReportKeys.SECTION_NUMBER, this.numbering.getPrefix());
            // The children are added during construction; captioned composites among them become
            // nested sections.
            section.getReportElementList().forEach(this::addElement);
        }
        
        /**
         * Adds an element to the current section.  A composite element with a caption
         * completes any pending nested section and starts a new nested section.
         * 
         * @param element A report element which might be contained in a section
         */
        private void addElement(ReportElement element) {
            if (element instanceof ReportCompositeElement) {
                ReportCompositeElement compositeElement = (ReportCompositeElement) element;
                if (compositeElement.hasCaption()) {
                    finishPending();
                    // The previous nested section is added to this section's values before being
                    // replaced. Later leaf elements at this level then go into the new nested
                    // section.
                    parent = new SectionBuilder2((ReportCompositeElement) element, numbering);
                }
                else {
                    // Composite elements that are not sections may have leaves that should be sections
                    compositeElement.getReportElementList().forEach(this::addElement);
                }
            }
            else {
                // A leaf goes into the open nested section if there is one, otherwise into this
                // section itself.
                parent.values.addElement(element);
            }
        }
        
        private void finishPending() {
            // SectionBuilder2 does not override equals, so this is an identity check that is false
            // only while a nested section is open.
            if (!parent.equals(this)) {
                parent.addTo(this.values);
            }
        }
        
        void addTo(ReportElementMap parentSection) {
            // The open nested section is completed first, so it is already inside this section's
            // values when this section is added under its caption.
            finishPending();
            parentSection.addEntry(getKey(), getValues());
        }
        
        String getKey() {
            return key;
        }
        
        LinkedHashMap<String, Object> getValues() {
            return values.getEntries();
        }

        private SectionBuilder2 getParent() {
            return this.parent;
        }
    }

    /**
     * Enum of element types found in a ReportEntry, both leaves and nodes are considered
     */
    enum ElementType2 {
        /**
         * Its label is replaced by a section's caption each time fromElement sees a composite
         * element.
         */
        COMPOSITE_ELEMENT("section"),
        FRONT_PAGE(ReportKeys.FRONT_PAGE),
        /**
         * The second argument sets the data flag; only COMPOSITE_ELEMENT and FRONT_PAGE use the
         * one-argument constructor, which leaves it false.
         */
        STRING("text", true),
        TEXT("text", true),
        STRUCTURED_TABLE("table", true),
        TABLE("table", true),
        GRAPHICS("figure", true),
        DATA(ReportKeys.OTHER_DATA, true);
        
        private boolean flagged;
        private String label;
        
        ElementType2(String label, boolean containsDataValue) {
            this.label = label;
            this.flagged = containsDataValue;
        }
        
        ElementType2(String label) {
            this(label, false);
        }

        /**
         * The label associated with the element type
         */
        String getLabel() {
            return label;
        }

        /**
         * Whether the element type carries a data value.
         */
        boolean isFlagged() {
            return flagged;
        }
        
        /**
         * Converts ReportEntrys to a specific ElementType2 for processing according to the different
         * type combinations. 
         * 
         * When a ReportCompositeElement is used to denote a section its caption becomes the label.
         * 
         * @param element A ReportElement within a ReportEntry
         * @return The type of the element
         */
        static ElementType2 fromElement(ReportElement element) {
            // Writes the caption into the shared constant, so the label holds only the most recent
            // caption until the next composite is passed in.
            if (element instanceof ReportCompositeElement) {
                COMPOSITE_ELEMENT.label = ((ReportCompositeElement)element).getCaption();
                return COMPOSITE_ELEMENT;
            }
            if (element instanceof ReportFrontPageStringElement) {
                return FRONT_PAGE;
            }
            if (element instanceof ReportStringElement) {
                return STRING;
            }
            if (element instanceof ReportTextElement) {
                return TEXT;
            }
            if (element instanceof ReportStructuredTableElement) {
                return STRUCTURED_TABLE;
            }
            if (element instanceof ReportTableElement) {
                return TABLE;
            }
            if (element instanceof ReportGraphicsElement) {
                return GRAPHICS;
            }
            // Any element matching none of the checks is typed as DATA, labelled "other_data".
            return DATA;
        }        
    }
}
