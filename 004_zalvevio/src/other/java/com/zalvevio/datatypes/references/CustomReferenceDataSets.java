package com.zalvevio.datatypes.references;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.referencedata.CustomReferenceDataSetsValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A repository of all named reference data that can be associated with other CLC data types.
 * 
 */
public class CustomReferenceDataSets extends AbstractClcObject implements Tabular, Replaceable {


	private static final long serialVersionUID = 1L;
	public static final String NAME = "Custom Data Sets";
    public static final String TYPE_NAME = "Custom Reference Data Sets";
    /**
     * The custom reference data sets
     */
    private List<CustomReferenceDataSet> dataSets = new ArrayList<CustomReferenceDataSet>();


    /**
     * Constructor
     */
    public CustomReferenceDataSets() {
        super();
        // Every instance starts with the fixed name NAME.
        setName(NAME);
    }


    @Override
    public String getClassKey() {
        // This is a fixed string rather than the runtime class name, so it does not follow a
        // rename or move of the class.
        return "com.zalvevio.datatypes.references.CustomReferenceDataSets";
    }


    /**
     * @param id the id of the set to return
     * @return the set with the given id. Return null is if not found.
     */
    public CustomReferenceDataSet findById(String id) {
        for (CustomReferenceDataSet dataSet : dataSets) {
            // id.equals means a null id throws NullPointerException. A stored set whose id is null
            // never matches.
            if (id.equals(dataSet.getId())) {
                return dataSet;
            }
        }
        return null;
    }


    /**
     * Add a new reference data
     * 
     * @param dataSet the new data set to add
     */
    public void addDataSet(CustomReferenceDataSet dataSet) {
        // Ids must be unique. A duplicate throws before the list changes. Of the mutators here,
        // only this one calls markDirty.
        String id = dataSet.getId();
        CustomReferenceDataSet found = findById(id);
        if (found != null) {
            throw new IllegalArgumentException("Already had dataset with id " + id);
        }
        dataSets.add(dataSet);
        markDirty();
    }


    /**
     * @return all the data sets
     */
    public Collection<CustomReferenceDataSet> getDataSets() {
        // This returns the live list, not a copy.
        return dataSets;
    }


    /**
     * Remove a dataset
     * 
     * @param referenceDataSet the data set to select
     */
    public void removeDataSet(CustomReferenceDataSet referenceDataSet) {
        // The match is by id, not identity, so any instance with the stored id removes the stored
        // one. An unknown id throws IllegalArgumentException.
        int index = findIndexByIdOrFail(referenceDataSet.getId());
        dataSets.remove(index);
    }


    /**
     * Update a dataset
     * 
     * @param referenceDataSet the updated dataset
     */
    public void updateDataSet(CustomReferenceDataSet referenceDataSet) {
        int index = findIndexByIdOrFail(referenceDataSet.getId());
        // The replacement takes the old entry's index, so row order in the table model stays the
        // same.
        dataSets.set(index, referenceDataSet);
    }


    /**
     * 
     * @param id the id to find
     * @return the index of the found element. @throws IllegalArgument if no element with such an id is found
     */
    private int findIndexByIdOrFail(String id) {
        for (int i = 0; i < dataSets.size(); i++) {
            CustomReferenceDataSet o = dataSets.get(i);
            if (id.equals(o.getId())) {
                return i;
            }
        }
        throw new IllegalArgumentException("Failed to find dataset with id " + id);
    }


    /**
     * Mark that custom reference data sets are dirty
     */
    private void markDirty() {
        setDirty(true);
    }


    /**
     * @return the type name
     */
    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }


    /**
     * Handle serialization
     * 
     * @return the value
     */
    @Override
    public CustomReferenceDataSetsValue writeReplace() throws ObjectStreamException {
        CustomReferenceDataSetsValue so = new CustomReferenceDataSetsValue();
        super.writeReplaceClcObject(so);
        so.dataSets = dataSets;
        return so;
    }


    /**
     * Handle serialization
     * 
     * @param o the value
     */
    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        CustomReferenceDataSetsValue vo = (CustomReferenceDataSetsValue) o;
        super.restoreStateClcObject(vo);
        dataSets = vo.dataSets;
    }


    /**
     * @return true if the other custom reference data sets have the same contents than this does
     * @param that the other object
     */
    @Override
    protected boolean sameContentsAsInner(AbstractClcObject that) {
        boolean sameAsInner = super.sameContentsAsInner(that);
        if (!sameAsInner) {
            return false;
        }
        // that is read as a CustomReferenceDataSets; its data sets are compared pairwise by
        // position below.
        CustomReferenceDataSets crds = (CustomReferenceDataSets) that;
        List<CustomReferenceDataSet> thatDataSets = crds.dataSets;
        if (dataSets.size() != thatDataSets.size()) {
            return false;
        }
        for (int i = 0; i < dataSets.size(); i++) {
            CustomReferenceDataSet thisDataSet = dataSets.get(i);
            CustomReferenceDataSet thatDataSet = thatDataSets.get(i);
            if (!thisDataSet.sameContentsAs(thatDataSet)) {
                return false;
            }
        }
        return true;
    }


    /**
     * A simple table model over the custom reference data sets.
     */
    private class DataSetTableModel implements ClcTableModel {

        /**
         * Keys 0 to 4 must match the cases in getCellValue. getColumnCount is this map's size, so
         * a new column needs an entry here and a case there.
         */
        private final Map<Integer, String> columnNames = new HashMap<Integer, String>();


        /**
         * Constructor for DataSetTableModel. adds all columns header
         */
        public DataSetTableModel() {
            columnNames.put(0, "Name");
            columnNames.put(1, "Description");
            columnNames.put(2, "Roles");
            columnNames.put(3, "Items");
            columnNames.put(4, "Id");
        }


        /*
         * (non-Javadoc)
         * 
         * @see com.zalvevio.api.free.datatypes.ClcTableModel#getColumnName(int)
         */
        public String getColumnName(int col) {
            // A column outside 0 to 4 gives null here, while getCellValue throws for it.
            return columnNames.get(col);
        }


        public String getCellValue(int row, int col) {
            // This reads the outer live list, so rows reflect later additions. A row out of range
            // throws IndexOutOfBoundsException.
            CustomReferenceDataSet dataSet = dataSets.get(row);

            switch (col) {
            case 0:
                return dataSet.getName();

            case 1:
                return dataSet.getDescription();

            case 2:
                return dataSet.getRolesDescription();

            case 3:
                return dataSet.getItemsDescription();

            case 4:
                return dataSet.getId();

            default:
                throw new IllegalArgumentException("Unexpected column " + col);
            }
        }


        public int getRowCount() {
            return dataSets.size();
        }


        public int getColumnCount() {
            return columnNames.size();
        }


        @Override
        public String getHeaderText() {
            // This resolves to the enclosing object's name, not a column name.
            return getName();
        }


        public Object getValueAt(int row, int col) {
            return getCellValue(row, col);
        }

    }


    @Override
    public ClcTableModel getTableModel() {
        // Each call builds a fresh model over the same live list.
        return new DataSetTableModel();
    }

}
