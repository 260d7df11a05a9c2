package com.zalvevio.datatypes.references;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.FilterTools;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.referencedata.DownloadedReferencesValue;

import java.io.ObjectStreamException;
import java.util.List;

/**
 * Wrapping a list of downloaded reference data.
 * 
 */
@ClcObfuscationExclude
public class DownloadedReferences extends AbstractClcObject implements Tabular, Replaceable {
    private static final long serialVersionUID = 3345421416804406937L;

    private static final String[] COLUMNS = { "Reference id", "Reference name", "Organism", "Version", "Path",
            "Downloaded Date" };

    /**
     * the type name
     */
    public static final String NAME = "Downloaded References";

    /**
     * The reference data list
     */
    private List<DownloadedReferenceData> referenceDatas;

    private transient boolean consistencyChecked;


    /**
     * Constructor. For persistence only.
     */
    public DownloadedReferences() {
        // Unlike newInstance, this constructor does not set the name.
        this(CreateList.<DownloadedReferenceData> of());
    }


    /**
     * Constructor.
     * 
     * @param referenceDatas the reference datas list.
     */
    private DownloadedReferences(List<DownloadedReferenceData> referenceDatas) {
        this.referenceDatas = referenceDatas;
    }


    /**
     * new instance
     * 
     * @return a new downloaded reference
     */
    public static DownloadedReferences newInstance() {
        return newInstance(CreateList.<DownloadedReferenceData> of());
    }


    /**
     * Create and return a new instance of DownloadedReferences with the given reference data set
     * 
     * @param referenceDatas the downloaded references
     * @return the new instance
     */
    public static DownloadedReferences newInstance(List<DownloadedReferenceData> referenceDatas) {
        Null.check(referenceDatas);
        DownloadedReferences result = new DownloadedReferences(referenceDatas);
        result.startNoUndoBlock();
        result.setName(NAME);
        result.endNoUndoBlock();
        return result;
    }


    /**
     * Returns a list of reference data for the given location.
     * 
     * @param location the location
     * @return the reference data.
     */
    public List<DownloadedReferenceData> getReferenceDataFor(final String location) {
        return IterableTools.getFilteredList(referenceDatas, locationFilter(location));
    }


    private Filter<DownloadedReferenceData> locationFilter(final String location) {
        return new Filter<DownloadedReferenceData>() {
            public boolean doesInclude(DownloadedReferenceData ref) {
                // A reference whose location is null throws NullPointerException here. A null
                // argument matches nothing.
                return ref.getLocation().equals(location);
            }
        };
    }


    /**
     * Find the reference data for this organism, location and version
     * 
     * @param organism the organism
     * @param location the location
     * @param version the version
     * @return the matching reference data
     */
    public List<DownloadedReferenceData> getReferenceDataFor(final String organism, final String location,
            final String version) {
        return IterableTools.getFilteredList(referenceDatas,
                FilterTools.andFilter(locationFilter(location), new Filter<DownloadedReferenceData>() {
                    public boolean doesInclude(DownloadedReferenceData ref) {
                        // Organism and version must match exactly, with case, in addition to the
                        // location filter.
                        return ref.getOrganism().equals(organism) && ref.getVersion().equals(version);
                    }
                }));
    }


    /**
     * Check if the consistency checks have already been done for these downloaded references
     * 
     * @return true if the downloaded references were checked.
     */
    public boolean hasConsistencyBeenChecked() {
        return consistencyChecked;

    }


    /**
     *Mark that the consistency check for this collection have been done.
     */
    public void markConsistencyWasChecked() {
        this.consistencyChecked = true;
    }


    @Override
    public String getClassKey() {
        return "com.zalvevio.datatypes.references.DownloadedReferences";
    }


    @Override
    public String getTypeName() {
        return NAME;
    }


