/*
 * Discards per-object metadata values, whether the object is given directly or by id, so one
 * shared instance can stand in for both receiver interfaces while keeping nothing.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.free.datatypes.ClcObject;

public class NullMetadataValuePerObjectReceiver implements MetadataValuePerObjectReceiver,
                                                           MetadataValuePerObjectByIdReceiver {

  public static final NullMetadataValuePerObjectReceiver NULL_INSTANCE = new NullMetadataValuePerObjectReceiver();


  @Override
  public void setMetadataValue(ClcObject object, String columnName, MetadataValue metadataValue) {

  }

  @Override
  public void setMetadataValue(String objectId, String columnName, MetadataValue metadataValue) {

  }
}
