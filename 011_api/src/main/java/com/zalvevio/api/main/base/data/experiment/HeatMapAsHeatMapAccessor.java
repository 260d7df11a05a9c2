/*
 * Adapts a HeatMap to the HeatMapAccessor interface used for drawing. The constructor takes row
 * and column labels from each object's toString once, keeps a label-to-object map for column
 * lookups, and fixes the value range from the heat map's minimum and maximum. Values and cluster
 * trees are fetched from the heat map on every call. Column metadata is wrapped lazily, with one
 * category per metadata column; each category collects the distinct non-blank strings it holds and
 * gives each one a colour. Column labels link the parts, because both grouping details and
 * metadata lookups start from a label.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.graphics.graph.RandomColorUtils;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapAccessor;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapMetadataAccessor;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapMetadataCategory;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapMetadataValue;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapRange;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMap;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class HeatMapAsHeatMapAccessor implements HeatMapAccessor {

    protected final HeatMap heatMap;
    protected final List<String> columnNames;
    protected final List<String> rowNames;
    /**
     * Keyed by the toString label; when two column objects share a label, the later one overwrites
     * the earlier, so a lookup by that label returns the last.
     */
    private final Map<String, Object> columnNameToObject = new HashMap<String, Object>();
    private final HeatMapRange range;
    /**
     * Null until getColumnMetadatas first succeeds; after that the same accessor is reused.
     */
    private HeatMapMetadataAccessor columnMetadatas;

    public HeatMapAsHeatMapAccessor(final HeatMap heatMap) {
        this.heatMap = heatMap;
        final List<Object> colObjects = heatMap.getColObjects();
        columnNames = new ArrayList<String>(colObjects.size());
        for (final Object colObject : colObjects) {
            final String columnName = colObject.toString();
            columnNames.add(columnName);
            columnNameToObject.put(columnName, colObject);
        }
        final List<Object> rowObjects = heatMap.getRowObjects();
        rowNames = new ArrayList<String>(rowObjects.size());
        for (final Object rowObject : rowObjects) {
            rowNames.add(rowObject.toString());
        }

        // min/max
        range = new HeatMapRange(heatMap.getMinValue(), heatMap.getMaxValue());
    }

    @Override
    public List<String> getColumnNames() {
        return columnNames;
    }

    @Override
    public List<String> getRowNames() {
        return rowNames;
    }

    @Override
    public HeatMapRange getRange() {
        return range;
    }

    @Override
    public double getValue(final int rowIndex, final int columnIndex) {
        return heatMap.getValue(rowIndex, columnIndex);
    }

    /**
     * True exactly when the heat map returns a non-null row tree; the tree is fetched again on
     * each call.
     */
    @Override
    public boolean hasRowTree() {
        return getRowTree() != null;
    }

    @Override
    public int[] getRowTree() throws UnsupportedOperationException {
        return heatMap.getRowTree();
    }

    @Override
    public boolean hasColumnTree() {
        return getColumnTree() != null;
    }

    @Override
    public int[] getColumnTree() throws UnsupportedOperationException {
        return heatMap.getColTree();
    }

    @Override
    public boolean hasColumnMetadatas() {
        // Tests only that a metadata table exists, not that it has any columns or rows.
        final MetadataTable metadataTable = heatMap.getMetadataTable();
        if (metadataTable == null) {
            return false;
        }
        return true;
    }

    @Override
    public HeatMapMetadataAccessor getColumnMetadatas() throws UnsupportedOperationException {
        // Built once and cached; when the heat map has no table, the exception is thrown on every
        // call and nothing is cached. The cached accessor keeps the table that was found at that
        // moment.
        if (this.columnMetadatas == null) {
            final MetadataTable metadataTable = heatMap.getMetadataTable();
            if (metadataTable == null) {
                throw new UnsupportedOperationException("No metadata");
            }
            this.columnMetadatas = new MetadataTableAsColumnHeatMapMetadataAccessor(metadataTable, columnNames);
        }
        return this.columnMetadatas;
    }

    @Override
    public boolean hasRowMetadatas() {
        return false;
    }

    @Override
    public String getColumnExtraDetails(final String columnName) {
        // Returns null when the heat map has no column grouping; otherwise it looks up the
        // original column object by its label and reports the groups that object maps to.
        final PartialFunction<Object, Object> colGrouping = heatMap.getColGrouping();
        if (colGrouping != null) {

            final Object object = columnNameToObject.get(columnName);

            // String concatenation turns the image set into its toString form, for example
            // "[groupA]" for a column in one group.
            final Set<Object> image = colGrouping.imageOf(object);

            // TODO show something nicer than this to the user
            return "" + image;
        }
        return null;
    }

    private static class MetadataTableAsColumnHeatMapMetadataAccessor implements HeatMapMetadataAccessor {

        private final MetadataTable metadataTable;

        private final List<String> columnNames;

        private List<MetadataTableAsMetadataCategory> categories;

        public MetadataTableAsColumnHeatMapMetadataAccessor(final MetadataTable metadataTable,
                final List<String> columnNames) {
            this.metadataTable = metadataTable;
            this.columnNames = columnNames;
        }

        @Override
        public List<MetadataTableAsMetadataCategory> getCategories() {
            // The category list is built on the first call, and the same list is returned
            // afterwards.
            if (categories == null) {
                // build on first use
                final List<MetadataColumn<?>> columns = metadataTable.columns();
                final List<MetadataTableAsMetadataCategory> result = new ArrayList<MetadataTableAsMetadataCategory>(
                        columns.size());
                for (final MetadataColumn<?> column : columns) {
                    // Every category gets the same table and column-name list, so each row
                    // position in the table must match the same position in columnNames.
                    result.add(new MetadataTableAsMetadataCategory(metadataTable, column, columnNames));
                }
                categories = result;
            }
            return categories;
        }

    }

    private static class MetadataTableAsMetadataCategory implements HeatMapMetadataCategory {

        private final MetadataTable metadataTable;

        private final MetadataColumn<?> metadataColumn;

        private final List<String> columnNames;

        /**
         * Insertion-ordered, so getValues returns the distinct values in the order they first
         * appear in the table rows.
         */
        private final Map<String, MetadataTableAsMetadataValue> stringToMetadataValue;

        public MetadataTableAsMetadataCategory(final MetadataTable metadataTable,
                final MetadataColumn<?> metadataColumn, final List<String> columnNames) {
            this.stringToMetadataValue = new LinkedHashMap<String, HeatMapAsHeatMapAccessor.MetadataTableAsMetadataValue>();
            this.metadataTable = metadataTable;
            this.metadataColumn = metadataColumn;
            this.columnNames = columnNames;

            // build up the values
            final List<MetadataRow> rows = metadataTable.rows();
            // Blank or empty strings are skipped and get no colour; a string already seen reuses
            // its entry, so each distinct value appears once.
            for (final MetadataRow row : rows) {
                final String stringValue = row.stringAt(metadataColumn);
                if (StringUtils.isNotBlank(stringValue)) {
                    MetadataTableAsMetadataValue metadataValue = stringToMetadataValue.get(stringValue);
                    if (metadataValue == null) {
                        // The colour is chosen from the column name and the number of values seen
                        // so far. For rows "male", "female", "male", the first value gets ordinal
                        // 0 and the second gets ordinal 1, and the third row reuses the first
                        // entry.
                        final Color color = RandomColorUtils.getRandomColor(metadataColumn.name(),
                                stringToMetadataValue.size());
                        metadataValue = new MetadataTableAsMetadataValue(stringValue, color);
                        stringToMetadataValue.put(stringValue, metadataValue);
                    }
                }
            }
        }

        @Override
        public String getCaption() {
            return metadataColumn.name();
        }

        @Override
        public HeatMapMetadataValue getValue(final String name) throws IllegalArgumentException {

            // Maps a heat map column label to its position, then reads the metadata row at that
            // same position, and rejects an unknown label. indexOf returns the first match, so
            // duplicate labels resolve to the first column.
            final int index = columnNames.indexOf(name);
            if (index < 0) {
                throw new IllegalArgumentException("Unexpected column name " + name);
            }

            final MetadataRow row = metadataTable.rows().get(index);
            final String stringValue = row.stringAt(metadataColumn);
            // Returns null for a blank cell, the same case the constructor skipped, so such
            // columns get no metadata value.
            if (StringUtils.isBlank(stringValue)) {
                return null;
            }

            // The map was built from the same rows in the constructor, so any non-blank string
            // read here has an entry as long as the table rows have not changed since then.
            final MetadataTableAsMetadataValue metadataValue = stringToMetadataValue.get(stringValue);
            return metadataValue;
        }

        @Override
        public Collection<? extends HeatMapMetadataValue> getValues() {
            return stringToMetadataValue.values();
        }
    }

    private static class MetadataTableAsMetadataValue implements HeatMapMetadataValue {

        private final String caption;

        private final Color color;

        public MetadataTableAsMetadataValue(final String caption, final Color color) {
            this.caption = caption;
            this.color = color;
        }

        @Override
        public Color getColor() {
            return color;
        }

        @Override
        public String getCaption() {
            return caption;
        }

    }

}
