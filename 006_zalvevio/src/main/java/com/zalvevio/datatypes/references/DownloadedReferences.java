/*
 * Holds a list of downloaded reference records. Callers can filter it by location, or by organism,
 * location and version together, and it is shown as a six-column table. Records are added through
 * addDownloadedReference, which skips a record already present by equals, and removed through
 * removeDownloadedReference. writeReplace hands the list to a DownloadedReferencesValue and
 * restoreState takes it back, so both sides hold the same list object. The table model and both
 * lookups read the field on every call, so they see later edits and a restored list.
 */
package com.zalvevio.datatypes.references;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.FilterTools;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.referencedata.DownloadedReferencesValue;

import java.io.ObjectStreamException;
import java.util.List;

public class DownloadedReferences extends AbstractClcObject implements Tabular, Replaceable {

	private static final long serialVersionUID = 3345421416804406937L;

	private static final String[] COLUMNS = new String[] { "Reference id", "Reference name", "Organism", "Version", "Path", "Downloaded Date" };

	public static final String NAME = "Downloaded References";

	/**
	 * The single store for all records. getReferenceDatas returns it directly, and restoreState
	 * replaces it as a whole.
	 */
	private List<DownloadedReferenceData> referenceDatas;

	/**
	 * Gives an empty record list but sets no name, unlike newInstance, which also names the
	 * object.
	 */
	public DownloadedReferences() {
		this(CreateList.<DownloadedReferenceData> of());
	}

	private DownloadedReferences(List<DownloadedReferenceData> refData) {
		this.referenceDatas = refData;
	}

	static public DownloadedReferences newInstance() {
		return newInstance(CreateList.<DownloadedReferenceData> of());
	}

	static public DownloadedReferences newInstance(List<DownloadedReferenceData> refData) {
		// The list is passed to Null.check before use and is kept as given, not copied.
		Null.check(refData);
		DownloadedReferences downloadedReferences = new DownloadedReferences(refData);
		// setName runs between the start and end no-undo calls, and each start must be matched by
		// an end.
		downloadedReferences.startNoUndoBlock();
		downloadedReferences.setName(NAME);
		downloadedReferences.endNoUndoBlock();
		return downloadedReferences;
	}

	/**
	 * Returns a list with the reference data associated to given location.
	 */
	public List<DownloadedReferenceData> getReferenceDataFor(final String location) {
		// Returns a new list built by the filter; the held list is left unchanged.
		return IterableTools.getFilteredList(referenceDatas, locationFilter(location));
	}

	private Filter<DownloadedReferenceData> locationFilter(final String  location) {
		return new Filter<DownloadedReferenceData>() {

			@Override
			public boolean doesInclude(DownloadedReferenceData object) {
				// Matching uses String equality on the record's location, so "hg38" and "HG38" are
				// different locations.
				return object.getLocation().equals(location);
			}
		};
	}

	/**
	 * Returns a list with the reference data associated to given organism,
	 * location and version.
	 */
	public List<DownloadedReferenceData> getReferenceDataFor(final String organism, final String location, final String version) {
		// A record must pass the location filter and also match both organism and version exactly.
		return IterableTools.getFilteredList(referenceDatas, FilterTools.andFilter(locationFilter(location), new Filter<DownloadedReferenceData>() {

			@Override
			public boolean doesInclude(DownloadedReferenceData object) {
				return object.getOrganism().equals(organism) && object.getVersion().equals(version);
			}
		}));		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getClassKey() {
		return "com.zalvevio.datatypes.references.DownloadedReferences";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTypeName() {
		return NAME;
	}

	public boolean addDownloadedReference(DownloadedReferenceData referenceData) {
		// indexOf relies on the record's equals, so adding an equal record a second time leaves
		// the list unchanged and returns false.
		int indexOf = referenceDatas.indexOf(referenceData);
		if (indexOf == -1) {
			referenceDatas.add(referenceData);
			return true;
		}
		return false;
	}

	public boolean removeDownloadedReference(DownloadedReferenceData referenceData) {
		// Removes the first record that is equal to the argument and returns false if none was
		// found.
		return referenceDatas.remove(referenceData);
	}

	public List<DownloadedReferenceData> getReferenceDatas() {
		// Returns the held list itself, not a copy, so changes made through it change this object.
		return referenceDatas;
	}

	/**
	 * @return the tableModel
	 */
	@Override
	public ClcTableModel getTableModel() {
		// Each call returns a new model, but it reads the current field, so its rows follow later
		// changes.
		return new ClcTableModel() {

			@Override
			public Object getValueAt(int rowIndex, int column) {
				DownloadedReferenceData referenceData = referenceDatas.get(rowIndex);
				switch (column) {
					case 0:
						return referenceData.getId();
					case 1:
						return referenceData.getName();
					case 2:
						return referenceData.getOrganism();
					case 3:
						return referenceData.getVersion();
					case 4:
						return referenceData.getPath();
					case 5:
						return referenceData.getDownloadedDate();
					default:
						// Any column outside 0 to 5, negative ones included, ends up here.
						throw new IllegalArgumentException("column index is to large: " + column);
				}
			}

			@Override
			public int getRowCount() {
				return referenceDatas.size();
			}

			@Override
			public String getHeaderText() {
				// The header is always the NAME constant, even after the object is renamed.
				return NAME;
			}

			@Override
			public String getColumnName(int column) {
				// A column outside 0 to 5 throws ArrayIndexOutOfBoundsException here.
				return COLUMNS[column];
			}

			@Override
			public int getColumnCount() {
				return COLUMNS.length;
			}
		};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		DownloadedReferencesValue val = new DownloadedReferencesValue();
		// Assigns the list reference, so the value object and this instance share one list.
		val.referenceData = referenceDatas;
		super.writeReplaceClcObject(val);
		return val;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		DownloadedReferencesValue val = (DownloadedReferencesValue) value;
		referenceDatas = val.referenceData;
		super.restoreStateClcObject(val);
	}

}
