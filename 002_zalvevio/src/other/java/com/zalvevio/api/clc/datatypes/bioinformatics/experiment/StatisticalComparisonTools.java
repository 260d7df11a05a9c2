/*
 * Defines the fixed set of Double tag properties that a statistical comparison needs, and resolves
 * them by display name.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.experiment;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class StatisticalComparisonTools {

  /**
   * The value is "Statistical Comparison" with a capital C, while the track-item tools use a
   * lowercase c, so the two strings are not equal.
   */
  public static final String FEATURE_TYPE = "Statistical Comparison";
  public static final String STATISTICAL_COMPARISON_ITEM_KEY = "Statistical Comparison Item";

  /**
   * The order of the list matters to valueOf, which returns the first property whose display name
   * matches.
   */
  public static final List<TagPropertyEnum<Double>> REQUIRED_TAG_PROPERTIES = Collections.unmodifiableList(CreateList.of(
          IntensityTagPropertyEnum.MAX_GROUP_MEANS,
          EffectSizeTagPropertyEnum.LOG2_FOLD_CHANGE,
          EffectSizeTagPropertyEnum.FOLD_CHANGE,
          PValueTagPropertyEnum.P_VALUE,
          PValueTagPropertyEnum.FDR_CORRECTED,
          PValueTagPropertyEnum.BONFERRONI_CORRECTED));
  /**
   * Built once from the display names above so that isTagPropertyRequired is a set lookup.
   */
  private static final Set<String> REQUIRED_TAG_PROPERTY_NAMES = REQUIRED_TAG_PROPERTIES.stream().map(Named::getName).collect(Collectors.toSet());

  /**
   * Linear search by exact display name. A name outside the six required properties returns null.
   */
  public static TagPropertyEnum<Double> valueOf(String s) {
    for (TagPropertyEnum<Double> p : REQUIRED_TAG_PROPERTIES) {
      if (p.getName().equals(s)) {
        return p;
      }
    }
    return null;
  }

  public static boolean isTagPropertyRequired(String name) {
    return REQUIRED_TAG_PROPERTY_NAMES.contains(name);
  }
}
