/*
 * Records metadata values for objects created during a workflow, keyed by object id, and exposes
 * the same store in two ways. The MetadataConsumer view writes column values, and the
 * MetadataLookup view lists column names and reads single values. Both views are inner classes
 * sharing the outer map and one read-write lock: recording takes the exclusive write lock, and
 * lookups take the shared read lock so they can run together. Both map levels keep insertion
 * order.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.clc.base.workflow.metadata.OutputObjectMetadataRecorder;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataHandler;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NoMetadataForColumnException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NoMetadataForObjectException;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@ClcObfuscationExclude
public class OutputObjectMetadataRecorderImpl implements OutputObjectMetadataRecorder {

  /**
   * Both views are created once in the constructor, so every call to the accessors returns the
   * same instance.
   */
  private final WorkflowResultMetadataHandler.MetadataConsumer constantMetadataConsumer;
  private final MetadataLookup metadataLookup;
  /**
   * Guards objectIdToColumnNameToValue, whose LinkedHashMaps are not safe for concurrent use on
   * their own.
   */
  private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
  private final Lock writeLock = rwLock.writeLock();
  private final Lock readLock = rwLock.readLock();
  /**
   * Object id, then column name, then value; an inner map exists only for ids that have recorded
   * at least one column.
   */
  private final Map<String, Map<String, MetadataValue>> objectIdToColumnNameToValue = new LinkedHashMap<>();

  public OutputObjectMetadataRecorderImpl() {
    constantMetadataConsumer = new ConstantMetadataConsumer();
    metadataLookup = new MetadataLookupImpl();
  }

  @Override
  public WorkflowResultMetadataHandler.MetadataConsumer asConstantMetadataConsumer() {
    return constantMetadataConsumer;
  }

  @Override
  public MetadataLookup asMetadataLookup() {
    return metadataLookup;
  }

  private class ConstantMetadataConsumer implements WorkflowResultMetadataHandler.MetadataConsumer {

    @Override
    public void recordMetadata(ClcObject createdObject, String metadataColumnName, MetadataValue value) {
      // The id is read before locking; only the map access needs the lock.
      String id = createdObject.getId();
      writeLock.lock();
      try {
        Map<String, MetadataValue> columnValues = objectIdToColumnNameToValue.get(id);
        if (columnValues == null) {
          columnValues = new LinkedHashMap<>();
          objectIdToColumnNameToValue.put(id, columnValues);
        }
        // Recording the same column again for the same object replaces the value but keeps the
        // column's original position.
        columnValues.put(metadataColumnName, value);
      } finally {
        writeLock.unlock();
      }
    }
  }

  private class MetadataLookupImpl implements MetadataLookup {

    @Override
    public List<String> getColumnNames() {
      readLock.lock();
      try {
        // The LinkedHashSet removes repeats while keeping first appearance. Example: object A
        // records x then y, and object B records y then z, which gives [x, y, z].
        Set<String> allColumns = new LinkedHashSet<>();
        for (Map<String, MetadataValue> columnNameToValue : objectIdToColumnNameToValue.values()) {
          allColumns.addAll(columnNameToValue.keySet());
        }

        // A new list is returned, so callers can use it after the lock is released.
        return new ArrayList<>(allColumns);
      } finally {
        readLock.unlock();
      }
    }

    @Override
    public MetadataValue getValueOrFail(ClcObject object, String columnName1)
        throws NoMetadataForObjectException, NoMetadataForColumnException, MetadataLookupException {
      String id = object.getId();
      readLock.lock();
      try {
        final Map<String, MetadataValue> columnNameToValue = objectIdToColumnNameToValue.get(id);
        if (columnNameToValue == null) {
          throw new NoMetadataForObjectException(object);
        }
        // containsKey tells an absent column, which throws, apart from a column recorded with a
        // null value, which is returned as null.
        if (!columnNameToValue.containsKey(columnName1)) {
          throw new NoMetadataForColumnException(object, columnName1);
        }
        return columnNameToValue.get(columnName1);
      } finally {
        readLock.unlock();
      }
    }
  }
}
