package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge;

import com.zalvevio.api.free.datatypes.framework.listener.AbstractObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

/**
 * Event about a change to a Metadata object.
 */
public final class MetadataChangedEvent
    extends AbstractObjectEvent
{

  public MetadataChangedEvent(MetadataTableObject mdTable)
  {
    super(mdTable);
  }

  /**
   * Get the MetadataTableObject that the changed event happened on.
   *
   * @return The MetadataTableObject on which the change happened.
   */
  public MetadataTableObject getMetadataTableObject()
  {
    return (MetadataTableObject)getObject();
  }

  /**
   * Returns true if the given event is both of the same class and has the same object.
   *
   * @param otherEvent <code>ObjectEvent</code> to be checked.
   *
   * @return True if the given event is of the same class and has the same object.
   */
  public boolean join(ObjectEvent otherEvent)
  {
    // Uses identity, not equals(), for the object. Two events join only when both are this exact
    // class and concern the same table instance. A null otherEvent throws.
    return (getClass() == otherEvent.getClass() && getObject() == otherEvent.getObject());
  }

}
