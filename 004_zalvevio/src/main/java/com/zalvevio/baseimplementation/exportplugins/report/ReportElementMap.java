/*
 * Collects report elements into an insertion-ordered map from sanitized keys to values, for use as
 * report output. Composite elements without a caption are flattened recursively, and every other
 * element becomes one entry keyed by its type's label. putEntry counts how often each sanitized
 * key occurs, and from the second occurrence on it appends that count to the key. getEntries then
 * renames the first occurrence of any repeated key to end in "1", so every repeated key carries a
 * number.
 */
package com.zalvevio.baseimplementation.exportplugins.report;

import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ReportElementMap {
  /**
   * Rebuilt by renameDuplicateKeys, so the map returned by getEntries is replaced rather than
   * edited.
   */
  private LinkedHashMap<String, Object> entries;
  /**
   * Counts occurrences per sanitized key, not per stored key, so the suffix numbers run 1, 2, 3 in
   * order of arrival.
   */
  private Map<String, Integer> keyCounts;

  public ReportElementMap() {
    this.entries = new LinkedHashMap<>();
    this.keyCounts = new LinkedHashMap<>();
  }

  /**
   * Elements whose value is null are dropped and do not advance any key count.
   */
  void addElement(ReportElement element) {
    if ((element instanceof ReportCompositeElement) && !((ReportCompositeElement) element).hasCaption())
      ((ReportCompositeElement) element).getReportElementList().forEach(this::addElement);
    else {
      final ReportBodyBuilder.ElementType2 type = ReportBodyBuilder.ElementType2.fromElement(element);
      final Object value = ReportBodyBuilder.elementValue(element);
      if (value != null)
        putEntry(type.getLabel(), value, type.isFlagged());
    }
  }

  public void addEntry(String label, Object value) {
    putEntry(label, value, false);
  }

  /**
   * For example, "Total reads" added twice is stored first as "total_reads" and then as
   * ReportKeys.join("total_reads", "2"). A flagged entry gets the "1" suffix even when it occurs
   * only once.
   */
  private void putEntry(String label, Object value, boolean forceFlagged) {
    final String key = sanitizeName(label);

    if (keyCounts.containsKey(key))
      keyCounts.put(key, keyCounts.get(key) + 1);
    else
      keyCounts.put(key, 1);

    int keyCount = keyCounts.get(key);
    String k = (keyCount > 1 || forceFlagged) ? ReportKeys.join(key, String.valueOf(keyCount)) : key;
    entries.put(k, value);
  }

  /**
   * The first occurrence keeps its plain key until this call renames it to ReportKeys.join(key,
   * "1"). Before this call, entries therefore hold a mix of plain and numbered keys.
   */
  public LinkedHashMap<String, Object> getEntries() {
    renameDuplicateKeys(keyCounts.entrySet().stream()
        .filter(e -> e.getValue() > 1)
        .map(Map.Entry::getKey)
        .collect(Collectors.toSet())
    );

    return entries;
  }

  private void renameDuplicateKeys(Set<String> duplicateOldKeys) {
    // A new LinkedHashMap is filled in iteration order, so the renamed keys keep their original
    // position.
    LinkedHashMap<String, Object> map = new LinkedHashMap<>();
    for (final Map.Entry<String, Object> e : entries.entrySet()) {
      String key = e.getKey();
      if (duplicateOldKeys.contains(key))
        map.put(ReportKeys.join(key,"1"), e.getValue());
      else
        map.put(key, e.getValue());
    }
    this.entries = map;
  }

  /**
   * Returns "id" for null, blank, or all-punctuation names. For example, "% GC content" becomes
   * "percent GC content", then "percent_gc_content".
   */
  static public String sanitizeName(String name) {
    String s = name != null ? name.trim() : name;

    if (s == null || s.isEmpty())
      return "id";

    if (Character.isDigit(s.charAt(0)))
      s = ReportKeys.join("id", s);

    // "≥" and "≤" are first rewritten to ">=" and "<=", and the two-character forms are replaced
    // before the single ">" and "<". Otherwise ">=" would become "greater than" followed by
    // "equals".
    s = s.replaceAll("%", "percent")
         .replaceAll("#", ReportKeys.join("number", "of", ""))
         .replaceAll("\u2265", ">=")
         .replaceAll(">=", ReportKeys.join("greater", "or", "equal", "to"))
         .replaceAll(">", ReportKeys.join("greater", "than"))
         .replaceAll("\u2264", "<=")
         .replaceAll("<=", ReportKeys.join("less", "or", "equal", "to"))
         .replaceAll("<", ReportKeys.join("less", "than"))
         .replaceAll("=", "equals")
         .replaceAll("\\+", "plus")
         .replaceAll("\\s+", "_")
         .replaceAll("[^a-zA-Z0-9.]", "_")
         .replaceAll("[_]{2,}","_")
         .toLowerCase();

    // strip leading and trailing '_'
    if (s.startsWith("_")) s = s.substring(1, s.length());
    // Runs of underscores have already been collapsed, so a single strip at each end is enough.
    if (s.endsWith("_")) s = s.substring(0, s.length() - 1);

    // return "id" key if string is empty
    return s.isEmpty() ? "id" : s;

  }
}
