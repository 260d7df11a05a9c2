/*
 * Turns a report's element list into the nested map behind the JSON 'data' part. createData walks
 * the top-level elements and skips front-page strings. Each captioned composite element opens a
 * ReportSection, which numbers itself from a counter shared with its siblings and collects its
 * children, recursing into nested captioned composites. dataToMap, ReportElementType and the table
 * and plot helpers supply the values for single elements, and every table cell passes through
 * Converter.
 */
package com.zalvevio.baseimplementation.exportplugins.report.map;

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
import com.zalvevio.api.clc.math.basicstats.Histogram;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * Create the data field for the JSON export
 *
 */
public class DataMapGenerator {

    /**
     * Only one top-level section is open at a time. A new captioned composite first flushes the
     * previous section, with its subsections, into result. The last one is flushed after the loop,
     * so sections keep their report order.
     */
    public Map<String, Object> createData(final Report report) {
        UniqueKeyMap result = new UniqueKeyMap();
        Iterator<ReportElement> iterator = report.getReportElements().iterator();
        // Root counter shared by all top-level sections, which are numbered 1, 2, 3 in the order
        // they are met.
        ReportSection lastSection = null;
        ReportSectionNumber sectionNumber = new ReportSectionNumber();
        while (iterator.hasNext()) {
            ReportElement next = iterator.next();
            ReportCompositeElement rce;
            // find subclass of ReportElement
            if (next instanceof ReportCompositeElement) {
                rce = (ReportCompositeElement) next;
            } else {
                rce = null;
            }
            if (next instanceof ReportFrontPageStringElement) {
                // nothing to do, handled in header
            } else if (rce != null && rce.hasCaption()) {
                if (lastSection != null) {
                    lastSection.putInMap(result);
                }
                // initiate the current section
                lastSection = new ReportSection((ReportCompositeElement) next, sectionNumber);
            } else if (lastSection != null) {
                // the section will contain this element
                lastSection.getLastSection().put(next);
            } else {
                // this element is before the first section
                result.put(next);
            }
        }
        if (lastSection != null) {
            // finalize the last section
            lastSection.putInMap(result);
        }
        return result.getMap();
    }

    /**
     * Gives the JSON value for one non-section element. String and text elements yield their
     * content, and table and graphics elements yield a map or array from the helpers below. Any
     * other type yields a message naming its class.
     */
    static Object dataToMap(final ReportElement dataElement) {
        if (dataElement instanceof ReportStringElement) {
            return ((ReportStringElement) dataElement).getContent();
        } else if (dataElement instanceof ReportTextElement) {
            return ((ReportTextElement) dataElement).getContent();
        } else if (dataElement instanceof ReportTableElement) {
            return createReportTableElementMap((ReportTableElement) dataElement);
        } else if (dataElement instanceof ReportStructuredTableElement) {
            return createReportStructuredTableElementMap((ReportStructuredTableElement) dataElement);
        } else if (dataElement instanceof ReportGraphicsElement) {
            return createGraphicsElementMap((ReportGraphicsElement) dataElement);
        }
        return "Export of report element type " + dataElement.getClass().getSimpleName() + " is not supported";
    }

    /**
     * Maps element classes to the JSON key words used for them: both string kinds share 'text' and
     * both table kinds share 'table'. COMPOSITE_ELEMENT and FRONT_PAGE are the only constants
     * using the one-argument constructor, so their alwaysUseCounter is false.
     */
    enum ReportElementType {
        COMPOSITE_ELEMENT(ExportJsonUtils.SECTION), FRONT_PAGE(ExportJsonUtils.FRONT_PAGE), STRING(ExportJsonUtils.TEXT,
                true), TEXT(ExportJsonUtils.TEXT, true), STRUCTURED_TABLE(ExportJsonUtils.TABLE, true), TABLE(
                        ExportJsonUtils.TABLE, true), GRAPHICS(ExportJsonUtils.FIGURE, true), DATA(
                                ExportJsonUtils.OTHER_DATA, true);
        private String title;
        private boolean alwaysUseCounter;

        private ReportElementType(final String title, final boolean alwaysUseCounter) {
            this.title = title;
            this.alwaysUseCounter = alwaysUseCounter;
        }

        private ReportElementType(final String title) {
            this(title, false);
        }

        String getTitle() {
            return title;
        }

