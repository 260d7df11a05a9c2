/*
 * Turns a docking results table into display data. It builds a frequency distribution of the
 * column-1 values truncated to whole numbers, copies the header names, and renders every cell as a
 * string, with doubles formatted to two decimals. The pairs list is held as given and returned
 * unchanged.
 */
package com.zalvevio.structure.base.algorithms.docking;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.structure.base.datatypes.DockingResultsTable;

import java.util.ArrayList;
import java.util.List;

public class DockingTableData {

    private final FrequencyDistribution frequencies;
    private final String[][] tableStrings;
    private final String[] headers;
    private final List<Pair<String, ArrayList<Double>>> pairs;

    public DockingTableData(DockingResultsTable input, List<Pair<String, ArrayList<Double>>> pairs) {
        final int rows = input.getMoleculeCount();
        this.pairs = pairs;
        this.frequencies = new FrequencyDistribution();
        for (int i = 0; i < rows; ++i) {
            // Column 1 is cast to Double, so any other type there throws ClassCastException, and a
            // null value throws at longValue; longValue truncates toward zero, e.g. -7.8 is
            // counted as -7.
            final Double value = (Double)input.getMoleculeData(i, 1);
            this.frequencies.add(value.longValue());
        }
        this.headers = input.getHeader().getHeaderCopy().toArray(new String[0]);
        this.tableStrings = new String[rows][this.headers.length];
        int r = 0;
        final int n = input.getHeader().count();
        for (int m = 0; m < rows; ++m) {
            // Each row is reallocated with a width taken from getHeader().count(), not from the
            // length of the header copy used for the allocation above.
            this.tableStrings[r] = new String[n];
            for (int c = 0; c < n; ++c) {
                final Object obj = input.getMoleculeData(m, c);
                if (obj instanceof Double) {
                    // %.2f uses the default locale, e.g. 3.14159 becomes "3.14"; other cells use
                    // toString, which throws on a null cell.
                    this.tableStrings[r][c] = String.format("%.2f", input.getMoleculeData(m, c));
                } else {
                    this.tableStrings[r][c] = input.getMoleculeData(m, c).toString();
                }
            }
            ++r;
        }
    }

    public FrequencyDistribution getFrequencies() {
        return this.frequencies;
    }

    public String[][] getTableStrings() {
        // The clone is shallow, so the row arrays are shared with this object and callers can
        // still change cells.
        return this.tableStrings.clone();
    }

    public String[] getHeaders() {
        return this.headers.clone();
    }

    public List<Pair<String, ArrayList<Double>>> getPairs() {
        return this.pairs;
    }
}
