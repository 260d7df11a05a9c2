package com.zalvevio.api.base.util.audit;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.history.ParameterEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Auditor {
  /**
   * Audit given sequence with given description and user name at given region.
   * 
   * @param sequence
   *          the sequence to audit
   * @param hist
   *          a HistoryEntry describing the audit
   * @param region
   *          the region
   */
  public static void audit(final BasicSequence sequence, final HistoryEntry hist, final Region region) {
    // Description, date, user and parameters are all taken from the history entry.
    final AuditEntry entry = convertToAuditEntry(hist);

    // Each audit becomes one feature of type "Audit" spanning the region.
    final Feature auditFeature = new Feature(entry.getDescription(), region, "Audit");
    auditFeature.addAnnotation("date", entry.getDate());
    auditFeature.addAnnotation("user", entry.getUserName());
    final Iterator<Pair<String, String>> iterator = entry.getParameterList().iterator();
    while (iterator.hasNext()) {
      final Pair<String, String> currentEntry = iterator.next();
      // Each parameter becomes a separate "note" annotation in the form "name: value", in list
      // order.
      auditFeature.addAnnotation("note", (currentEntry.left() + ": " + currentEntry.right()));
    }
    sequence.addFeature(auditFeature);
  }

  /**
   * Audit given sequence with given description, user name and parameter list at given region.
   * 
   * @param sequence
   *          the sequence to audit
   * @param entry
   *          the AuditEntry describing the audit
   * @param region
   *          the region
   */
  public static void audit(final BasicSequence sequence, final AuditEntry entry, final Region region) {
    final Feature auditFeature = new Feature(entry.getDescription(), region, "Audit");
    auditFeature.addAnnotation("date", entry.getDate());
    auditFeature.addAnnotation("user", entry.getUserName());
    final Iterator<Pair<String, String>> iterator = entry.getParameterList().iterator();
    while (iterator.hasNext()) {
      final Pair<String, String> currentEntry = iterator.next();
      auditFeature.addAnnotation("note", (currentEntry.left() + ": " + currentEntry.right()));
    }
    sequence.addFeature(auditFeature);
  }

  /**
   * Audit given sequence with given description and user name at given regions.
   * 
   * @param sequence
   *          the sequence to audit
   * @param iter
   *          an Iterator of Pair<HistoryEntry,Region> describing audits to make
   */
  public static void auditMultiple(final BasicSequence sequence, final Iterator<Pair<HistoryEntry, Region>> iter) {
    final List<Feature> auditFeatures = new ArrayList<Feature>();

    while (iter.hasNext()) {
      final Pair<HistoryEntry, Region> pair = iter.next();
      // Each pair holds a history entry on the left and its region on the right. Each entry is
      // converted on its own.
      auditFeatures.add(createAuditFeature(convertToAuditEntry(pair.left()), pair.right()));
    }
    // All features are added to the sequence in one call, after every pair has been read.
    sequence.addFeatures(auditFeatures);

  }

  /**
   * Audit given sequence with given description, user name and parameter list at given regions.
   * 
   * @param sequence
   *          the sequence to audit
   * @param entry
   *          the AuditEntry describing the audit
   * @param iter
   *          an Iterator of the regions
   */
  public static void auditMultiple(final BasicSequence sequence, final AuditEntry entry, final Iterator<Region> iter) {
    final List<Feature> auditFeatures = new ArrayList<Feature>();

    while (iter.hasNext()) {
      // The same entry is used for every region, so all of these features carry the same
      // description, date, user and notes.
      auditFeatures.add(createAuditFeature(entry, iter.next()));
    }
    sequence.addFeatures(auditFeatures);
  }

  /**
   * Create audit feature at given region.
   * 
   * @param entry
   *          the AuditEntry describing the audit
   * @param region
   *          the region
   */
  private static Feature createAuditFeature(final AuditEntry entry, final Region region) {
    final Feature auditFeature = new Feature(entry.getDescription(), region, "Audit");
    auditFeature.addAnnotation("date", entry.getDate());
    auditFeature.addAnnotation("user", entry.getUserName());
    final Iterator<Pair<String, String>> iterator = entry.getParameterList().iterator();
    while (iterator.hasNext()) {
      final Pair<String, String> currentEntry = iterator.next();
      auditFeature.addAnnotation("note", (currentEntry.left() + ": " + currentEntry.right()));
    }
    return auditFeature;
  }

  public static AuditEntry convertToAuditEntry(final HistoryEntry historyEntry) {
    final AuditEntry auditEntry = new AuditEntry();
    auditEntry.setDescription(historyEntry.getDescription());
    auditEntry.setDate(historyEntry.getDate());
    auditEntry.setUserName(historyEntry.getUserName());
    auditEntry.setParameterList(convertToAuditParameterList(historyEntry.getParameterList()));
    return auditEntry;
  }

  private static List<Pair<String, String>> convertToAuditParameterList(final List<ParameterEntry> historyParameters) {
    // A new list, so a later AuditEntry.addParameter appends to it without touching the history
    // entry's parameter list.
    final List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();

    final Iterator<ParameterEntry> iterator = historyParameters.iterator();
    while (iterator.hasNext()) {
      final ParameterEntry parameterEntry = iterator.next();
      result.add(Pair.of(parameterEntry.getParameterName(), parameterEntry.getParameterValue()));
    }

    return result;
  }
}
