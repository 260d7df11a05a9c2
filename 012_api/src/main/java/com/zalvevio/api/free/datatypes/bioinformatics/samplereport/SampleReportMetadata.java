package com.zalvevio.api.free.datatypes.bioinformatics.samplereport;

import java.util.List;

/**
 * Metadata that belongs to nodes associated with variant/effect reports.
 * Values are looked up by a key and an axis name.
 */
public interface SampleReportMetadata {

  List<String> getAxisNames();

  /**
   * Returns the value stored under key for the given axis name.
   */
  String getValue( String key, String axisName );
}
