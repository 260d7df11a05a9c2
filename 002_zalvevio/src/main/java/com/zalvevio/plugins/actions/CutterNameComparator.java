/*
 * Orders cutter-to-hit-list map entries by each cutter's name using String.compareTo, so the order
 * is case-sensitive and two cutters with equal names compare as equal.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class CutterNameComparator implements Comparator<Map.Entry<SequenceCutter, List<RestrictionHit>>>
{

  @Override
  public int compare(Map.Entry<SequenceCutter, List<RestrictionHit>> entry1, Map.Entry<SequenceCutter, List<RestrictionHit>> entry2)
  {
    return entry1.getKey().getName().compareTo(entry2.getKey().getName());
  }

}
