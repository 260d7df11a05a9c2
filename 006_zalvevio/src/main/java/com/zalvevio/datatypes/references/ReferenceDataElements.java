/*
 * Stores an ordered list of reference data elements, shown as a ten-column table whose header is
 * the object's current name. add, addOrReplace and clear each change the list and then call
 * setDirty(true). writeReplace and restoreState move the list to and from a
 * ReferenceDataElementsValue by reference. sameContentsAsInner runs the base comparison first,
 * then compares the two element lists pair by pair in order using equals.
 */
package com.zalvevio.datatypes.references;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.referencedata.ReferenceDataElementsValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ReferenceDataElements extends AbstractClcObject implements Tabular, Replaceable {

	public static final String REFERENCE_DATA_ELEMENTS_LIBRARY_NAME = "Reference Data Elements Library";

	private static final String[] COLUMNS = new String[] { "Name", "Organism", "Location", "Version", "Reference id", "On Disk Size", "Download Size", "Type", "License Url", "Items" };

	/**
	 * Starts from CreateList.of(). add, clear and addOrReplace change this list in place.
	 */
	private List<ReferenceDataElement> referenceDataElements = CreateList.of();

	static public ReferenceDataElements newReferenceDataElementsLibraryInstance() {
		return newNamedInstance(REFERENCE_DATA_ELEMENTS_LIBRARY_NAME);
	}

	/**
	 * The only place a name is set. The no-undo block pair surrounds the setName call.
	 */
	private static ReferenceDataElements newNamedInstance(String name) {
		ReferenceDataElements referenceDataSets = new ReferenceDataElements();
		referenceDataSets.startNoUndoBlock();
		referenceDataSets.setName(name);
		referenceDataSets.endNoUndoBlock();
		return referenceDataSets;
	}

	public void add(ReferenceDataElement element) {
		// Appends without a duplicate check, so the same element can appear more than once.
		referenceDataElements.add(element);
		setDirty(true);
	}

	public void addOrReplace(Collection<ReferenceDataElement> incomingRdes) {
		// Replaces the whole content rather than merging. Because clear runs first, passing the
		// live list from getUnmodifiedReferenceDataElements would leave it empty; the copy from
		// getReferenceDataElements works as expected.
		referenceDataElements.clear();
		referenceDataElements.addAll(incomingRdes);
		setDirty(true);
	}

	/**
	 * {@inheritDoc}
	 */
	public void clear() {
		referenceDataElements.clear();
		setDirty(true);
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.datatypes.references.ReferenceDataElements";
	}

	@Override
	public String getTypeName() {
		return "Reference data elements";
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		ReferenceDataElementsValue value = new ReferenceDataElementsValue();
		super.writeReplaceClcObject(value);
		// The base state is written first, then the list, which is shared by reference rather than
		// copied.
		value.referenceDataElements = referenceDataElements;
		return value;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		ReferenceDataElementsValue rdev = (ReferenceDataElementsValue) value;
		super.restoreStateClcObject(rdev);
		// The base state is restored first, then this object adopts the deserialized list itself.
		referenceDataElements = rdev.referenceDataElements;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean sameContentsAsInner(AbstractClcObject o) {
		// The cast below runs only after the base comparison has succeeded.
		if (!super.sameContentsAsInner(o)) {
			return false;
		}
		ReferenceDataElements other = (ReferenceDataElements) o;
		if (!checkReferenceDataElements(other)) {
			return false;
		}
		return true;
	}

	private boolean checkReferenceDataElements(ReferenceDataElements other) {
		// Walks both lists in step and stops at the first element that is not equal. For [a,b]
		// against [b,a], the first pair a and b fails, so the order of elements matters.
		Iterator<ReferenceDataElement> myIterator = referenceDataElements.iterator();
		Iterator<ReferenceDataElement> otherIterator = other.referenceDataElements.iterator();
		while (myIterator.hasNext() && otherIterator.hasNext()) {
			ReferenceDataElement myCurrent = null;
			ReferenceDataElement otherCurrent = null;
			myCurrent = myIterator.next();
			otherCurrent = otherIterator.next();
			if (!myCurrent.equals(otherCurrent)) {
				return false;
			}
		}
		// Catches lists of different length: for [a,b] against [a,b,c] the loop matches a and b,
		// then c is left over, so the result is false.
		if (myIterator.hasNext() || otherIterator.hasNext()) {
			return false;
		}
		return true;
	}

	/**
	 * @return the referenceDataElements
	 */
	public List<ReferenceDataElement> getReferenceDataElements() {
		// Returns a new ArrayList, so the caller can change it without affecting this object or
		// its dirty flag.
		return new ArrayList<>(referenceDataElements);
	}

	/**
	 * @return the referenceDataElements
	 */
	public List<ReferenceDataElement> getUnmodifiedReferenceDataElements() {
		// Returns the held list, so edits made through it skip setDirty.
		return referenceDataElements;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ClcTableModel getTableModel() {
		return new ClcTableModel() {

			@Override
			public Object getValueAt(int rowIndex, int column) {
				ReferenceDataElement referenceDataElement = referenceDataElements.get(rowIndex);
				switch (column) {
					case 0:
						return referenceDataElement.getName();
					case 1:
						return referenceDataElement.getOrganism();
					case 2:
						return referenceDataElement.getLocation();
					case 3:
						return referenceDataElement.getVersion();
					case 4:
						return referenceDataElement.getReferenceId();
					case 5:
						return referenceDataElement.getOnDiskSize();
					case 6:
						return referenceDataElement.getDownloadSize();
					case 7:
						return referenceDataElement.getType();
					case 8:
						return referenceDataElement.getLicenseUrl();
					case 9:
						// The items are shown as their toString text, not as a nested value.
						return referenceDataElement.getItems().toString();
					default:
						throw new IllegalArgumentException("column index is to large: " + column);
				}
			}

			@Override
			public int getRowCount() {
				return referenceDataElements.size();
			}

			@Override
			public String getHeaderText() {
				// Reads the name when called, so a renamed object shows its new name.
				return ReferenceDataElements.this.getName();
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
