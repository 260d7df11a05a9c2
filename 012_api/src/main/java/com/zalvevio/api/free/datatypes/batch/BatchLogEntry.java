/*
 * Holds one batch log record as five strings: name and id copied from a ClcObject, plus a message,
 * a type and a timestamp. Serialization goes through BatchLogEntryValue, with writeReplace copying
 * all five fields out and restoreState copying them back.
 */
package com.zalvevio.api.free.datatypes.batch;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.BatchLogEntryValue;

import java.io.ObjectStreamException;

public final class BatchLogEntry implements Replaceable {

  private static final long serialVersionUID = 1L;
  private String name;
  private String id;
  private String description;
  private String type;
  private String timeStamp;

  public String getName() {
    return name;
  }

  public String getId() {
    return id;
  }

  public String getDescription() {
    return description;
  }

  public String getType() {
    return type;
  }

  public String getTimeStamp() {
    return timeStamp;
  }

  /**
   * clcObject must be non-null; its name and id are read once here, so later changes to the object
   * do not reach this entry.
   */
  public BatchLogEntry(ClcObject clcObject, String message, String type, String timeStamp) {
    this.description = message;
    this.name = clcObject.getName();
    this.id = clcObject.getId();
    this.timeStamp = timeStamp;
    this.type = type;
  }

  /**
   * Leaves every field null until restoreState fills them from a BatchLogEntryValue.
   */
  public BatchLogEntry() {
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
    BatchLogEntryValue blev = new BatchLogEntryValue();
    blev.description = description;
    blev.name = name;
    blev.id = id;
    blev.timeStamp = timeStamp;
    blev.type = type;
    return blev;
  }

  public void restoreState(Object obj) throws ObjectStreamException {
    BatchLogEntryValue blev = (BatchLogEntryValue) obj;
    description = blev.description;
    name = blev.name;
    id = blev.id;
    timeStamp = blev.timeStamp;
    type = blev.type;
  }
}
