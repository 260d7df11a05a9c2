/*
 * Accepts any column name and metadata value and keeps none of them, through one shared instance.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;

public class NullMetadataValueReceiver implements MetadataValueReceiver {
  public static final MetadataValueReceiver NULL_INSTANCE = new NullMetadataValueReceiver();

  @Override
  public void setMetadataValue(String columnName, MetadataValue metadataValue) {

  }
}
