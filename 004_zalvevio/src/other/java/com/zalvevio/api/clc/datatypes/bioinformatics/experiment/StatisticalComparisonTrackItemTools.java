package com.zalvevio.api.clc.datatypes.bioinformatics.experiment;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.EffectSizeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.IntensityTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.PValueTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Get information from the features in a statistical comparison track.
 *
 * The class is thread-safe.
 */
public final class StatisticalComparisonTrackItemTools {

  /**
   * @hidden
   * The feature type for features in a StatisticalComparisonTrack.
   */
  public static final String FEATURE_TYPE = "Statistical comparison";

  /**
   * The TagPropertyEnums required for this track type. Other properties may exist as well.
   */
  public static final List<TagPropertyEnum<Double>> REQUIRED_TAG_PROPERTIES =
          Collections.unmodifiableList(CreateList.of(
                  IntensityTagPropertyEnum.MAX_GROUP_MEANS,
                  EffectSizeTagPropertyEnum.LOG2_FOLD_CHANGE,
                  EffectSizeTagPropertyEnum.FOLD_CHANGE,
                  PValueTagPropertyEnum.P_VALUE,
                  PValueTagPropertyEnum.FDR_CORRECTED,
                  PValueTagPropertyEnum.BONFERRONI_CORRECTED));

  /**
   * Built once from REQUIRED_TAG_PROPERTIES so that isTagPropertyRequired is a set lookup, not a
   * scan. Both must change together, and they do because this set is derived.
   */
  private static final Set<String>  REQUIRED_TAG_PROPERTY_NAMES = REQUIRED_TAG_PROPERTIES
          .stream()
          .map(Named::getName)
          .collect(Collectors.toSet());

  /**
   * Safely get a TagPropertyEnum from a string.
   *
   * @param string The name of a TagPropertyEnum instance.
   * @return The TagPropertyEnum corresponding to the input string, or null, if no match is found.
   */
  public static TagPropertyEnum<Double>  valueOf(java.lang.String string) {
    // Only the required properties are searched. The name of any other TagPropertyEnum, or a null
    // string, gives null here rather than an exception. Names must match exactly, including case.
    for (TagPropertyEnum<Double> property : REQUIRED_TAG_PROPERTIES) {
      if (property.getName().equals(string)) {
        return property;
      }
    }
    return null;
  }

  /**
   * Is the given TagPropertyEnum required for annotations for this kind of track?
   *
   * @param tagPropertyEnumName The name of any TagPropertyEnum
   * @return True, if this TagPropertyEnum is required for this track type,
   *         false, if this TagPropertyEnum is irrelevant for this track type.
   */
  public static boolean isTagPropertyRequired(java.lang.String tagPropertyEnumName) {
    return REQUIRED_TAG_PROPERTY_NAMES.contains(tagPropertyEnumName);
  }

  /**
   * Read a numeric statistical value from the feature's first annotation for the given property.
   *
   * @return the value, or NaN if it is missing or cannot be parsed.
   */
  public static double extractStatisticalResultProperty(Feature feature, TagPropertyEnum<Double> tagPropertyEnum) {
    // Only the first annotation counts. Later annotations with the same name are ignored.
    Object annotation = feature.getFirstAnnotation(tagPropertyEnum.getName());
    // Any boxed number is widened, so Integer 3 becomes 3.0.
    if (annotation instanceof Number) {
      return ((Number) annotation).doubleValue();
    }
    else if (annotation instanceof java.lang.String) {
      // Text such as "0.05" is parsed to 0.05. Text that is not a number gives NaN instead of
      // throwing.
      try {
        return Double.parseDouble((java.lang.String) annotation);
      } catch (NumberFormatException e) {
        return Double.NaN;
      }
    }
    // A missing annotation (null) or any other type also gives NaN, so callers must test with
    // Double.isNaN rather than ==.
    return Double.NaN;
  }

  /**
   * Extract the database identifiers.
   *
   * @param feature a feature in a StatisticalResultTrack.
   * @return A map from database identifier properties to the corresponding identifiers.
   */
  public static Map<DatabaseIdentifierTagPropertyEnum, java.lang.String> extractDatabaseIdentifiers(Feature feature) {
    return DatabaseIdentifierTagPropertyTools.getDatabaseIdentifiers(feature.getAnnotationIterator());

  }
}
