/*
 * Keeps an ordered list of BatchLogEntry records and notifies registered listeners on each add.
 * addBatchLogEntry appends the entry, calls every listener, records any related object in the
 * history's construct entry, then marks the table dirty. Serialization goes through
 * BatchLogTableValue, which holds the entries as an Object array that restoreState appends back in
 * order.
 */
package com.zalvevio.api.free.datatypes.batch;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.BatchLogTableValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BatchLogTable extends AbstractClcObject implements Replaceable {

  private static final long serialVersionUID = 1L;
  private final List<BatchLogEntry> log;
  private final List<Listener> listeners = new ArrayList<>();

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  /**
   * Listeners are called in registration order on the calling thread.
   */
  private void fire() {
    for (Listener listener : listeners) {
      listener.entryAdded();
    }
  }

  public BatchLogTable(String name) {
    this();
    this.startNoUndoBlock();
    this.setName(name);
    this.endNoUndoBlock();
  }

  public void addBatchLogEntry(BatchLogEntry entry, ClcObject object) {
    log.add(entry);
    fire();
    if (object != null) {
      getHistory().getConstructEntry().addReferredObject(object);
    }
    setDirty(true);
  }

  /**
   * The view is read-only but live, so it shows later adds; trying to modify it throws
   * UnsupportedOperationException.
   */
  public List<BatchLogEntry> getLog() {
    return Collections.unmodifiableList(log);
  }

  @Override
  public String getClassKey() {
    return "com.zalvevio.datatypes.batch.BatchLogTable";
  }

  public BatchLogTable() {
    log = new ArrayList<>();
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
    BatchLogTableValue bltv = new BatchLogTableValue();
    super.writeReplaceClcObject(bltv);
    // Entries are copied into a plain Object array in list order.
    Object[] tmp = new Object[log.size()];
    for (int i = 0; i < tmp.length; i++) {
      tmp[i] = log.get(i);
    }
    bltv.log = tmp;
    return bltv;
  }

  /**
   * Restored entries are appended after any entries already in the list.
   */
  public void restoreState(Object obj) {
    BatchLogTableValue bltv = (BatchLogTableValue) obj;
    super.restoreStateClcObject(bltv);
    for (int i = 0; i < bltv.log.length; i++) {
      log.add((BatchLogEntry) bltv.log[i]);
    }
  }

  /**
   * entryAdded is called once per addBatchLogEntry, after the entry is in the list and before the
   * table is marked dirty.
   */
  public interface Listener {

    void entryAdded();
  }
}
