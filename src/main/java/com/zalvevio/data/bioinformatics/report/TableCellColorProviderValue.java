package com.zalvevio.data.bioinformatics.report;

import com.zalvevio.data.AbstractValue;

import java.awt.Color;
import java.io.Serializable;
import java.util.Map;

/**
 * Saved state of a table cell colour provider: colours by row index, by column index and by
 * (row, column) cell.
 */
public class TableCellColorProviderValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Map<Integer, Color> rowIndexToColor;
    public Map<Integer, Color> columnIndexToColor;
    public Map<DoubleIntValue, Color> cellIndexToColor;

    /**
     * A pair of ints used as map key; equal when both ints are equal.
     */
    public static final class DoubleIntValue implements Serializable {

        private static final long serialVersionUID = 1L;

        public final int n1;
        public final int n2;

        private DoubleIntValue(int n1, int n2) {
            this.n1 = n1;
            this.n2 = n2;
        }

        public static DoubleIntValue with(int n1, int n2) {
            return new DoubleIntValue(n1, n2);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof DoubleIntValue)) {
                return false;
            }
            DoubleIntValue that = (DoubleIntValue) o;
            return n1 == that.n1 && n2 == that.n2;
        }

        @Override
        public int hashCode() {
            return 31 * n1 + n2;
        }
    }
}
