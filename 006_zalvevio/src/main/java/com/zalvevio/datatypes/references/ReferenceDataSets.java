/*
 * Stores an ordered list of reference data sets under one of two fixed names, a custom collection
 * or a library, and shows it as a nine-column table whose header is the current name. add,
 * addOrReplace and clear change the list and call setDirty(true). writeReplace and restoreState
 * pass the list by reference through a ReferenceDataSetsValue. sameContentsAsInner runs the base
 * comparison first, then compares the sets pair by pair in order using sameContentsAs rather than
 * equals.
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
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ReferenceDataSets extends AbstractClcObject implements Tabular, Replaceable {

	public static final String CUSTOM_REFERENCE_DATA_SETS_NAME = "Custom Reference Data Sets";
	public static final String REFERENCE_DATA_SETS_LIBRARY_NAME = "Reference Data Sets Library";

	private static final String[] COLUMNS = new String[] { "Set id", "Set name", "Library Set id", "Library Set version", "Description", "Organism", "Chromosomal Extension", "Annotation Type",
			"Reference Data Elements" };

	/**
	 * Starts from CreateList.of(). add, clear and addOrReplace change this list in place.
	 */
	private List<ReferenceDataSet> referenceDataSets = CreateList.of();

	/**
	 * Both public factories give an empty list and differ only in the name they set.
	 */
	static public ReferenceDataSets newCustomReferenceDataSetsInstance() {
		return newNamedInstance(CUSTOM_REFERENCE_DATA_SETS_NAME);
	}

	static public ReferenceDataSets newReferenceDataSetsLibraryInstance() {
		return newNamedInstance(REFERENCE_DATA_SETS_LIBRARY_NAME);
	}

	/**
	 * The name is set inside a no-undo block, and the end call has to follow the start call.
	 */
	private static ReferenceDataSets newNamedInstance(String name) {
		ReferenceDataSets referenceDataSets = new ReferenceDataSets();
		referenceDataSets.startNoUndoBlock();
		referenceDataSets.setName(name);
		referenceDataSets.endNoUndoBlock();
		return referenceDataSets;
	}

	public void add(ReferenceDataSet set) {
		// Appends with no check for an existing set of the same id.
		referenceDataSets.add(set);
		setDirty(true);
	}

	public void addOrReplace(Collection<ReferenceDataSet> incomingRdss) {
		// Replaces the whole list. clear runs before addAll, so passing the live list from
		// getUnmodifiedReferenceDataSets would leave it empty, while the copy from
		// getReferenceDataSets works.
		referenceDataSets.clear();
		referenceDataSets.addAll(incomingRdss);
		setDirty(true);
	}

	/**
	 * {@inheritDoc}
	 */
	public void clear() {
		referenceDataSets.clear();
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
		ReferenceDataSetsValue value = new ReferenceDataSetsValue();
		super.writeReplaceClcObject(value);
		// The base state is written first, then the list, which is shared by reference.
		value.referenceDataSets = referenceDataSets;
		return value;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		ReferenceDataSetsValue rdsv = (ReferenceDataSetsValue) value;
		super.restoreStateClcObject(rdsv);
		// Adopts the deserialized list object after the base state has been restored.
		referenceDataSets = rdsv.referenceDataSets;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean sameContentsAsInner(AbstractClcObject o) {
		if (!super.sameContentsAsInner(o)) {
			return false;
		}
		ReferenceDataSets other = (ReferenceDataSets) o;
		if (!checkReferenceDataSets(other)) {
			return false;
		}
		return true;
	}

	private boolean checkReferenceDataSets(ReferenceDataSets other) {
		// Walks both lists in step and returns false at the first pair that differs. Order
		// matters: [s1,s2] against [s2,s1] fails on the first pair.
		Iterator<ReferenceDataSet> myIterator = referenceDataSets.iterator();
		Iterator<ReferenceDataSet> otherIterator = other.referenceDataSets.iterator();
		while (myIterator.hasNext() && otherIterator.hasNext()) {
			ReferenceDataSet myCurrent = null;
			ReferenceDataSet otherCurrent = null;
			myCurrent = myIterator.next();
			otherCurrent = otherIterator.next();
			// Uses sameContentsAs, so two sets with the same id but different names count as
			// different here, although equals would call them equal.
			if (!myCurrent.sameContentsAs(otherCurrent)) {
				return false;
			}
		}
		// A list that has sets left over after the loop, for example [s1] against [s1,s2], is
		// longer, so the result is false.
		if (myIterator.hasNext() || otherIterator.hasNext()) {
			return false;
		}
		return true;
	}

	/**
	 * @return the referenceDataSets
	 */
	public List<ReferenceDataSet> getReferenceDataSets() {
		// A new ArrayList, so changes to it neither affect this object nor set it dirty.
		return new ArrayList<>(referenceDataSets);
	}

	/**
	 * @return the referenceDataSets
	 */
	public List<ReferenceDataSet> getUnmodifiedReferenceDataSets() {
		// Returns the held list, so edits made through it skip setDirty.
		return referenceDataSets;
	}

	/**
	 * @return the tableModel
	 */
	@Override
	public ClcTableModel getTableModel() {
		return new ClcTableModel() {

			@Override
			public Object getValueAt(int rowIndex, int column) {
				ReferenceDataSet referenceDataSet = referenceDataSets.get(rowIndex);
				switch (column) {
					case 0:
						return referenceDataSet.getId();
					case 1:
						return referenceDataSet.getName();
					case 2:
						return referenceDataSet.getLibraryId();
					case 3:
						return referenceDataSet.getLibraryVersion();
					case 4:
						return referenceDataSet.getDescription();
					case 5:
						return referenceDataSet.getOrganism();
					case 6:
						return referenceDataSet.getChromosomalExtension();
					case 7:
						return referenceDataSet.getAnnotationType();
					case 8:
						// The element list is shown as its toString text in a single cell.
						return referenceDataSet.getReferenceData().toString();
					default:
						throw new IllegalArgumentException("column index is to large: " + column);
				}
			}

			@Override
			public int getRowCount() {
				return referenceDataSets.size();
			}

			@Override
			public String getHeaderText() {
				// Reads the name when called, so the custom and library instances get different
				// headers.
				return ReferenceDataSets.this.getName();
			}

			@Override
			public String getColumnName(int column) {
				return COLUMNS[column];
			}

			@Override
			public int getColumnCount() {
				return COLUMNS.length;
			}
		};
	}
}
