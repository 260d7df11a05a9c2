/*
 * Event that wraps its source ClcObject for a gel lane change. join returns true only for another
 * GelLanesChangedEvent, so repeated lane changes can be combined, and returns false for every
 * other event type.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.gel;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.listener.AbstractObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

public class GelLanesChangedEvent extends AbstractObjectEvent implements GelEvent {
  public GelLanesChangedEvent(ClcObject clcObject) {
    super(clcObject);
  }


  public boolean join(ObjectEvent objectEvent) {
    return objectEvent instanceof GelLanesChangedEvent;
  }
}
