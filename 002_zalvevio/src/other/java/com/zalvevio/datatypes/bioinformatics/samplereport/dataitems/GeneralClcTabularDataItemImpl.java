/*
 * Takes a snapshot of a GeneralClcTabular as a factory-made TypedClcTableModel, together with each
 * row's first object id path and region. The main constructor first copies out column classes,
 * column names and row cells, then asks the sample report factory for the table model. After that
 * it fills the per-row arrays. writeReplace hands all three fields to a
 * GeneralClcTabularDataItemValue, and REPLACER rebuilds from it through the value constructor.
 * equals and hashCode cover the table model and both arrays.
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

public final class GeneralClcTabularDataItemImpl implements GeneralClcTabularDataItem, Replaceable
{
    private final TypedClcTableModel tabular;
    private final String[] objectPaths;
    private final Region[] regions;

    /**
     * objectPaths and regions are sized to getRowCount(), so the source's row count must not
     * change while this runs.
     */
    public GeneralClcTabularDataItemImpl(GeneralClcTabular tabular)
    {
    super();
    Class<?>[] columnClasses = getColumnClasses(tabular);
    String[] columnNames = getColumnNames(tabular);
    Serializable[][] tableData = getTableData(tabular);
    this.objectPaths = new String[tabular.getRowCount()];
    this.regions = new Region[tabular.getRowCount()];
    this.tabular = FactoryManager.getInstance().getSampleReportFactory().createSampleReportTableModel(tableData
            , tabular.getHeaderText(), columnClasses, columnNames );
    // Rows whose getObjectIdPath returns null keep null in both arrays, so either array can hold
    // null entries.
    for( int i = 0, size = tabular.getRowCount(); i < size; i++)
    {
        List<String>  path = tabular.getObjectIdPath(i);
        if (path != null)
        {
            // Only the first element of the path is kept, so the path list must not be empty when
            // it is non-null.
            objectPaths[i] = path.get(0);
            regions[i] = tabular.getRegion(i);
        }
    }
    }

    /**
     * All three fields are taken by reference from the value; tabular must be a TypedClcTableModel
     * or the cast throws.
     */
    public GeneralClcTabularDataItemImpl(GeneralClcTabularDataItemValue generalClcTabularDataitemValue)
    {
    super();
    this.tabular = (TypedClcTableModel)generalClcTabularDataitemValue.tabular;
    this.objectPaths = generalClcTabularDataitemValue.objectPaths;
    // Casting Object[] to Region[] works only when the array object really is a Region[].
    // writeReplace stores this.regions, a Region[], so a round trip keeps that type.
    this.regions = (Region[])generalClcTabularDataitemValue.regions;
    }
    @Override
    public boolean equals(Object obj)
    {
    if (this == obj)
    {
        return true;
    }
    if (obj == null)
    {
        return false;
    }
    if (getClass() != obj.getClass())
    {
    return false;
    }
    // Compares objectPaths, then regions element by element with Arrays.equals, then the table
    // model; the cheaper array checks run first.
    GeneralClcTabularDataItemImpl other = (GeneralClcTabularDataItemImpl) obj;
    if (!Arrays.equals(objectPaths, other.objectPaths))
    {
    return false;
    }
    if (!Arrays.equals(regions, other.regions))
    {
    return false;
    }
    if (!this.tabular.equals(other.tabular))
    {
    return false;
    }
    return true;
    }

    /**
     * Combines the three hashes as 31*(31*(31+p)+r)+t. With p=1, r=2, t=3 that is 31*(31*32+2)+3 =
     * 30819. tabular must be non-null.
     */
    @Override
    public int hashCode()
    {
    final int prime = 31;
    int result = 1;
    result = prime * result + Arrays.hashCode(objectPaths);
    result = prime * result + Arrays.hashCode(regions);
    result = prime * result + tabular.hashCode();

    return result;  
    }

    /**
     * Takes its state from tabularDataItem alone, sharing its table model and both arrays by
     * reference.
     */
    public GeneralClcTabularDataItemImpl(String path
            , SampleReportItemType sampleReportItemType
            , Map<String, String> properties
            , GeneralClcTabularDataItemImpl tabularDataItem )
    {
    this.tabular = tabularDataItem.tabular;
    this.objectPaths = tabularDataItem.objectPaths;
    this.regions = tabularDataItem.regions;
    }

    public TypedClcTableModel getTabular()
    {
    return tabular;
    }

    @Override
    public void restoreState(Object object) throws ObjectStreamException
    {
    throw new UnsupportedOperationException();
    }

    /**
     * The value object shares the table model and both arrays with this item; none of them is
     * copied.
     */
    public Object writeReplace() throws ObjectStreamException
    {
    GeneralClcTabularDataItemValue generalClcTabularDataItemValue = new GeneralClcTabularDataItemValue();
    generalClcTabularDataItemValue.tabular = this.tabular;
    generalClcTabularDataItemValue.objectPaths = this.objectPaths;
    generalClcTabularDataItemValue.regions = this.regions;
    return generalClcTabularDataItemValue;
    }

    /**
     * Pairs this class with its value class; getReplacementFor uses the public value constructor.
     */
    public static final Replacer<?> REPLACER = new AbstractReplacer<GeneralClcTabularDataItemValue>( GeneralClcTabularDataItemImpl.class, GeneralClcTabularDataItemValue.class )
    {
        public Replaceable getReplacementFor( GeneralClcTabularDataItemValue generalClcTabularDataitemValue )
        {
        return new GeneralClcTabularDataItemImpl( generalClcTabularDataitemValue );
        }
    };

    public Region[] getRegions()
    {
    return regions;
    }

    public String[] getObjectPaths()
    {
    return objectPaths;
    }

    private static Class<?>[] getColumnClasses(GeneralClcTabular gtab)
    {
    Class<?>[] columnClasses = new Class<?>[gtab.getColumnCount()];
    for(int x = 0; x < gtab.getColumnCount(); x++)
    {
        columnClasses[x] = gtab.getColumnClass(x);
    }
        return columnClasses;
    }
    private static String[] getColumnNames(GeneralClcTabular gtab)
    {
        String[] columnNames = new String[gtab.getColumnCount()];
        for(int x = 0; x < gtab.getColumnCount(); x++)
        {      
            columnNames[x] = gtab.getColumnName(x);
        }
        return columnNames;
    }
    /**
     * Each row slot starts as a columnCount array, and the slots are then overwritten in order
     * with each iterated row's getCells() array. Rows the iterator never yields stay as arrays of
     * nulls. The iterator must yield no more than getRowCount() rows, or the index runs past the
     * array.
     */
    private static Serializable[][] getTableData(GeneralClcTabular gtab)
    {
        Serializable[][] tableData = new Serializable[gtab.getRowCount()][gtab.getColumnCount()];
        MovableObjectIterator<? extends GeneralClcTabular.Row> movableObjectIterator = gtab.iterator();
        int index = 0;
        while( movableObjectIterator.hasNext() )
        {
            GeneralClcTabular.Row row = movableObjectIterator.next();
            // Stores the row's own cell array, not a copy.
            tableData[index] = row.getCells();
            index++;
        }
        return tableData;
    }

}
