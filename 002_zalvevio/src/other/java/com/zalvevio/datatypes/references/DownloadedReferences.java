/*
 * Collects downloaded reference data entries and shows them as a six-column table.
 * addDownloadedReference merges an entry equal to one already held (same location, organism and
 * version) by raising that entry's file count instead of adding it. The lookup methods return
 * filtered lists by location, or by all three key fields. The list is held as given, handed out by
 * getReferenceDatas, read live by the table model and put directly into the serialized value.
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
	
	/**
	 * The order must match the column cases in getValueAt: index 0 is the id, through index 5, the
	 * download date.
	 */
	private static final String[] COLUMNS = new String[] { "Reference id","Reference name", "Organism", "Version", "Path", "Downloaded Date" };
	
	public static final String NAME = "Downloaded References";

	private List<DownloadedReferenceData> referenceDatas;

	public DownloadedReferences() {
		// The public constructor does not set a name; only newInstance does.
		this(CreateList.<DownloadedReferenceData>of());
	}

	private DownloadedReferences(List<DownloadedReferenceData> referenceDatas) {
		this.referenceDatas = referenceDatas;
	}
	
	public static DownloadedReferences newInstance() {
		return newInstance(CreateList.<DownloadedReferenceData>of());
	}

	public static DownloadedReferences newInstance(List<DownloadedReferenceData> referenceDatas) {
		Null.check(referenceDatas);
		DownloadedReferences downloadedReferences = new DownloadedReferences(referenceDatas);
		downloadedReferences.startNoUndoBlock();
		downloadedReferences.setName("Downloaded References");
		downloadedReferences.endNoUndoBlock();
		return downloadedReferences;
	}
	
	public List<DownloadedReferenceData> getReferenceDataFor(String location) {
		// Keeps entries whose location equals the argument exactly, case-sensitive.
		return IterableTools.getFilteredList(referenceDatas, locationFilter(location));
	}

	private Filter<DownloadedReferenceData> locationFilter(final String location) {
		return new Filter<DownloadedReferenceData>() {
			
			@Override
			public boolean doesInclude(DownloadedReferenceData referenceData) {
				return referenceData.getLocation().equals(location);
			}
		};
	}
	

	public List<DownloadedReferenceData> getReferenceDataFor(final String organism, String location, final String version) {
		// Both filters must accept an entry, so it is returned only when location, organism and
		// version all match, the same fields equals compares.
		return IterableTools.getFilteredList(referenceDatas, FilterTools.andFilter(locationFilter(location), new Filter<DownloadedReferenceData>() {
			
			@Override
			public boolean doesInclude(DownloadedReferenceData referenceData) {
				return referenceData.getOrganism().equals(organism) && referenceData.getVersion().equals(version);
			}
		}));
	}
	
	@Override
	public String getClassKey() {
		return "com.zalvevio.datatypes.references.DownloadedReferences";
	}
	
	@Override
	public String getTypeName() {
		return NAME;
	}
	
	public boolean addDownloadedReference(DownloadedReferenceData data) {
		// indexOf uses DownloadedReferenceData.equals, so any entry with the same location,
		// organism and version counts as already present.
		int index = referenceDatas.indexOf(data);
		if (index == -1) {
			// A new entry starts with a count of 1, and the method returns true.
			data.setNumberOfFiles(1);
			return referenceDatas.add(data);
		}
		DownloadedReferenceData data2 = referenceDatas.get(index);
		// Otherwise the held entry's count goes up by one and the argument is dropped. For
		// example, adding three equal entries leaves one element with count 3, and the calls
		// return true, false, false.
		data2.setNumberOfFiles(Null.valueOf(data2.getNumberOfFiles()) + 1);
		return false;
	}
	
	public boolean removeDownloadedReference(DownloadedReferenceData data) {
		// Removes the first entry equal by location, organism and version, which need not be the
		// same object.
		return referenceDatas.remove(data);
	}

	public List<DownloadedReferenceData> getReferenceDatas() {
		return referenceDatas;
	}

	@Override
	public ClcTableModel getTableModel() {
		return new ClcTableModel() {
			@Override
			public Object getValueAt(int rowIndex, int columnIndex) {
				// Rows index straight into the live list, so the row count and values follow later
				// changes to it.
				DownloadedReferenceData downloadedReferenceData = referenceDatas.get(rowIndex);
				switch (columnIndex) {
				case 0: return downloadedReferenceData.getId();
				case 1: return downloadedReferenceData.getName();
				case 2: return downloadedReferenceData.getOrganism();
				case 3: return downloadedReferenceData.getVersion();
				case 4: return downloadedReferenceData.getPath();
				case 5: return downloadedReferenceData.getDownloadedDate();
				}
				throw new IllegalArgumentException("column index is to large: " + columnIndex);
			}
			@Override
			public int getRowCount() {
				return referenceDatas.size();
			}
			@Override
			public String getHeaderText() {
				return NAME;
			}
			@Override
			public String getColumnName(int index) {
				return COLUMNS[index];
			}
			@Override
			public int getColumnCount() {
				return COLUMNS.length;
			}
		};
	}

	public Object writeReplace() throws ObjectStreamException {
		DownloadedReferencesValue value = new DownloadedReferencesValue();
		value.referenceData = referenceDatas;
		super.writeReplaceClcObject(value);
		return value;
	}

	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		DownloadedReferencesValue value = (DownloadedReferencesValue) state;
		referenceDatas = value.referenceData;
		super.restoreStateClcObject(value);
	}

}