        boolean isAlwaysUseCounter() {
            return alwaysUseCounter;
        }

        /**
         * The first matching check wins, so the order matters for an element that is an instance
         * of more than one of these types. Unmatched elements fall to DATA, keyed 'other_data'.
         */
        static ReportElementType of(ReportElement element) {
            if (element instanceof ReportCompositeElement) {
                // The caption is written into the single COMPOSITE_ELEMENT constant, so getTitle
                // returns the caption of the most recent composite passed here. ReportSection
                // reads it right after this call.
                COMPOSITE_ELEMENT.title = ((ReportCompositeElement) element).getCaption();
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
            // Unknown element
            return DATA;
        }
    }

    /**
     * The section number, starting from {@code 1} and increased with each subsection.
     */
    private static class ReportSectionNumber {
        /**
         * Dotted number of the section that owns this counter; it is empty for the root.
         */
        private final String parentNumber;
        private int number;

        /**
         * Root section number
         */
        private ReportSectionNumber() {
            this.parentNumber = "";
            this.number = 1;
        }

        /**
         * Subsection number
         * 
         * @param parentNumber The parent's section number
         */
        private ReportSectionNumber(ReportSectionNumber parentNumber) {
            // Claims the next number from the parent counter, which both advances the parent and
            // fixes this section's own number, e.g. the second child of section 3 gets '3.2'.
            this.parentNumber = parentNumber.getNewSectionNumber();
            this.number = 1;
        }

        private String getParentNumber() {
            return parentNumber;
        }

        private String getNewSectionNumber() {
            // Root children get a bare number, while deeper ones are prefixed with the owner's
            // number and a dot. For example, the root gives '1', then '2', and a counter owned by
            // '2' gives '2.1', then '2.2'.
            String sectionNumber = (parentNumber.isEmpty() ? "" : parentNumber + SECTION_SEPARATOR) + number;
            number++;
            return sectionNumber;
        }

        private static final String SECTION_SEPARATOR = ".";
    }

    /**
     * The section is defined by a ReportCompositeElement with a caption. This then holds the section number. All
     * children that are not ReportCompositeElement are merged. ReportCompositeElement are sent to there own section
     */
    private static class ReportSection {
        private final UniqueKeyMap map = new UniqueKeyMap();
        private final String key;
        /**
         * The section that receives new elements: this section itself until a captioned child
         * opens, then the most recently opened child.
         */
        private ReportSection lastSection;
        private ReportSectionNumber number;

        /**
         * ReportElementType.of must run first because it sets the title stored as key. Title and
         * number are put before the children, so they lead the section's JSON object; the children
         * are then read in order and may build nested sections recursively.
         */
        private ReportSection(ReportCompositeElement element, ReportSectionNumber parentNumber) {
            ReportElementType type = ReportElementType.of(element);
            this.key = type.getTitle();
            this.lastSection = this;
            this.number = new ReportSectionNumber(parentNumber);
            map.put(ExportJsonUtils.SECTION_TITLE, key);
            map.put(ExportJsonUtils.SECTION_NUMBER, number.getParentNumber());
            element.getReportElementList().forEach(e -> put(e));
        }

        /**
         * A captioned composite starts a child section after the previous child is flushed. An
         * uncaptioned composite is flattened, so its children are handled as direct children.
         * Every other element goes into the current last subsection's map.
         */
        private void put(final ReportElement element) {
            if (element instanceof ReportCompositeElement rce) {
                // this is a new section, send it to a new ReportSection
                if (rce.hasCaption()) {
                    finishLastSection();
                    lastSection = new ReportSection(rce, number);
                    // if no caption, read the children
                } else {
                    rce.getReportElementList().forEach(e -> put(e));
                }
            } else {
                lastSection.map.put(element);
            }
        }

        /**
         * Adds the open child section, with all of its open descendants, to this section's map;
         * nothing happens while this section is its own last section.
         */
        private void finishLastSection() {
            if (!lastSection.equals(this)) {
                lastSection.putInMap(map);
            }
        }

        /**
         * Flushing first makes sure the last open child is part of this section's map before that
         * map is stored under the section's caption in the target.
         */
        void putInMap(final UniqueKeyMap map) {
            finishLastSection();
            map.put(getKey(), getMap());
        }

        String getKey() {
            return this.key;
        }

