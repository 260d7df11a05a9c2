/*
 * Serializable cache entry for one recycle bin row: it copies a structure's id and name plus the
 * row index at construction, and holds removal time, user and original location strings that the
 * table model fills in afterwards. The id lets the model tell whether a cached entry still belongs
 * to the structure now shown in that row, and the size estimate sums the estimated sizes of all
 * six fields.
 */
package com.zalvevio.persistence.editors;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;

import java.io.Serializable;

/**
 * Serializable bean containing meta information about a recycled structure.
 * Each record keeps the id of the corresponding PersistenceStructure.
 */
public class CachedRecycleBinFields implements Serializable, SizeEstimateable {
    private static final long serialVersionUID = 1l;
    private String name;
    /**
     * Starts as an empty string, as do deletedBy and originalLocation, so a column whose lookup
     * fails or is skipped shows blank text instead of null.
     */
    private String deletedTime = "";
    private String deletedBy = "";
    private String originalLocation = "";
    private int index;
    /**
     * The table model compares this with the current structure's id before reusing the entry, so
     * an entry made with the default constructor needs an id set before it reaches that
     * comparison.
     */
    private String id;

    /**
     * Default constructor.
     */
    public CachedRecycleBinFields() {
    }

    /**
     * Additional constructor initializing ID and name properties.
     *
     * @param ps the recycled structure
     * @param index index in list.
     */
    public CachedRecycleBinFields(PersistenceStructure ps, int index) {
        this.index = index;
        id = ps.getId();
        name = ps.getName();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeletedTime() {
        return deletedTime;
    }

    public void setDeletedTime(String deletedTime) {
        this.deletedTime = deletedTime;
    }

    public String getDeletedBy() {
        return deletedBy;
    }

    public void setDeletedBy(String deletedBy) {
        this.deletedBy = deletedBy;
    }

    public String getOriginalLocation() {
        return originalLocation;
    }

    public void setOriginalLocation(String originalLocation) {
        this.originalLocation = originalLocation;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public int getEstimatedSizeInBytes() {
        return EstimateSize.of(name) + EstimateSize.of(deletedTime) + EstimateSize.of(deletedBy) + EstimateSize.of(
                originalLocation) + EstimateSize.of(index) + EstimateSize.of(id);
    }
}
