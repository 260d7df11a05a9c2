/*
 * Collects counts while sequence attributes are updated and then posts them as status messages.
 * Callers call the on methods as each event happens: once per sequence, once per column value that
 * was changed, invalid or skipped, and once per taxonomy event. Per-column counts are kept by
 * column name, and taxonomy IDs that could not be looked up are kept in a sorted set. postStatus
 * reads all of this state and writes it to a message handler.
 */
package com.zalvevio.main.base.algo.sequence.attributes;

import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceKnownAnnotationNames;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class UpdateSequenceStats {

  /**
   * Counters start at zero and only ever grow, so one instance holds the totals for a single run.
   */
  private long sequenceCount = 0;
  private final MapOfCounts<String> columnNameToInvalidCount = MapOfCounts.createEmpty();
  private final MapOfCounts<String> columnNameToChangedCount = MapOfCounts.createEmpty();
  private final MapOfCounts<String> columnNameToSkippedHadExistingValueCount = MapOfCounts.createEmpty();
  private long invalidTaxIdAnnotationCount = 0;
  private long retrievedTaxonomyCount = 0;
  /**
   * A TreeSet drops repeated IDs and keeps them in ascending order, so an ID that fails twice is
   * reported once and the list prints sorted.
   */
  private Set<Long> noSuchTaxonomyIds = new TreeSet<Long>();

  public void onSequence() {
    sequenceCount += 1;
  }

  /**
   * Called whenever an invalid value is ignored.
   */
  public void onInvalidValue(String columnName) {
    columnNameToInvalidCount.increment(columnName);
  }

  /**
   * Called whenever a value was successfully changed.
   */
  public void onChangedValue(String columnName) {
    columnNameToChangedCount.increment(columnName);
  }

  /**
   * Called when a value was not added because the sequence already had one.
   */
  public void onSkippedHasExistingValue(String columnName) {
    columnNameToSkippedHadExistingValueCount.increment(columnName);
  }

  public void onInvalidTaxIdAnnotation() {
    invalidTaxIdAnnotationCount += 1;
  }

  public void onRetrievedTaxonomy() {
    retrievedTaxonomyCount += 1;
  }

  public void onNoSuchTaxonomy(long taxId) {
    noSuchTaxonomyIds.add(Long.valueOf(taxId));
  }

  /**
   * Posts the sequence total first, then one line per entry in the changed, invalid and skipped
   * maps, then the taxonomy lines, each of which is posted only when its count is above zero.
   */
  public void postStatus(MessageHandler messageHandler) {

    messageHandler.postStatus("Traversed " + sequenceCount + " sequences");
    for (Map.Entry<String, Integer> entry : columnNameToChangedCount.asMap().entrySet()) {
      messageHandler.postStatus("Updated '" + entry.getKey() + "' on " + entry.getValue() + " sequences");
    }
    for (Map.Entry<String, Integer> entry : columnNameToInvalidCount.asMap().entrySet()) {
      messageHandler.postStatus("Skipped invalid values for '" + entry.getKey() + "' on " + entry.getValue() + " sequences");
    }
    for (Map.Entry<String, Integer> entry : columnNameToSkippedHadExistingValueCount.asMap().entrySet()) {
      messageHandler.postStatus("Skipped adding values for '" + entry.getKey() + "' on " + entry.getValue() + " sequences since they already had a value and there can only be one");
    }

    if (invalidTaxIdAnnotationCount > 0) {
      messageHandler.postStatus("Got " + "invalid values of the " + SequenceKnownAnnotationNames.TAXID + " annotation");
    }
    if (retrievedTaxonomyCount > 0) {
      messageHandler.postStatus("Retrieved " + retrievedTaxonomyCount + " taxonomies");
    }
    if (noSuchTaxonomyIds.size() > 0) {
      // Up to ten failed IDs are listed in full, such as "Failed to look up 2 taxonomies: [12,
      // 57]"; with eleven or more only the count is posted.
      if (noSuchTaxonomyIds.size() > 10) {
        messageHandler.postStatus("Failed to look up " + noSuchTaxonomyIds.size() + " taxonomies");
      } else {
        messageHandler.postStatus("Failed to look up " + noSuchTaxonomyIds.size() + " taxonomies: " + noSuchTaxonomyIds);
      }
    }

  }

}
