package com.zalvevio.api.clc.datatypes.bioinformatics.experiment;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.EffectSizeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.IntensityTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.PValueTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Various tools for {@link StatisticalComparison} {@link ClcKeyValue} annotations reflected to track features.
 */
public final class StatisticalComparisonTrackItemTools {

    /**
     * The FeatureType field used for {@link Feature} containing statistical comparison result annotations.
     */
    public static final String FEATURE_TYPE = "Statistical comparison";

    /**
     * The list of {@link TagPropertyEnum} required to be contained in a statistical comparison result.
     */
    @SuppressWarnings("unchecked")
    public static final List<TagPropertyEnum<Double>> REQUIRED_TAG_PROPERTIES = Collections
            .unmodifiableList(CreateList.of(
            IntensityTagPropertyEnum.MAX_GROUP_MEANS,
            EffectSizeTagPropertyEnum.LOG2_FOLD_CHANGE,
            EffectSizeTagPropertyEnum.FOLD_CHANGE,
            PValueTagPropertyEnum.P_VALUE,
            PValueTagPropertyEnum.FDR_CORRECTED,
            PValueTagPropertyEnum.BONFERRONI_CORRECTED));

    /**
     * Set of the names of the tag properties required to be contained in a statistical comparison result.
     */
    private static final Set<String> REQUIRED_TAG_PROPERTY_NAMES = REQUIRED_TAG_PROPERTIES
            .stream()
            .map(Named::getName)
            .collect(Collectors.toSet());

    /**
     * Get the {@link TagPropertyEnum} for a given name.
     *
     * @param name the name
     * @return the tag property enum or null if not found
     */
    public static TagPropertyEnum<Double> valueOf(String name) {
        // Linear scan over this class's own copy of the required list. Its FEATURE_TYPE differs in
        // capitalisation from StatisticalComparisonTools.FEATURE_TYPE, so the two constants are
        // not interchangeable.
        for (TagPropertyEnum<Double> property : REQUIRED_TAG_PROPERTIES) {
            if (property.getName().equals(name)) {
                return property;
            }
        }

        // Null, not an exception, signals a name outside the required list.
        return null;
    }

    /**
     * Check if a tag property enum is required for the statistical comparison result.
     *
     * @param tagPropertyEnumName the name of the tag property enum
     * @return true if the tag property is required
     */
    public static boolean isTagPropertyRequired(String tagPropertyEnumName) {
        return REQUIRED_TAG_PROPERTY_NAMES.contains(tagPropertyEnumName);
    }

    /**
     * Extract a result property from a {@link Feature}.
     *
     * @param feature  the feature
     * @param property the result property to extract
     * @return the value or NaN if the feature does not contain the requested property
     */
    public static double extractStatisticalResultProperty(Feature feature, TagPropertyEnum<Double> property) {
        // Only the first annotation under the property name is read, and later values with the
        // same key are ignored.
        Object o = feature.getFirstAnnotation(property.getName());

        // Any boxed number is widened to double, so an Integer 3 gives 3.0.
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        } else if (o instanceof String) {
            try {
                // Text values are parsed, so "1.5E-3" gives 0.0015. parseDouble also accepts "NaN"
                // and "Infinity".
                return Double.parseDouble((String) o);
            } catch (NumberFormatException e) {
                // Unparseable text maps to NaN, the same result as a missing value, so callers
                // cannot tell malformed from absent.
                return Double.NaN;
            }
        }

        // Reached for a null annotation, because null is never an instance of anything, and for
        // values of any other type.
        return Double.NaN;
    }

    /**
     * Extract the database identifiers from a Feature
     *
     * @param feature the feature
     * @return the database identifiers contained in the feature
     */
    public static Map<DatabaseIdentifierTagPropertyEnum, String> extractDatabaseIdentifiers(Feature feature) {
        // The iterator is passed on unconsumed. Which annotations count as database identifiers is
        // decided by DatabaseIdentifierTagPropertyTools.
        Iterator<ClcKeyValue> keyValueIterator = feature.getAnnotationIterator();
        return DatabaseIdentifierTagPropertyTools.getDatabaseIdentifiers(keyValueIterator);
    }

}