        LinkedHashMap<String, Object> getMap() {
            return this.map.getMap();
        }

        private ReportSection getLastSection() {
            return lastSection;
        }

    }

    private static Object createReportTableElementMap(final ReportTableElement dataElement) {
        final ClcReportTableModel tableModel = dataElement.getTable();
        final String[] columnNames = tableModel.getColumnNames();
        final Object[][] table = toTypedTable(tableModel.getTable());
        if (table != null) {
            return tableToMap(table, columnNames);
        }
        return null;
    }

    private static Object tableToMap(final Object[][] table, final String[] columnNames) {
        return tableToMap(table, columnNames, false);
    }

    /**
     * Builds an array with one map per row, keyed by column. With useOneDimension, a one-row table
     * collapses to that row's map. Example: names {'', 'n'} and rows {{'a', 1}, {'b', 2}} give
     * [{id: 'a', n: 1}, {id: 'b', n: 2}].
     */
    private static Object tableToMap(final Object[][] table, final String[] columnNames, boolean useOneDimension) {
        final int rowCount = table.length;
        if (rowCount == 0) {
            return null;
        }
        // The width comes from the first row. Every row therefore needs at least that many cells,
        // and columnNames needs at least that many entries, since keys[col] and table[row][col]
        // are read for each column.
        final int colCount = table[0].length;
        final boolean hasHeader = hasHeader(columnNames);

        // Rows without cells yield just the column names, or an empty string when no name is
        // given.
        if (colCount < 1 || rowCount < 1) {
            return hasHeader ? columnNames : "";
        }
        String[] keys = generateColumnKeys(columnNames);
        Object[] result = IntStream.range(0, rowCount).mapToObj(row -> {
            UniqueKeyMap rowMap = new UniqueKeyMap();
            IntStream.range(0, colCount).forEachOrdered(col -> rowMap.put(keys[col], table[row][col]));
            return rowMap.getMap();
        }).toArray();
        // Only the legend calls in plotToMap pass true, and their table has one row, so a legend
        // becomes a single map.
        if (rowCount == 1 & useOneDimension) {
            return result[0];
        }
        return result;
    }

    /**
     * Fills in keys for null or blank names: 'id' for the first column and 'value' for later ones,
     * e.g. {null, 'Count', ' '} becomes {'id', 'Count', 'value'}.
     */
    public static String[] generateColumnKeys(final String[] columnNames) {
        int colCount = columnNames.length;
        String[] result = new String[colCount];
        for (int i = 0; i < colCount; i++) {
            if (columnNames == null || columnNames[i] == null || columnNames[i].trim().isEmpty()) {
                if (i > 0) {
                    result[i] = "value";
                } else {
                    result[i] = "id";
                }
            } else {
                result[i] = columnNames[i];
            }
        }
        return result;
    }

    /**
     * Column captions come from the table's column definitions, and cell values are unwrapped from
     * typed cells. A table without rows gives an empty array, which tableToMap turns into null.
     */
    private static Object createReportStructuredTableElementMap(final ReportStructuredTableElement dataElement) {
        final ReportTable reportTable = dataElement.getTable();
        final String[] columnNames = getColumnCaptions(reportTable);
        final Object[][] table = toTypedTable(reportTable);
        return tableToMap(table, columnNames);
    }

    /**
     * Every AbstractPlot except Histogram becomes a figure map; a Histogram or any non-plot origin
     * gets a message naming its class.
     */
    private static Object createGraphicsElementMap(final ReportGraphicsElement dataElement) {
        final ClcObject originLink = dataElement.getOriginLink();
        // Treat a histogram as string until full support
        if (originLink instanceof AbstractPlot && !(originLink instanceof Histogram)) {
            final AbstractPlot plot = (AbstractPlot) originLink;
            return plotToMap(plot);
        }
        // Unknown graphics
        return "Export of plot type " + originLink.getClass().getSimpleName() + " is not supported";
    }

