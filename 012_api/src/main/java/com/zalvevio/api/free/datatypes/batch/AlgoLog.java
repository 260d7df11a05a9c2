/*
 * Records timestamped text entries in two parallel lists, one of dates and one of messages, which
 * are kept index-aligned under a private lock. Entries are read back by index, and getTableModel
 * exposes them as a table. Each add marks the object dirty and then fires a LogChangedEvent once
 * the lock is released. For serialization, writeReplace copies both lists under the lock into an
 * AlgoLogValue, and restoreState takes the lists back from such a value.
 */
package com.zalvevio.api.free.datatypes.batch;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.ClcObjectReplaceable;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;

public final class AlgoLog extends AbstractClcObject implements ClcObjectReplaceable, Tabular {

  /**
   * Guards both lists together, so that an entry and its date are written and read as one pair;
   * being transient, it is not part of the serialized state, which writeReplace builds separately.
   */
  private final transient Object logEntryAccess = new Object();
  /**
   * dates.get(i) is the time of logEntries.get(i); addEntry grows both lists in the same step, so
   * their sizes stay equal.
   */
  private List<Date> dates = new ArrayList<>();
  private List<String> logEntries = new ArrayList<>();

  @Override
  public String getClassKey() {
    return "AlgoLog";
  }

  @Override
  public String getTypeName() {
    return "Log";
  }

  /**
   * Stamps the entry with the current time at the moment of the call.
   */
  public void addEntry(String logEntry) {
    addEntry(logEntry, new Date());
  }

  /**
   * Override to return an icon representing this object type. The icon will usually not be editable. Icons
   * returned from this method represent the object type throughout the core.
   */
  @Override
  public Icon getIcon() {
    return IconLoader.loadIcon("editors/table_16_n_p.png");

  }

  /**
   * Both lists are appended inside one synchronized block so a concurrent reader never sees one
   * list longer than the other; the event is fired after the block, so listeners do not run while
   * holding the lock.
   */
  public void addEntry(String logEntry, Date date) {
    setDirty(true);
    synchronized (logEntryAccess) {
      logEntries.add(logEntry);
      dates.add(date);
    }
    fireEvent(new LogChangedEvent(this));
  }

  /**
   * The index must lie in 0..size()-1, or List.get throws IndexOutOfBoundsException.
   */
  public Date getDate(int index) {
    synchronized (logEntryAccess) {
      return dates.get(index);
    }
  }

  public String getLogEntry(int index) {
    synchronized (logEntryAccess) {
      return logEntries.get(index);
    }
  }

  public boolean isEmpty() {
    synchronized (logEntryAccess) {
      return logEntries.isEmpty();
    }
  }

  public int size() {
    synchronized (logEntryAccess) {
      return logEntries.size();
    }
  }

  public static class LogChangedEvent implements ObjectEvent {

    private AlgoLog log;

    public LogChangedEvent(AlgoLog log) {
      this.log = log;
    }

    @Override
    public ClcObject getObject() {
      return log;
    }

    @Override
    public boolean join(ObjectEvent event) {
      return false;
    }
  }

  /**
   * obj must be an AlgoLogValue or the cast throws ClassCastException; the lists in the value are
   * taken over as they are, not copied.
   */
  @SuppressWarnings("unchecked")
  public void restoreState(Object obj) throws ObjectStreamException {
    AlgoLogValue av = (AlgoLogValue) obj;
    super.restoreStateClcObject(av);
    dates = (List<Date>) av.dates;
    logEntries = (List<String>) av.logEntries;
  }

  /**
   * Copies are taken under the lock so the value holds matching lists even while entries are being
   * added from another thread.
   */
  @Override
  public Object writeReplace() throws ObjectStreamException {
    AlgoLogValue av = new AlgoLogValue();
    synchronized (logEntryAccess) {
      av.logEntries = new ArrayList<>(logEntries);
      av.dates = new ArrayList<>(dates);
    }
    super.writeReplaceClcObject(av);
    return av;
  }

  @Override
  public ClcTableModel getTableModel() {
    return new AlgoLogBaseTableModel(this);
  }
}
