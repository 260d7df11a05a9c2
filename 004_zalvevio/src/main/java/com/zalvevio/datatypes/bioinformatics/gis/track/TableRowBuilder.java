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
import java.util.List;
import java.util.Map;

/**
 * Builds one table row. Single-value columns are filled as values arrive; multi-value columns are
 * collected and turned into typed cells in build().
 */
final class TableRowBuilder {
	private final HeaderStructure header;

	private final ClcKeyValue[] cells;
	private final MapOfLists<Integer,Object> multiValues = MapOfLists.createEmpty();
	private final Class<?>[] valueClasses;
	
	/**
	 * Values that are already an instance of one of valueClasses are kept unconverted.
	 */
	public TableRowBuilder(HeaderStructure header, Class<?> ... valueClasses) {
		this.header = header;
		this.valueClasses = valueClasses;
		// Columns never given a value stay null in the built row.
		cells = new ClcKeyValue[header.size()];
	} // constructor
	
	/**
	 * Update row with value at column.
	 * <p>
	 * The key of <code>ClcKeyValue</code> is looked up in the header as column name.
	 * Values of multi value columns are collected until {@link #build()}.
	 * @param value cell value keyed by column name
	 */
	public void addValue(ClcKeyValue value) {
		Integer columnIndex = header.getColumnIndex(value);
		if (value.getValue() == null
			|| value.getValue().toString().equals("")) {
			// A blank value only fills an empty cell, so it never overwrites an earlier value in
			// the same column.
			if (cells[columnIndex] == null) { 
				cells[columnIndex] = new ClcKeyValue(value.getKey(), "");
			}
			return;
		} // missing;
		Object converted = convertValue(value, header.getColumnClass(columnIndex));
		if (header.isMultiValueColumn(columnIndex)) {
			if (value.getValue() != null) { // filter out missing values
				multiValues.add(columnIndex, converted);
			} // if value not missing
		} else {
			cells[columnIndex] = new ClcKeyValue(value.getKey(), converted);
		}
	} // method

	/**
	 * Should be called last, to return final row.
	 * 
	 * @return row to append to table
	 */
	public ClcKeyValue[] build() {
		for (Map.Entry<Integer, List<Object>> multiEntry : multiValues) {
			int column = multiEntry.getKey();
			List<Object> values = multiEntry.getValue();
			Class<?> clazz = header.getColumnClass(column);
			Object cell;
			if (clazz.equals(Long.class)) {
				long[] lValues = new long[values.size()];
				int i = 0;
				for (Object l : values) {
					// Every collected value must already be a Long here, or this cast throws.
					lValues[i++] = (Long)l;
				}
				cell = new MultiValueTableCellLongs(lValues);
			} else if (clazz.equals(Double.class)) {
				double[] lValues = new double[values.size()];
				int i = 0;
				for (Object l : values) {
					lValues[i++] = (Double)l;
				}
				cell = new MultiValueTableCellDoubles(lValues);
			} else {
				// any other column class becomes HtmlStrings
				List<HtmlString> xs = new ArrayList<HtmlString>();
				for (Object x : values) {
					if (x instanceof HtmlString) {
						xs.add((HtmlString)x);
					} else {
						// Values that are not HtmlString are wrapped using their toString text.
						xs.add(new HtmlString(x.toString()));
					} // if html else toString
				} // loop over values
				cell = new MultiValueTableCellHtmlStrings(xs);
			} // if classes of values
			cells[column] = new ClcKeyValue(header.getColumnName(column), cell);
		} // loop over multivalue columns
		// The internal array is returned, not a copy.
		return cells;
	} // method

    private Object convertValue(ClcKeyValue value, Class<?> clazz) {
    	Object result = value.getValue();
    	// The pass-through check comes first, then HTML recognition, and only then numeric
    	// parsing.
    	for (Class<?> theClass : valueClasses) {
        	if (theClass.isAssignableFrom(result.getClass())) {
        		return result;
        	}
    	}
        HtmlString resultHtml = QualifierRecognizer.asHtmlStringWithOutReferenceInKey(value);
        if (resultHtml != null) {
            return resultHtml;
        }
        if (clazz.equals(Long.class)) {
            if (result instanceof Long) {
                return result;
            }
            // Text is parsed as a number, e.g. "12" gives 12L; text that is not a number throws
            // NumberFormatException.
            return Long.valueOf(result.toString());
        }
        if (clazz.equals(Double.class)) {
            if (result instanceof Double) {
                return result;
            }
            return Double.valueOf(result.toString());
        }
        if (result instanceof String) {
            // Quotes are removed only when the string has one at both ends, e.g. "\"abc\"" gives
            // abc.
            return StringTools.removeQuotesOnlyIfPresentInBothEnds((String) result);
        }
        return result;
    }

	/**
	 * Must give the same cell classes as build() uses for multi-value columns.
	 */
	static Class<?> getCellClass(HeaderStructure header, int columnIndex) {
		Class<?> columnClass = header.getColumnClass(columnIndex);
		if (header.isMultiValueColumn(columnIndex)) {
			// multi value columns use these cell classes
			if (columnClass.equals(Long.class)) {
				return MultiValueTableCellLongs.class;
			}
			if (columnClass.equals(Double.class)) {
				return MultiValueTableCellDoubles.class;
			}
			return MultiValueTableCellHtmlStrings.class;
		}
		return columnClass;
	}
	
} // class
