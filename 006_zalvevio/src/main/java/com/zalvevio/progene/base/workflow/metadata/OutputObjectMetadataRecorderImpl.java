/*
 * Collects metadata values keyed by object id and column name, and answers queries about them, all
 * from one nested map. Values come in through two write-side adapters: the constant-metadata
 * consumer, keyed by the object's id, and the per-object receiver, keyed by a given id. Both
 * funnel into recordMetadataByObjectId under the write lock. The lookup adapter reads the same map
 * under the read lock, so recording and querying may run on different threads. A lookup whose full
 * id has no entry is retried with the id's location prefix stripped.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataValuePerObjectByIdReceiver;
import com.zalvevio.api.clc.base.workflow.metadata.OutputObjectMetadataRecorder;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataHandler;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NoMetadataForColumnException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NoMetadataForObjectException;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class OutputObjectMetadataRecorderImpl implements OutputObjectMetadataRecorder {
    /**
     * Each adapter is created once, so every as... accessor returns the same instance on each
     * call.
     */
    private final WorkflowResultMetadataHandler.MetadataConsumer constantMetadataConsumer = new OutputObjectMetadataRecorderConstantMetadataConsumer();
    private final MetadataValuePerObjectByIdReceiver metadataValuePerObjectReceiver = new OutputObjectMetadataRecordedMetadataValuePerObjectReceiver();
    private final MetadataLookup metadataLookup = new OutputObjectMetadataRecorderMetadataLookup();
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock writeLock = rwLock.writeLock();
    private final Lock readLock = rwLock.readLock();
    /**
     * The outer key is the object id and the inner map goes from column name to value.
     * LinkedHashMap keeps first-insertion order, which getColumnNames relies on to list columns in
     * the order they were first recorded.
     */
    private final Map<String, Map<String, MetadataValue>> objectIdToColumnNameToValue = new LinkedHashMap<String, Map<String,MetadataValue>>();

    public OutputObjectMetadataRecorderImpl() {
        super();
    }

    @Override
    public WorkflowResultMetadataHandler.MetadataConsumer asConstantMetadataConsumer() {
        return constantMetadataConsumer;
    }

    @Override
    public MetadataValuePerObjectByIdReceiver asMetadataValuePerObjectReceiver() {
        return metadataValuePerObjectReceiver;
    }

    @Override
    public MetadataLookup asMetadataLookup() {
        return metadataLookup;
    }

    /**
     * Creates the inner map on the first value recorded for an object. A later value for the same
     * object and column replaces the earlier one but keeps its position. The whole
     * get-or-create-then-put runs under the write lock, so two threads recording a new object
     * cannot each create their own inner map and lose one value.
     */
    private void recordMetadataByObjectId(String objectId, String columnName, MetadataValue metadataValue) {
        writeLock.lock();
        try {
            Map<String, MetadataValue> columnNameToValue = objectIdToColumnNameToValue.get(objectId);
            if(columnNameToValue == null) {
                columnNameToValue = new LinkedHashMap<>();
                objectIdToColumnNameToValue.put(objectId, columnNameToValue);
            }
            columnNameToValue.put(columnName, metadataValue);
        } finally {
            writeLock.unlock();
        }
    }

    private class OutputObjectMetadataRecorderConstantMetadataConsumer implements WorkflowResultMetadataHandler.MetadataConsumer {
        @Override
        public void recordMetadata(ClcObject object, String columnName, MetadataValue metadataValue) {
            // The object's id is the key that getValueOrFail later looks up, either as is or with
            // its location prefix stripped.
            String objectId = object.getId();
            recordMetadataByObjectId(objectId, columnName, metadataValue);
        }
    }

    private class OutputObjectMetadataRecordedMetadataValuePerObjectReceiver implements MetadataValuePerObjectByIdReceiver {
        @Override
        public void setMetadataValue(String objectId, String columnName, MetadataValue metadataValue) {
            recordMetadataByObjectId(objectId, columnName, metadataValue);
        }
    }

    private class OutputObjectMetadataRecorderMetadataLookup implements MetadataLookup {
        @Override
        public List<String> getColumnNames() {
            readLock.lock();
            try {
                // Builds the union of column names over all objects, in first-seen order and
                // without duplicates. For example, object A with {x, y} and object B with {y, z}
                // give [x, y, z]. The result is a new list, so values recorded later do not show
                // up in it.
                Set<String> distinct = new LinkedHashSet<String>();
                for (Map<String, MetadataValue> columnNameToValue : objectIdToColumnNameToValue.values()) {
                    Collection<String> columnNames = columnNameToValue.keySet();
                    distinct.addAll(columnNames);
                }
                return new ArrayList<String>(distinct);
            } finally {
                readLock.unlock();
            }
        }

        @Override
        public MetadataValue getValueOrFail(ClcObject object, String columnName)
                throws NoMetadataForObjectException, NoMetadataForColumnException, MetadataLookupException {
            String objectId = object.getId();
            readLock.lock();
            try {
                Map<String, MetadataValue> columnNameToValue = objectIdToColumnNameToValue.get(objectId);
                if(columnNameToValue == null) {
                    // The stripped id is tried only when stripping changed it, so an id without a
                    // prefix is not looked up twice.
                    String stripLocationObjectId = PersistenceUtil.stripLocationPrepend(objectId);
                    if(!objectId.equals(stripLocationObjectId)) {
                        columnNameToValue = objectIdToColumnNameToValue.get(stripLocationObjectId);
                    }
                }
                if(columnNameToValue == null) {
                    throw new NoMetadataForObjectException(object);
                }
                // Uses containsKey rather than a null check, so a column recorded with a null
                // value returns null instead of throwing NoMetadataForColumnException.
                if(!columnNameToValue.containsKey(columnName)) {
                    throw new NoMetadataForColumnException(object, columnName);
                }
                MetadataValue columnValue = columnNameToValue.get(columnName);
                return columnValue;
            } finally {
                readLock.unlock();
            }
        }
    }
}
