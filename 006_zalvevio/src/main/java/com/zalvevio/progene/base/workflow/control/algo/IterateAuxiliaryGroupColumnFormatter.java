/*
 * Converts between auxiliary group columns and their names one element at a time, in iteration
 * order: format turns each column into its name, and parse wraps each string in a new column.
 */
package com.zalvevio.progene.base.workflow.control.algo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class IterateAuxiliaryGroupColumnFormatter {
    public static List<String> format(Collection<IterateAuxiliaryGroupColumn> mappings) throws IllegalArgumentException {
        // The result is sized to the input and keeps its order, so running format and then parse
        // gives columns with the same names in the same order.
        ArrayList<String> result = new ArrayList<String>(mappings.size());
        for (IterateAuxiliaryGroupColumn each : mappings) {
            String s = IterateAuxiliaryGroupColumnFormatter.format(each);
            result.add(s);
        }
        return result;
    }

    private static String format(IterateAuxiliaryGroupColumn column) {
        return column.getColumnName();
    }

    public static Collection<IterateAuxiliaryGroupColumn> parse(Collection<String> strings) throws IllegalArgumentException {
        ArrayList<IterateAuxiliaryGroupColumn> result = new ArrayList<IterateAuxiliaryGroupColumn>(strings.size());
        for (String each : strings) {
            IterateAuxiliaryGroupColumn column = IterateAuxiliaryGroupColumnFormatter.parse(each);
            result.add(column);
        }
        return result;
    }

    private static IterateAuxiliaryGroupColumn parse(String s) {
        return new IterateAuxiliaryGroupColumn(s);
    }
}
