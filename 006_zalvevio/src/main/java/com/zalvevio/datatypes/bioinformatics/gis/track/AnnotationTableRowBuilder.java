/*
 * Builds one table row out of key-value annotations. Each parseAnnotation call finds the
 * annotation's column through the header structure and converts the value to that column's class.
 * The converted value then goes straight into the cell array, or, for a multi-value column, into a
 * list kept for that column. finish turns each collected list into a multi-value cell of longs,
 * doubles or HTML strings and returns the cell array. Any column that receives no annotation stays
 * null in the result. getMaybeMultiValueClass makes the same class choice as finish, so the
 * declared column class matches the cell object that is built.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.table.MultiValueTableCellDoubles;
import com.zalvevio.api.base.util.table.MultiValueTableCellHtmlStrings;
import com.zalvevio.api.base.util.table.MultiValueTableCellLongs;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.clc.datatypes.tabular.HeaderStructure;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A utility class that aggregates a table row from annotations. Handles multi-value columns.
 *
 */
final class AnnotationTableRowBuilder {

    private final HeaderStructure headers;
    /**
     * One entry per header column. A later single-value annotation for the same column replaces an
     * earlier one.
     */
    private final ClcKeyValue[] cells;
    /**
     * Converted values of each multi-value column, in the order they were parsed, keyed by column
     * index.
     */
    private final MapOfLists<Integer, Object> multiValueColumnValues = MapOfLists.createEmpty();
    /**
     * Values that are instances of any of these classes skip every conversion in convertValue.
     */
    private final Class<?>[] unfilteredValueClasses;

    /**
     * Instantiates a new table row builder for the column structure specified.
     *
     * @param headers the structure of the table.
     * @param unfilteredValueClasses a varargs list of classes whose values are used without conversion.
     */
    public AnnotationTableRowBuilder( HeaderStructure headers, Class<?>... unfilteredValueClasses ) {
        this.headers = headers;
        this.unfilteredValueClasses = unfilteredValueClasses;
        // Sized to the header count; every cell is null until an annotation sets it.
        cells = new ClcKeyValue[headers.size()];
    }

    /**
     * Parse an annotation and add its value to the row.
     *
     * @param keyValue the annotation to add.
     */
    public void parseAnnotation( ClcKeyValue keyValue ) {
        // The index is used directly to address cells, so the key must belong to a column of the
        // headers.
        final Integer currentColIndex = headers.getColumnIndex(keyValue);
        // Values that are null, or whose text is empty, are never converted. They only reserve an
        // empty cell.
        if (keyValue.getValue() != null && !keyValue.getValue().toString().equals("")) {
            final Object fixedValue = convertValue(keyValue, headers.getColumnClass(currentColIndex));
            if (headers.isMultiValueColumn(currentColIndex)) {
                // Only add non-null values
                if (keyValue.getValue() != null) {
                    multiValueColumnValues.add(currentColIndex, fixedValue);
                }
            } else {
                // Single-value column: the cell key is the annotation's own key, not the column
                // name.
                cells[currentColIndex] = new ClcKeyValue(keyValue.getKey(), fixedValue);
            }
        } else {
            // Make sure something exists even if there is no data
            if (cells[currentColIndex] == null) {
                // An empty annotation never replaces a value parsed earlier for this column,
                // though a later non-empty annotation replaces this placeholder.
                cells[currentColIndex] = new ClcKeyValue(keyValue.getKey(), "");
            }
        }
    }

    /**
     * Finish the row. The row is completed by processing the multi-value columns.
     * @return the array of values for the row.
     */
    public ClcKeyValue[] finish() {

        // Only columns that received at least one non-empty value appear here. Example: values 3L
        // and 7L in a Long column become MultiValueTableCellLongs({3, 7}), which replaces any
        // empty placeholder in that cell.
        for (final Map.Entry<Integer, List<Object>> entry : multiValueColumnValues) {
            final int col = entry.getKey();
            final List<Object> values = entry.getValue();
            final Object multiValueObject;
            final Class<?> columnClass = headers.getColumnClass(col);
            if (columnClass.equals(Long.class)) {
                final long[] longs = new long[values.size()];
                int i = 0;
                for (final Object object : values) {
                    // Expects every value collected for a Long column to be a Long. The same holds
                    // for the Double branch below.
                    longs[i++] = (Long) object;
                }
                multiValueObject = new MultiValueTableCellLongs(longs);
            } else if (columnClass.equals(Double.class)) {
                final double[] doubles = new double[values.size()];
                int i = 0;
                for (final Object object : values) {
                    doubles[i++] = (Double) object;
                }
                multiValueObject = new MultiValueTableCellDoubles(doubles);
            } else {
                final List<HtmlString> htmlStrings = new ArrayList<>();
                for (final Object value : values) {
                    if (value instanceof HtmlString) {
                        htmlStrings.add((HtmlString) value);
                    } else {
                        // Values that are not yet HTML are wrapped using their toString text.
                        htmlStrings.add(new HtmlString(value.toString()));
                    }
                }
                multiValueObject = new MultiValueTableCellHtmlStrings(htmlStrings);
            }
            // Multi-value cells are keyed by column name, unlike single-value cells, which keep
            // the annotation key.
            cells[col] = new ClcKeyValue(headers.getColumnName(col), multiValueObject);
        }
        return cells;
    }

    /**
     * Conversion is tried in this order: unfiltered classes, then an HTML form from
     * QualifierRecognizer, then the column's numeric type. For example, the string "12" in a Long
     * column becomes 12L, while text that is not a number makes valueOf throw
     * NumberFormatException.
     */
    private Object convertValue(final ClcKeyValue keyValue, Class<?> clazz) {

        final Object value = keyValue.getValue();

        // Don't do any type conversions for these types

        for (final Class<?> unfilteredValueClass : unfilteredValueClasses) {
            // The value is never null here, because parseAnnotation filters out null values first.
            if (unfilteredValueClass.isAssignableFrom(value.getClass())) {
                return value;
            }
        }

        HtmlString hs = QualifierRecognizer.asHtmlStringWithOutReferenceInKey(keyValue);
        if (hs != null) {
            return hs;
        }
        if (clazz.equals(Long.class)) {
            if (value instanceof Long) {
                return value;
            } else {
                return Long.valueOf(value.toString());
            }
        } else if (clazz.equals(Double.class)) {
            if (value instanceof Double) {
                return value;
            } else {
                return Double.valueOf(value.toString());
            }
        } else {
            if (value instanceof String) {
                // Strings in non-numeric columns go through this StringTools helper. Values of any
                // other type pass through unchanged.
                return StringTools.removeQuotesOnlyIfPresentInBothEnds((String) value);
            } else {
                return value;
            }
        }
    }

    /**
     * Multi-value columns report their cell class, chosen by the column's element type just as in
     * finish. Other columns report their plain annotation class.
     */
    static Class<?> getMaybeMultiValueClass(HeaderStructure headers, int column) {
        final Class<?> annotationClass = headers.getColumnClass(column);
        if (headers.isMultiValueColumn(column)) {
            if (annotationClass.equals(Long.class)) {
                return MultiValueTableCellLongs.class;
            } else if (annotationClass.equals(Double.class)) {
                return MultiValueTableCellDoubles.class;
            } else {
                return MultiValueTableCellHtmlStrings.class;
            }
        } else {
            return annotationClass;
        }

    }

}
