package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.tools;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnType;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupFiltering;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataTableUtils;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NoMetadataForColumnException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NoMetadataForObjectException;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Utility class for creating snapshots of the metadata associated with ClcObjects, eg. as seen through a {@link MetadataLookup}.
 *
*/
public final class MetadataSnapshotTools {

    private MetadataSnapshotTools() {}

    /**
     * Create an in-memory snapshot using a {@link MetadataLookup} as the data source.
     *
     * The columns used are those returned by
     * {@link MetadataLookupFiltering#defaultDeselectColumns} for the lookup's columns.
     *
     * <p>
     * Note that the snapshot does not model any associations, but simply the "value at the time of the query".
     *
     * @param metadataLookup The {@link MetadataLookup} to use as source for the snapshot
     * @param inputObjects The objects for which data is to be extracted
     * @return A snapshot of the metadata.
     */
    public static MetadataTable getMetadata(MetadataLookup metadataLookup,
                                            List<? extends ClcObject> inputObjects) {

        // The lookup's column list is requested before any value, and only the columns in this
        // list are copied into the snapshot.
        List<String> columnsToHide = MetadataLookupFiltering.defaultDeselectColumns(metadataLookup.getColumnNames());

        SnapshotBuilder builder = new SnapshotBuilder() ;

        // Rows follow the order of inputObjects.
        for (ClcObject input : inputObjects) {

            SnapshotBuilder.SnapshotRowBuilder rowBuilder = builder.beginRow() ;

            for (String columnName : columnsToHide) {

                try {

                    MetadataValue value = metadataLookup.getValueOrFail(input, columnName) ;

                    rowBuilder.setValue(columnName, value) ;

                } catch (NoMetadataForObjectException e) {
                    // object does not have any data, so it will have no data for other columns either
                    break ;

                } catch (NoMetadataForColumnException e) {
                    // column is not relevant for the object but might be for the other objects
                    continue ;
                }
            }

            // Reached also after the break, so every input gets a row, empty when the object has
            // no metadata.
            rowBuilder.endRow() ;
        }

        return builder.finish() ;
    }

    /**
     * Internal helper class
     */
    private static class SnapshotBuilder {

        // keep the encounter order of the columns to get the associated value using
        // a fixed set of columns later
        private final List<String> columnNames = new ArrayList<String>() ;

        /**
         * Only rows passed to endRow are kept; beginRow registers nothing.
         */
        private final List<SnapshotRowBuilder> rowBuilders = new ArrayList<SnapshotRowBuilder>() ;

        public SnapshotRowBuilder beginRow() {

            return new SnapshotRowBuilder() ;
        }


        /**
         * Columns appear in the order they were first set across all rows, so a column no input
         * had a value for is left out. Column ids are the positions as strings ("0", "1", ...),
         * and every column is of type STRING.
         */
        public MetadataTable finish() {

            // construct columns
            List<MetadataColumn> columns = new ArrayList<MetadataColumn>(columnNames.size()) ;

            for (int i = 0; i < columnNames.size(); i++) {

                String columnName = columnNames.get(i) ;

                columns.add(MetadataColumn.newInstance(Integer.toString(i), columnName, columnName, MetadataColumnType.STRING)) ;
            }

            MetadataTable.Builder builder = MetadataTable.build("No name", columns) ;

            // construct rows
            for (SnapshotRowBuilder rowBuilder : rowBuilders) {

                MetadataRow.Builder mdRowBuilder = MetadataRow.build() ;

                for (int i = 0; i < columnNames.size(); i++) {

                    String columnName = columnNames.get(i) ;

                    MetadataValue mdValue = rowBuilder.getValue(columnName) ;

                    // A null value, such as a conflicting column from the lookup, leaves the cell
                    // unset.
                    if (mdValue != null) {

                        String value = mdValue.getStringValue() ;

                        if (StringUtils.isNotBlank(value)) { // translate blanks to nulls

                            mdRowBuilder.put(columns.get(i), value) ;
                        }
                        else {
                            MetadataTableUtils.assertNullsAreTranslatedToBlank();
                        }
                    }
                }

                builder.add(mdRowBuilder.done()) ;
            }

            return builder.done() ;
        }

        /**
         * Internal helper class
         */
        class SnapshotRowBuilder {

            /**
             * Setting the same name again replaces the earlier value.
             */
            private final Map<String, MetadataValue> columnToValue = new HashMap<String, MetadataValue>() ;

            /**
             * Adds the column even when value is null, so a column holding only nulls still
             * appears, with empty cells.
             */
            public SnapshotRowBuilder setValue(String name, MetadataValue value) {

                if (!columnNames.contains(name)) {

                    columnNames.add(name) ;
                }

                columnToValue.put(name, value) ;

                return this ;
            }

            public MetadataValue getValue(String name) {

                return columnToValue.get(name) ;
            }

            /**
             * Appends this row to the enclosing builder; calling it twice adds the row twice.
             */
            public SnapshotBuilder endRow() {

                rowBuilders.add(this) ;

                return SnapshotBuilder.this ;
            }
        }
    }
}