    /**
     * Adds the given downloaded reference to the list of downloadedReference- Datas
     * 
     * @param downloadedReferenceData the downloaded reference
     * @return true if the reference was added else if not.
     */
    public boolean addDownloadedReference(DownloadedReferenceData downloadedReferenceData) {
        // Only the added flag is returned. A duplicate still raises the existing entry's file
        // count.
        return addDownloadedReferenceReturnDetails(downloadedReferenceData).getFlag();
    }


    /**
     * @param downloadedReferenceData the downloaded reference
     * @return the number of files and whether the reference was added. For already added references, the number of
     *         files of the existing entry is incremented.
     */
    public VersionedFlag addDownloadedReferenceReturnDetails(DownloadedReferenceData downloadedReferenceData) {
        // indexOf uses equals, meaning location, organism and version. An argument with the same
        // three values but another id or name counts as present, and it is not stored.
        int index = referenceDatas.indexOf(downloadedReferenceData);
        if (index == -1) {
            // A new entry starts at one file.
            int initialNumberOfFiles = 1;
            downloadedReferenceData.setNumberOfFiles(initialNumberOfFiles);
            boolean result = referenceDatas.add(downloadedReferenceData);
            return new VersionedFlag(initialNumberOfFiles, result);
        } else {
            DownloadedReferenceData existing = referenceDatas.get(index);
            // The count is transient, so an entry restored from storage holds null here before
            // Null.valueOf. A second add of the same triple to a fresh entry returns
            // VersionedFlag(2, false).
            int numberOfFiles = Null.valueOf(existing.getNumberOfFiles());
            numberOfFiles++;
            existing.setNumberOfFiles(numberOfFiles);
            return new VersionedFlag(numberOfFiles, false);
        }
    }


    /**
     * Removes the given downloaded reference from the collection.
     * 
     * @param downloadedReferenceData the object to remove.
     * @return true if the reference was removed else if not.
     */
    public boolean removeDownloadedReference(DownloadedReferenceData downloadedReferenceData) {
        // Removal uses equals on location, organism and version, and drops only the first match.
        return referenceDatas.remove(downloadedReferenceData);
    }


    /**
     * The downloaded references;
     * 
     * @return the downloaded references.
     */
    public List<DownloadedReferenceData> getReferenceDatas() {
        // This returns the live list, not a copy.
        return referenceDatas;
    }


    @Override
    public ClcTableModel getTableModel() {
        return new ClcTableModel() {

            public String getColumnName(int columnIndex) {
                // COLUMNS order must match the switch cases in getValueAt.
                return COLUMNS[columnIndex];
            }


            public int getColumnCount() {
                return COLUMNS.length;
            }


            public int getRowCount() {
                return referenceDatas.size();
            }


            public Object getValueAt(int rowIndex, int columnIndex) {
                DownloadedReferenceData referenceData = referenceDatas.get(rowIndex);
                switch (columnIndex) {
                case 0:
                    return referenceData.getId();
                case 1:
                    return referenceData.getName();
                case 2:
                    return referenceData.getOrganism();
                case 3:
                    return referenceData.getVersion();
                case 4:
                    // The first display of a row may compute and cache that entry's path.
                    return referenceData.getPath();
                case 5:
                    return referenceData.getDownloadedDate();
                default:
                    throw new IllegalArgumentException("column index is to large: " + columnIndex);
                }
            }


            public String getHeaderText() {
                return NAME;
            }
        };
    }


    @Override
    public Object writeReplace() throws ObjectStreamException {
        DownloadedReferencesValue downloadedReferencesValue = new DownloadedReferencesValue();
        // The list is shared with the value object, not copied.
        downloadedReferencesValue.referenceData = referenceDatas;
        super.writeReplaceClcObject(downloadedReferencesValue);
        return downloadedReferencesValue;
    }


    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        DownloadedReferencesValue vo = (DownloadedReferencesValue) o;
        referenceDatas = vo.referenceData;
        super.restoreStateClcObject(vo);
    }

}
