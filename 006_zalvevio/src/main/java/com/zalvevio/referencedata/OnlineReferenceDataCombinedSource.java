/*
 * Fetches the reference data index archive once and hands the same name-to-content map to both the
 * reference data reader and the reference data set reader, returning both lists as a pair. If
 * fetching the index fails, it logs a warning and returns a pair of two empty immutable lists
 * instead of throwing.
 */
package com.zalvevio.referencedata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.referencedata.OnlineReferenceData;
import com.zalvevio.api.clc.datatypes.referencedata.OnlineReferenceDataSetVersions;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class OnlineReferenceDataCombinedSource {
  private static final Logger LOGGER = ClcLogger.getLogger(
      ClcLogger.Core,
      "OnlineReferenceDataCombinedSource");

  private final String referenceDataUrl;

  public OnlineReferenceDataCombinedSource(String referenceDataUrl) {
    this.referenceDataUrl = referenceDataUrl;
  }

  public Pair<List<OnlineReferenceData>, List<OnlineReferenceDataSetVersions>> get() {
    try {
      // Only one download happens. The get(Map) overloads log their own failures and declare no
      // checked exceptions, so only an IOException from this fetch reaches the catch below.
      Map<String, String> indexFiles = OnlineReferenceDataTools.readIndexFiles(referenceDataUrl);
      List<OnlineReferenceData> refData = new OnlineReferenceDataSource(referenceDataUrl).get(indexFiles);
      List<OnlineReferenceDataSetVersions> refDataSets = new OnlineReferenceDataSetSource(referenceDataUrl).get(indexFiles);
      return Pair.of(refData, refDataSets);
    } catch (IOException e) {
      LOGGER.warn("Error retrieving reference data from URL: " + referenceDataUrl, e);
      return Pair.of(List.of(), List.of());
    }
  }
}
