/*
 * Keeps an ordered, editable list of ReferenceDataElement entries as an AbstractClcObject that can
 * be shown as a table and serialized. add, remove and clear change the list and mark the object
 * dirty. contains and remove match entries by organism, location and version rather than by full
 * equality. writeReplace and restoreState carry the base-object state plus the list through a
 * ReferenceDataElementsValue, and getTableModel gives a live table view of the same list.
 */
package com.zalvevio.datatypes.references;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.referencedata.ReferenceDataElementsValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@ClcObfuscationExclude
public class ReferenceDataElements extends AbstractClcObject implements Tabular, Replaceable {

	public static final String REFERENCE_DATA_ELEMENTS_LIBRARY_NAME = "Reference Data Elements Library";

	/**
	 * Header texts in the order used by getValueAt, where index i here must match case i there.
	 * The array length sets the column count.
	 */
	private static final String[] COLUMNS = new String[] {
		"Name",
		"Organism",
		"Location",
		"Version",
		"Reference id",
		"On Disk Size",
		"Download Size",
		"Type",
		"License Url",
		"Items"
	};
	
	/**
	 * Kept in insertion order, which is both the table row order and the order
	 * checkReferenceDataElements compares.
	 */
	private List<ReferenceDataElement> referenceDataElements;
	
	/**
	 * Creates a ReferenceDataElements library with name {@value #REFERENCE_DATA_ELEMENTS_LIBRARY_NAME}.
	 * @return ReferenceDataElements library
	 */
	public static ReferenceDataElements newReferenceDataElementsLibraryInstance() {
		return newNamedInstance(REFERENCE_DATA_ELEMENTS_LIBRARY_NAME);
	}
	
	/**
	 * Creates a ReferenceDataElements library with the given name.
	 * @param name
	 * @return ReferenceDataElements library with the given name
	 */
	private static ReferenceDataElements newNamedInstance(String name) {
		ReferenceDataElements referenceDataElements = new ReferenceDataElements();
		// The name is set between startNoUndoBlock and endNoUndoBlock, and the two calls stay
		// paired around the change.
		referenceDataElements.startNoUndoBlock();
		referenceDataElements.setName(name);
		referenceDataElements.endNoUndoBlock();
		return referenceDataElements;
	}
	
	public ReferenceDataElements() {
		this.referenceDataElements = CreateList.of();
	}
	
	/**
	 * Appends without calling contains, so two entries with the same organism, location and
	 * version can sit side by side, and remove then drops both.
	 */
	public void add(ReferenceDataElement refData) {
		this.referenceDataElements.add(refData);
		this.setDirty(true);
	}
	
	public boolean contains(ReferenceDataElement refData) {
		// Matches on organism, location and version only, ignoring name, sizes and items. The
		// argument must have all three fields non-null, because equals is called on them.
		return this.referenceDataElements.stream().anyMatch(element -> sameVersion(refData, element));
	}
	
	public boolean remove(ReferenceDataElement refData) {
		// removeIf deletes every matching entry, not only the first, and the dirty flag is set
		// only when at least one entry was removed.
		boolean anyRemoved = this.referenceDataElements.removeIf(element -> sameVersion(refData, element));
		if (anyRemoved) {
			this.setDirty(true);
		}
		return anyRemoved;
		
	}

	private boolean sameVersion(ReferenceDataElement refData1, ReferenceDataElement refData2) {
		return refData1.getOrganism().equals(refData2.getOrganism())
				&& refData1.getLocation().equals(refData2.getLocation())
				&& refData1.getVersion().equals(refData2.getVersion());
	}
	
	@Override
	public void clear() {
		this.referenceDataElements.clear();
		this.setDirty(true);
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
		value.referenceDataElements = this.referenceDataElements;
		return value;
	}

	@Override
	public void restoreState(Object s) throws ObjectStreamException {
		ReferenceDataElementsValue value = (ReferenceDataElementsValue)s;
		super.restoreStateClcObject(value);
		this.referenceDataElements = value.referenceDataElements;
	}

	@Override
	protected boolean sameContentsAsInner(AbstractClcObject other) {
		// Runs the base comparison first and compares the element lists only if that passes.
		if (!super.sameContentsAsInner(other)) {
			return false;
		}

		ReferenceDataElements inner = (ReferenceDataElements)other;

		if (!this.checkReferenceDataElements(inner)) {
			return false;
		}

		return true;
	}

	/**
	 * Walks both lists in step with full equals, so order matters: [a, b] and [b, a] differ. The
	 * last check rejects lists of unequal length, for example [a] against [a, b].
	 */
	private boolean checkReferenceDataElements(ReferenceDataElements inner) {
		Iterator<ReferenceDataElement> iter1 = this.referenceDataElements.iterator();
		Iterator<ReferenceDataElement> iter2 = inner.referenceDataElements.iterator();

		while (iter1.hasNext() && iter2.hasNext()) {
			if (!iter1.next().equals(iter2.next())) {
				return false;
			}
		}

		return !(iter1.hasNext() || iter2.hasNext());
	}
	
	/**
	 * Returns a fresh ArrayList that callers can change without touching this object, though the
	 * elements inside are shared.
	 */
	public List<ReferenceDataElement> getReferenceDataElements() {
		return new ArrayList<ReferenceDataElement>(this.referenceDataElements);
	}

	/**
	 * Returns the backing list itself, so changes made through it never call setDirty.
	 */
	public List<ReferenceDataElement> getUnmodifiedReferenceDataElements() {
		return this.referenceDataElements;
	}

	
	@Override
	public ClcTableModel getTableModel() {
		// The anonymous model reads the live list on every call, so added or removed elements show
		// up without building a new model.
		return new ClcTableModel() {

			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				ReferenceDataElement ref = ReferenceDataElements.this.referenceDataElements.get(rowIndex);
				switch (columnIndex) {
				case 0:
					return ref.getName();
				case 1:
					return ref.getOrganism();
				case 2:
					return ref.getLocation();
				case 3:
					return ref.getVersion();
				case 4:
					return ref.getReferenceId();
				case 5:
					// The sizes are returned as boxed Long values.
					return ref.getOnDiskSize();
				case 6:
					return ref.getDownloadSize();
				case 7:
					return ref.getType();
				case 8:
					return ref.getLicenseUrl();
				case 9:
					// Shows the list's toString, which uses ElementItem.toString for each entry.
					return ref.getItems().toString();
				default:
					throw new IllegalArgumentException("column index is to large: " + columnIndex);
				}
			}

			@Override
			public int getRowCount() {
				return ReferenceDataElements.this.referenceDataElements.size();
			}

			@Override
			public String getHeaderText() {
				return ReferenceDataElements.this.getName();
			}

			@Override
			public String getColumnName(int columnIndex) {
				return COLUMNS[columnIndex];
			}

			@Override
			public int getColumnCount() {
				return COLUMNS.length;
			}
		};
	}

}
