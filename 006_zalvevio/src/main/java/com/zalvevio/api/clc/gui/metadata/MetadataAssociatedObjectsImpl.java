/*
 * Holds the result of a metadata lookup: the table object and its rows, each row pairing a row id
 * with the objects associated with it. The constructors keep the given references, and the getters
 * return those same references unchanged.
 */
package com.zalvevio.api.clc.gui.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.components.metadata.MetadataAssociatedObjects;

import java.util.Collection;
import java.util.List;

public class MetadataAssociatedObjectsImpl implements MetadataAssociatedObjects {

    private final MetadataTableObject metadataTableObject;
    private final List<RowImpl> rows;

    public MetadataAssociatedObjectsImpl(MetadataTableObject metadataTableObject, List<RowImpl> rows) {
        this.metadataTableObject = metadataTableObject;
        this.rows = rows;
    }

    public MetadataTableObject getMetadataTableObject() {
        return metadataTableObject;
    }

    public List<RowImpl> getRows() {
        return rows;
    }

    /**
     * One row of the result: a row id and the objects found for it, as filled in by
     * MetadataAssociatedObjectsCreator.
     */
    public static class RowImpl implements Row {

        private final long rowId;
        private final Collection<? extends ClcObject> objects;

        public RowImpl(long rowId, Collection<? extends ClcObject> objects) {
            this.rowId = rowId;
            this.objects = objects;
        }

        public long getRowId() {
            return rowId;
        }

        public Collection<? extends ClcObject> getObjects() {
            return objects;
        }
    }
}
