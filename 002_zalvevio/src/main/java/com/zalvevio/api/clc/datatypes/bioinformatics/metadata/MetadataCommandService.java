/*
 * Declares one operation that takes an iterable of source ClcObjects, a result ClcObject and a
 * MetadataRole; no behaviour is defined here.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.api.free.datatypes.ClcObject;

public interface MetadataCommandService {
  void transferMetadataToAnalysisResult(Iterable<? extends ClcObject> dataSources,
      ClcObject analysisResult, MetadataRole linkRole);
}
