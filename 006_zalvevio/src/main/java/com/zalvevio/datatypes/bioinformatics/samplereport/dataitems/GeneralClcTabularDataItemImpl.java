/*
 * Turns a general tabular object into a report data item. It snapshots the source's column
 * classes, column names and cell data into a table model created by the sample report factory, and
 * records an object path and region for each row. Equality and hash code combine the two per-row
 * arrays and the model. For serialization, writeReplace swaps the item for a
 * GeneralClcTabularDataItemValue holding the same three references, and REPLACER turns such a
 * value back into an item.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.GeneralClcTabularDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class GeneralClcTabularDataItemImpl implements GeneralClcTabularDataItem, Replaceable {

    private final TypedClcTableModel tabular;
    private final String[] objectPaths;
    private final Region[] regions;

    public GeneralClcTabularDataItemImpl(GeneralClcTabular generalClcTabular) {

        // The column classes, names and cell grid are gathered first because the factory takes
        // them as arguments when it creates the model.
        final Class<?>[] columnClass = getColumnClasses(generalClcTabular);
        final String[] columnNames = getColumnNames(generalClcTabular);
        final Object[][] data = getTableData(generalClcTabular);
        // Both per-row arrays are sized by the row count, so index i corresponds to row i. Entries
        // stay null unless the loop below fills them.
        this.objectPaths = new String[generalClcTabular.getRowCount()];
        this.regions = new Region[generalClcTabular.getRowCount()];
        this.tabular = FactoryManager.getInstance().getSampleReportFactory().createSampleReportTableModel(data,  generalClcTabular.getHeaderText(),  columnClass, columnNames);

        int n = generalClcTabular.getRowCount();
        for (int i = 0; i < n; i++) {
            List<String> id = generalClcTabular.getObjectIdPath(i);
            if (id != null) {
                // Only the first element of the id path is kept, so a non-null path needs at least
                // one element. The region is read only for rows that have a path. Example: with 3
                // rows where row 1 has no path, objectPaths becomes [p0, null, p2] and regions has
                // null at index 1.
                this.objectPaths[i] = id.get(0);
                this.regions[i] = generalClcTabular.getRegion(i);
            }
        }
    }

    public GeneralClcTabularDataItemImpl(String sampleId, SampleReportItemType reportType, Map<String, String> metadata, GeneralClcTabularDataItemImpl other) {
        // Shares the other item's table model and both arrays by reference; nothing is copied.
        this.tabular = other.tabular;
        this.objectPaths = other.objectPaths;
        this.regions = other.regions;
    }

    public GeneralClcTabularDataItemImpl(GeneralClcTabularDataItemValue value) {
        // The casts expect the value to hold a TypedClcTableModel and a Region array; anything
        // else throws ClassCastException.
        this.tabular = (TypedClcTableModel) value.tabular;
        this.objectPaths = value.objectPaths;
        this.regions = (Region[]) value.regions;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GeneralClcTabularDataItemImpl other = (GeneralClcTabularDataItemImpl) obj;
        // Uses Arrays.equals to compare the arrays element by element, since equals on an array
        // itself only checks identity.
        if (!Arrays.equals(objectPaths, other.objectPaths))
            return false;
        if (!Arrays.equals(regions, other.regions))
            return false;
        if (!tabular.equals(other.tabular))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same three parts that equals compares, so equal items get equal hash codes.
        result = prime * result + Arrays.hashCode(objectPaths);
        result = prime * result + Arrays.hashCode(regions);
        result = prime * result + tabular.hashCode();
        return result;
    }

    @Override
    public TypedClcTableModel getTabular() {
        return tabular;
    }

    public void restoreState(Object value) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    public Object writeReplace() throws ObjectStreamException {
        GeneralClcTabularDataItemValue value = new GeneralClcTabularDataItemValue();
        value.tabular = this.tabular;
        value.objectPaths = this.objectPaths;
        value.regions = this.regions;
        return value;
    }

    public static final Replacer<?> REPLACER = new AbstractReplacer<GeneralClcTabularDataItemValue>(GeneralClcTabularDataItemImpl.class, GeneralClcTabularDataItemValue.class) {
        @Override
        public Replaceable getReplacementFor(GeneralClcTabularDataItemValue value) {
            return new GeneralClcTabularDataItemImpl(value);
        }
    };

    /**
     * Returns the internal array rather than a copy, so writing into it changes this item's
     * equality and hash code.
     */
    public Region[] getRegions() {
        return regions;
    }

    public String[] getObjectPaths() {
        return objectPaths;
    }

    private static Class<?>[] getColumnClasses(GeneralClcTabular table) {
        Class<?>[] columnClassArray = new Class<?>[table.getColumnCount()];
        for (int i = 0; i < table.getColumnCount(); i++) {
            columnClassArray[i] = table.getColumnClass(i);
        }
        return columnClassArray;
    }

    private static String[] getColumnNames(GeneralClcTabular table) {
        String[] columnNameArray = new String[table.getColumnCount()];
        for (int i = 0; i < table.getColumnCount(); i++) {
            columnNameArray[i] = table.getColumnName(i);
        }
        return columnNameArray;
    }

    /**
     * Fills rows in iterator order, and each row array from getCells is stored as it is. If the
     * iterator yields fewer rows than getRowCount, the remaining rows stay as arrays of nulls with
     * the column width. If it yields more, the extra row overflows the grid and throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Serializable[][] getTableData(GeneralClcTabular table) {
        Serializable[][] data = new Serializable[table.getRowCount()][table.getColumnCount()];
        MovableObjectIterator<GeneralClcTabular.Row> iterator = table.iterator();
        int rowIdx = 0;
        while (iterator.hasNext()) {
            GeneralClcTabular.Row row = iterator.next();
            data[rowIdx] = row.getCells();
            rowIdx++;
        }
        return data;
    }
}