    /**
     * Builds {figure_title, x_axis_title, y_axis_title, legend, data}, where data is the plot's
     * table as row maps and legend maps labels to series names.
     */
    private static Object plotToMap(final AbstractPlot plot) {
        final ClcTableModel table = plot.getTableModel();
        // A plot without rows, columns or series has no figure and exports as null.
        if (table.getRowCount() == 0 || table.getColumnCount() == 0 || plot.getSeriesCount() == 0) {
            // No data
            return null;
        }
        // Create data
        final String[] columnNames = table.getColumnNames().toArray(new String[0]);
        final Object[][] data = toTypedTable(table);
        final Object tableMap = tableToMap(data, columnNames);

        // Create legend
        final Object[][] gradient = new Object[][] { IntStream.range(0, plot.getSeriesCount())
                .mapToObj(i -> plot.getSeries(i).getName()).toArray(String[]::new) };
        // The legend is a one-row table of series names. Its keys come from row labels for line
        // graphs and from the column names after the first otherwise, e.g. columns {'x', 'A', 'B'}
        // with series 's1' and 's2' give {A: 's1', B: 's2'}.
        Object legendMap;
        if (plot instanceof LineGraph) {
            // Row 0 is left out of the labels unless the table model reports labels. The model
            // must be a LineGraphTableModel, and column 0 must hold Strings, or the cast and the
            // String array fail.
            final int startIndex = ((LineGraph.LineGraphTableModel) table).hasLabels() ? 0 : 1;
            final String[] names = IntStream.range(startIndex, table.getRowCount())
                    .mapToObj(i -> table.getValueAt(i, 0)).toArray(String[]::new);
            legendMap = tableToMap(gradient, names, true);
        } else {
            legendMap = tableToMap(gradient, Arrays.copyOfRange(columnNames, 1, columnNames.length), true);
        }

        // Create graph
        final UniqueKeyMap map = new UniqueKeyMap();
        map.put(ExportJsonUtils.FIGURE_TITLE, plot.getTitle());
        map.put(ExportJsonUtils.X_TITLE, plot.getXTitle());
        map.put(ExportJsonUtils.Y_TITLE, plot.getYTitle());
        map.put(ExportJsonUtils.LEGEND, legendMap);

        map.put(ExportJsonUtils.FIGURE_TABLE, tableMap);
        return map.getMap();
    }

    private static boolean hasHeader(String[] columnNames) {
        if (columnNames == null) {
            return false;
        }
        for (String colName : columnNames) {
            if (colName != null && !colName.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static String[] getColumnCaptions(final ReportTable reportTable) {
        return reportTable.getColumns().stream().map(x -> x.getCaption()).toArray(String[]::new);
    }

    /**
     * Convert a table to typed table Converter.convert(String) will be tried on every cell
     * 
     * @param table the string table to be converted
     * @return a typed table
     */
    private static Object[][] toTypedTable(final String[][] table) {
        // A table with no rows gives null rather than an empty array, and the width is taken from
        // the first row. Example: row {'a', '3'} becomes {'a', 3L}.
        int rowCount = table.length;
        if (rowCount == 0) {
            return null;
        }
        final int colCount = table[0].length;
        Object[][] result = IntStream.range(0, rowCount).mapToObj(i -> IntStream.range(0, colCount)
                .mapToObj(j -> Converter.convert(table[i][j])).toArray()).toArray(Object[][]::new);
        return result;
    }

    /**
     * Convert a table to typed table. <br>
     * The origin of the table is a {@link ReportStructuredTableElement}
     * 
     * @param reportTable the report table to be converted. The cell type is already set.
     * @return a typed table
     */
    private static Object[][] toTypedTable(final ReportTable reportTable) {
        // Unlike the String[][] form, an empty table gives an empty array, not null. Each cell's
        // value is unwrapped twice before conversion.
        int rowCount = reportTable.getRowCount();
        int colCount = reportTable.getColumnCount();

        Object[][] result = IntStream.range(0, rowCount).mapToObj(i -> IntStream.range(0, colCount)
                .mapToObj(j -> Converter.convert(reportTable.getCell(i, j).getValue().getValue())).toArray())
                .toArray(Object[][]::new);
        return result;
    }

    /**
     * Convert a table to typed table Converter.convert(Object) will be tried on every cell
     * 
     * @param table the table model to be converted
     * @return a typed table
     */
    private static Object[][] toTypedTable(final ClcTableModel table) {
        int rowCount = table.getRowCount();
        int colCount = table.getColumnCount();
        Object[][] result = IntStream.range(0, rowCount).mapToObj(
                i -> IntStream.range(0, colCount).mapToObj(j -> Converter.convert(table.getValueAt(i, j))).toArray())
                .toArray(Object[][]::new);
        return result;
    }
}
