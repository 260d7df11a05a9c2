/*
 * Turns a GeneralClcTabular into a serializable snapshot. Column classes, column names and every
 * row's cells are read out, and the sample report factory from FactoryManager builds a
 * TypedClcTableModel from them. Alongside the model it keeps, for each row, the first element of
 * the row's object id path and the row's region. Equality and hashing cover the model and both
 * arrays. Serialization hands all three to a value object, which REPLACER turns back into an item.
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
    /**
     * Indexed by row, like regions. Both entries stay null for a row that had no object id path.
     */
    private final String[] objectPaths;
    private final Region[] regions;

    public GeneralClcTabularDataItemImpl(GeneralClcTabular tabular)
    {
	Class<?>[] cls = getColumnClasses(tabular);
	String[] colNames = getColumnNames(tabular);
	Serializable[][] rows = getTableData(tabular);
	// Both arrays are sized from getRowCount, which is read again in the loop below, so the
	// source's row count must not change while this runs.
	objectPaths = new String[tabular.getRowCount()];
	regions = new Region[tabular.getRowCount()];

	this.tabular = FactoryManager.getInstance().getSampleReportFactory()
		.createSampleReportTableModel(rows, tabular.getHeaderText(), cls, colNames);

	for (int r = 0; r < tabular.getRowCount(); r++)
	{
	    List<String> objPath = tabular.getObjectIdPath(r);
	    if (objPath != null)
	    {
		// A non-null path must have at least one element, or get(0) throws. Example: for three
		// rows where only row 1 has path [a, b], objectPaths becomes [null, a, null] and only
		// regions[1] is set.
		objectPaths[r] = objPath.get(0);
		regions[r] = tabular.getRegion(r);
	    }
	}
    }

    /**
     * Shares the source's model and arrays rather than copying them.
     */
    public GeneralClcTabularDataItemImpl(String name, SampleReportItemType type, Map<String, String> properties,
	    GeneralClcTabularDataItemImpl source)
    {
	this.tabular = source.tabular;
	this.objectPaths = source.objectPaths;
	this.regions = source.regions;
    }

    /**
     * Casts the value's fields back to their types; a value holding anything else fails here with
     * ClassCastException.
     */
    public GeneralClcTabularDataItemImpl(GeneralClcTabularDataItemValue serialized)
    {
	this.tabular = (TypedClcTableModel) serialized.tabular;
	this.objectPaths = serialized.objectPaths;
	this.regions = (Region[]) serialized.regions;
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
	GeneralClcTabularDataItemImpl other = (GeneralClcTabularDataItemImpl) obj;
	// Compares element by element, counting null entries for rows without a path.
	if (!Arrays.equals(objectPaths, other.objectPaths))
	{
	    return false;
	}
	if (!Arrays.equals(regions, other.regions))
	{
	    return false;
	}
	if (!tabular.equals(other.tabular))
	{
	    return false;
	}
	return true;
    }

    @Override
    public int hashCode()
    {
	final int prime = 31;
	int result = 1;
	// Combines the same three parts that equals compares, so equal items get equal hashes.
	result = prime * result + Arrays.hashCode(objectPaths);
	result = prime * result + Arrays.hashCode(regions);
	result = prime * result + tabular.hashCode();
	return result;
    }

    public TypedClcTableModel getTabular()
    {
	return tabular;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException
    {
	throw new UnsupportedOperationException();
    }

    @Override
    public Object writeReplace() throws ObjectStreamException
    {
	GeneralClcTabularDataItemValue value = new GeneralClcTabularDataItemValue();
	value.tabular = tabular;
	value.objectPaths = objectPaths;
	value.regions = regions;
	return value;
    }

    public final static Replacer<?> REPLACER = new AbstractReplacer<GeneralClcTabularDataItemValue>(
	    GeneralClcTabularDataItemImpl.class, GeneralClcTabularDataItemValue.class)
    {

	@Override
	public Replaceable getReplacementFor(GeneralClcTabularDataItemValue serialized)
	{
	    return new GeneralClcTabularDataItemImpl(serialized);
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

    private static Class<?>[] getColumnClasses(GeneralClcTabular tabular)
    {

	Class<?>[] cls = new Class[tabular.getColumnCount()];
	for (int i = 0; i < tabular.getColumnCount(); i++)
	{
	    cls[i] = tabular.getColumnClass(i);
	}
	return cls;
    }

    private static String[] getColumnNames(GeneralClcTabular tabular)
    {

	String[] colNames = new String[tabular.getColumnCount()];
	for (int i = 0; i < tabular.getColumnCount(); i++)
	{
	    colNames[i] = tabular.getColumnName(i);
	}
	return colNames;
    }

    private static Serializable[][] getTableData(GeneralClcTabular tabular)
    {

	// Each inner array starts out filled with nulls, so a row the iterator never reaches keeps
	// all-null cells. The iterator must yield at most getRowCount rows; any more would throw
	// ArrayIndexOutOfBoundsException.
	Serializable[][] rows = new Serializable[tabular.getRowCount()][tabular.getColumnCount()];
	MovableObjectIterator<GeneralClcTabular.Row> it = tabular.iterator();
	int count = 0;
	while (it.hasNext())
	{
	    // Stores the cell array exactly as getCells returns it, without copying.
	    rows[count] = it.next().getCells();
	    count++;
	}
	return rows;
    }

}
