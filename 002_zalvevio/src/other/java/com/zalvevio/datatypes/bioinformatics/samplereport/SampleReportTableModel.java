/*
 * Holds a report table as a two-dimensional data array with per-column names, descriptions,
 * classes and optional secondary-data flags, and answers table queries by indexing those arrays.
 * The main constructor checks the shape and the cell types once, and every other constructor
 * delegates to it. For serialization, writeReplace puts the array references into a
 * SampleReportTableModelValue, and REPLACER rebuilds a model from such a value through the same
 * constructor, so the checks run again on the way back in. Equality and hashing cover the header,
 * flags, names, classes and cells, but not the column descriptions.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.util.Arrays;

public class SampleReportTableModel implements TypedClcTableModel, Replaceable {

    private String headerText;

    /**
     * Taken from columnNames.length, not from columnClass or columnDescription, so those arrays
     * need at least this many entries for the getters to succeed.
     */
    private int columnCount;

    private int rowCount;

    private String[] columnNames;

    private String[] columnDescription;

    private Class<?>[] columnClass;

    private Object[][] data;

    /**
     * When null, containsSecondaryData reports false for every column and hashCode leaves it out.
     */
    private boolean[] secondaryData; // nullable

    /**
     * Rebuilds a model from a SampleReportTableModelValue with the six-argument constructor and
     * passes secondaryData along even when it is null.
     */
    static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportTableModelValue>(SampleReportTableModel.class, SampleReportTableModelValue.class) {
        @Override
        public Replaceable getReplacementFor(final SampleReportTableModelValue value) {
            return new SampleReportTableModel(value.data, value.headerText, value.columnClass, value.columnNames, value.columnDescription, value.secondaryData);
        }
    };

    public SampleReportTableModel(final Object[][] data, final String headerText, final Class<?>[] columnClass, final String[] columnNames, final String[] columnDescription, final boolean[] secondaryData) {
        this.columnClass = columnClass;
        this.headerText = headerText;
        // The column count comes from the names: three names and two data rows give columnCount 3
        // and rowCount 2, and each row must then hold exactly three cells.
        columnCount = columnNames.length;
        rowCount = data.length;
        this.columnNames = columnNames;
        this.columnDescription = columnDescription;
        this.data = data;
        this.secondaryData = secondaryData;

        // check that the data and columns are correct
        try {
            if (secondaryData != null && secondaryData.length != columnCount) {
                throw new IllegalArgumentException("Invalid data. SeconderyData don't have correct column count.");
            }
            for (int row = 0; row < rowCount; ++row) {
                if (data[row].length != columnCount) {
                    throw new IllegalArgumentException("Invalid data. Row don't have correct column count.");
                }
                for (int column = 0; column < columnCount; ++column) {
                    // Null cells skip the type check. A non-null cell must be an instance of its
                    // column class or of a subtype: with Number as the class an Integer passes,
                    // but a String throws.
                    if (data[row][column] != null && !this.columnClass[column].isAssignableFrom(data[row][column].getClass())) {
                        throw new IllegalArgumentException("Invalid data. DataClass do not match the model.");
                    }
                }
            }
        } catch (final IllegalArgumentException e) {
            throw e;
        }
    }

    public SampleReportTableModel(final Object[][] data, final String headerText, final Class<?>[] columnClass, final String[] columnNames, final String columnDescription[]) {
        this(data, headerText, columnClass, columnNames, columnDescription, null);
    }

    public SampleReportTableModel(final Object[][] data, final String headerText, final Class<?>[] columnClass, final String[] columnNames) {
        // Uses the column names as the descriptions and sets no secondary flags.
        this(data, headerText, columnClass, columnNames, columnNames, null);
    }

    public SampleReportTableModel(final Object[][] data, final String headerText, final Class<?>[] columnClass, final String[] columnNames, final boolean secondaryData[]) {
        // Uses the column names as the descriptions.
        this(data, headerText, columnClass, columnNames, columnNames, secondaryData);
    }

    public Object getValueAt(final int row, final int column) {
        return data[row][column];
    }

    public String getColumnName(final int column) {
        return columnNames[column];
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public String getHeaderText() {
        return headerText;
    }

    /**
     * Serialization hook: the value shares this model's arrays rather than copies of them.
     */
    public Object writeReplace() throws ObjectStreamException {
        final SampleReportTableModelValue value = new SampleReportTableModelValue();
        value.columnNames = columnNames;
        value.columnDescription = columnDescription;
        value.headerText = headerText;
        value.data = data;
        value.columnClass = columnClass;
        value.secondaryData = secondaryData;
        return value;
    }

    /**
     * Compares row by row with Arrays.equals, which calls equals on each pair of cells; the length
     * check comes first so the loop never reads past the end of the other array.
     */
    private boolean sameDataAs(final Object[][] other) {
        try {
            if (other.length != data.length) {
                return false;
            }
            for (int i = 0, length = data.length; i < length; ++i) {
                if (!Arrays.equals(other[i], data[i])) {
                    return false;
                }
            }
        } catch (final IllegalArgumentException e) {
            throw e;
        }
        return true;
    }

    /**
     * Throws on every call; the only path shown here from a value back to a model is REPLACER.
     */
    public void restoreState(final Object state) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    public Class<?> getColumnClass(final int column) {
        return columnClass[column];
    }

    @Override
    public String getColumnDescription(final int column) {
        return columnDescription[column];
    }

    @Override
    public boolean containsSecondaryData(final int column) {
        try {
            if (secondaryData == null) {
                return false;
            }
        } catch (final IllegalArgumentException e) {
            throw e;
        }
        return secondaryData[column];
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        try {
            if (this == obj) {
                return true;
            }
        } catch (final IllegalArgumentException e) {
            throw e;
        }
        try {
            if (obj == null) {
                return false;
            }
        } catch (final IllegalArgumentException e) {
            throw e;
        }
        try {
            if (!(obj instanceof SampleReportTableModel)) {
                return false;
            }
        } catch (final IllegalArgumentException e) {
            throw e;
        }

        final SampleReportTableModel other = (SampleReportTableModel) obj;

        try {// secondary data is not equal
            // A model with flags and one without count as different, even when every flag is
            // false.
            if ((other.secondaryData == null) != (secondaryData == null)) {
                return false;
            }
            if ((other.secondaryData != null && !Arrays.equals(other.secondaryData, secondaryData))) {
                return false;
            }
        } catch (final IllegalArgumentException e) {
            throw e;
        }

        try {
            if (!sameDataAs(other.data)) {
                return false;
            }
            // headerText must be non-null here, because it is dereferenced directly;
            // columnDescription is never compared.
            if (!headerText.equals(other.headerText)) {
                return false;
            }
            if (!Arrays.equals(other.columnNames, columnNames)) {
                return false;
            }
            if (!Arrays.equals(other.columnClass, columnClass)) {
                return false;
            }
            return true;
        } catch (final IllegalArgumentException e) {
            throw e;
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        // Starts at 17 and folds in each part as result = 31 * result + part, over the same fields
        // that equals checks, so equal models get the same hash; a null secondaryData adds
        // nothing.
        result = prime * result + headerText.hashCode();
        if (secondaryData != null) {
            result = prime * result + Arrays.hashCode(secondaryData);
        }
        result = prime * result + Arrays.hashCode(columnNames);
        result = prime * result + Arrays.hashCode(columnClass);
        // Each row adds its own Arrays.hashCode, so a model with zero rows hashes only on its
        // header, flags, names and classes.
        for (int i = 0, length = data.length; i < length; ++i) {
            result = prime * result + Arrays.hashCode(data[i]);
        }
        return result;
    }
}
