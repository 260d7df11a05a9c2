/*
 * Keeps an ordered, mutable list of ReferenceDataSet entries in a named object that can be
 * serialized and shown as a table. Two static factories create instances with one of two fixed
 * names. add, remove and clear mark the object dirty, but changes made through the list from
 * getUnmodifiedReferenceDataSets do not. writeReplace and restoreState move the list to and from a
 * ReferenceDataSetsValue. getTableModel returns a view that reads the current list on every call.
 */
package com.zalvevio.datatypes.references;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.referencedata.ReferenceDataSetsValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReferenceDataSets extends AbstractClcObject implements Tabular, Replaceable {

    public static final String CUSTOM_REFERENCE_DATA_SETS_NAME = "Custom Reference Data Sets";
    public static final String REFERENCE_DATA_SETS_LIBRARY_NAME = "Reference Data Sets Library";

    /**
     * add and removeIf change this list in place, so it must be modifiable; restoreState replaces
     * it with the deserialized list.
     */
    private List<ReferenceDataSet> referenceDataSets = CreateList.of();

    /**
     * Column headers by index; their order must match the switch cases in getValueAt, and the
     * array length sets the column count.
     */
    private static final String[] COLUMNS = {
            "Set id",
            "Set name",
            "Library Set id",
            "Library Set version",
            "Description",
            "Organism",
            "Chromosomal Extension",
            "Annotation Type",
            "Reference Data Elements",
    };

    /**
     * Create new instance with name {@link #CUSTOM_REFERENCE_DATA_SETS_NAME}
     */
    public static ReferenceDataSets newCustomReferenceDataSetsInstance() {
        return newNamedInstance(CUSTOM_REFERENCE_DATA_SETS_NAME);
    }

    /**
     * Create new instance with name {@link #REFERENCE_DATA_SETS_LIBRARY_NAME}
     */
    public static ReferenceDataSets newReferenceDataSetsLibraryInstance() {
        return newNamedInstance(REFERENCE_DATA_SETS_LIBRARY_NAME);
    }

    /**
     * Used by both factories; the name is set between startNoUndoBlock and endNoUndoBlock, which
     * must stay paired.
     */
    private static ReferenceDataSets newNamedInstance(final String name) {
        final ReferenceDataSets object = new ReferenceDataSets();
        object.startNoUndoBlock();
        object.setName(name);
        object.endNoUndoBlock();
        return object;
    }

    public void add(final ReferenceDataSet referenceDataSet) {
        // Duplicates are not checked, so the same set can be added twice; a later remove deletes
        // every copy that matches.
        referenceDataSets.add(referenceDataSet);
        setDirty(true);
    }

    /**
     * Remove the reference where the reference id and library id and library version are the same.
     *
     * @param referenceDataSet the reference to remove
     * @return true if the reference was removed
     */
    public boolean remove(final ReferenceDataSet referenceDataSet) {
        // removeIf deletes every matching entry, not just the first, and the object is marked
        // dirty only if at least one was removed.
        final boolean removed = referenceDataSets.removeIf(candidate -> isSame(referenceDataSet, candidate));
        if (removed) {
            setDirty(true);
        }
        return removed;
    }

    private boolean isSame(final ReferenceDataSet a, final ReferenceDataSet b) {
        // Sets match on id, library id and library version only. Because equals is called on the
        // argument's values, a null in any of them on the argument throws NullPointerException.
        return a.getId().equals(b.getId()) && a.getLibraryId().equals(b.getLibraryId()) && a.getLibraryVersion()
                .equals(b.getLibraryVersion());
    }

    @Override
    public void clear() {
        referenceDataSets.clear();
        // Marks the object dirty even when the list was already empty, unlike remove.
        setDirty(true);
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.datatypes.references.ReferenceDataSets";
    }

    @Override
    public String getTypeName() {
        return "Reference data sets";
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final ReferenceDataSetsValue obj = new ReferenceDataSetsValue();
        super.writeReplaceClcObject(obj);
        // The value object gets this same list reference, not a copy.
        obj.referenceDataSets = referenceDataSets;
        return obj;
    }

    @Override
    public void restoreState(final Object obj) throws ObjectStreamException {
        // obj must be a ReferenceDataSetsValue; any other type throws ClassCastException.
        final ReferenceDataSetsValue value = (ReferenceDataSetsValue) obj;
        super.restoreStateClcObject(value);
        referenceDataSets = value.referenceDataSets;
    }

    @Override
    protected boolean sameContentsAsInner(final AbstractClcObject obj) {
        if (!super.sameContentsAsInner(obj)) {
            return false;
        }
        final ReferenceDataSets other = (ReferenceDataSets) obj;
        if (!checkReferenceDataSets(other)) {
            return false;
        }
        return true;
    }

    private boolean checkReferenceDataSets(final ReferenceDataSets other) {
        // Compares element by element in order, so the same sets in a different order count as
        // different contents.
        final Iterator<ReferenceDataSet> iterator1 = referenceDataSets.iterator();
        final Iterator<ReferenceDataSet> iterator2 = other.referenceDataSets.iterator();
        while (iterator1.hasNext() && iterator2.hasNext()) {
            final ReferenceDataSet referenceData1 = iterator1.next();
            final ReferenceDataSet referenceData2 = iterator2.next();
            if (!referenceData1.sameContentsAs(referenceData2)) {
                return false;
            }
        }
        // both lists must be exhausted, i.e. have the same length
        return !(iterator1.hasNext() || iterator2.hasNext());
    }

    public List<ReferenceDataSet> getReferenceDataSets() {
        // Returns a copy, so changes to the result affect neither this object nor its dirty flag.
        return new ArrayList<>(referenceDataSets);
    }

    /**
     * Get the underlying list of reference data sets in this container.
     * <p>
     * WARNING: This is useful for iterating but manipulating elements will have undesired side effects.
     * In particular listeners will not be notified.
     * </p>
     *
     * @return the list of reference data sets
     */
    public List<ReferenceDataSet> getUnmodifiedReferenceDataSets() {
        // Unlike getReferenceDataSets, this hands out the live list, and changes made through it
        // skip setDirty.
        return referenceDataSets;
    }

    @Override
    public ClcTableModel getTableModel() {
        return new ClcTableModel() {

            @Override
            public Object getValueAt(final int rowIndex, final int columnIndex) {
                // Rows map directly to list indices; an out-of-range rowIndex throws from List.get
                // before the switch is reached.
                final ReferenceDataSet dataSet = referenceDataSets.get(rowIndex);

                try {
                    switch (columnIndex) {
                        case 0:
                            return dataSet.getId();
                        case 1:
                            return dataSet.getName();
                        case 2:
                            return dataSet.getLibraryId();
                        case 3:
                            return dataSet.getLibraryVersion();
                        case 4:
                            return dataSet.getDescription();
                        case 5:
                            return dataSet.getOrganism();
                        case 6:
                            return dataSet.getChromosomalExtension();
                        case 7:
                            return dataSet.getAnnotationType();
                        case 8:
                            // Only this column is converted to a String, and a null referenceData
                            // throws NullPointerException here.
                            return dataSet.getReferenceData().toString();
                        default:
                            // Negative indices also end here, since no case matches them.
                            throw new IllegalArgumentException("column index is to large: " + columnIndex);
                    }

                } catch (final IllegalArgumentException e) {
                    // wrapIllegalArgument returns the same exception, so the original, including
                    // any thrown by a getter, is rethrown unchanged.
                    throw wrapIllegalArgument(e);
                }
            }

            @Override
            public int getRowCount() {
                return referenceDataSets.size();
            }

            @Override
            public String getHeaderText() {
                // Uses the enclosing object's name, so the header follows later renames.
                return getName();
            }

            @Override
            public String getColumnName(final int column) {
                // There is no bounds check; a column outside 0 to 8 throws
                // ArrayIndexOutOfBoundsException.
                return COLUMNS[column];
            }

            @Override
            public int getColumnCount() {
                return COLUMNS.length;
            }

            private IllegalArgumentException wrapIllegalArgument(final IllegalArgumentException e) {
                return e;
            }


        };
    }

}
