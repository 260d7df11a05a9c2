/*
 * Does for statistical-comparison track items what the plain comparison tools do for tag
 * properties, and also reads numeric results and database identifiers from a feature's
 * annotations. Numbers are read from either numeric or text annotations, and anything unreadable
 * comes back as NaN.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.experiment;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class StatisticalComparisonTrackItemTools {

    /**
     * The value has a lowercase c, so it does not equal the capitalised FEATURE_TYPE in
     * StatisticalComparisonTools.
     */
    public static final String FEATURE_TYPE = "Statistical comparison";

    public static final List<TagPropertyEnum<Double>> REQUIRED_TAG_PROPERTIES = Collections.unmodifiableList(CreateList.of(
            IntensityTagPropertyEnum.MAX_GROUP_MEANS,
            EffectSizeTagPropertyEnum.LOG2_FOLD_CHANGE,
            EffectSizeTagPropertyEnum.FOLD_CHANGE,
            PValueTagPropertyEnum.P_VALUE,
            PValueTagPropertyEnum.FDR_CORRECTED,
            PValueTagPropertyEnum.BONFERRONI_CORRECTED));
    private static final Set<String> REQUIRED_TAG_PROPERTY_NAMES = REQUIRED_TAG_PROPERTIES.stream().map(Named::getName).collect(Collectors.toSet());

    /**
     * Returns the first required property whose display name equals s, or null if none does. The
     * catch block rethrows the NumberFormatException unchanged.
     */
    public static TagPropertyEnum<Double> valueOf(String s) {
        for (TagPropertyEnum<Double> p : REQUIRED_TAG_PROPERTIES) {
            try {
                if (p.getName().equals(s)) {
                    return p;
                }
            } catch (NumberFormatException nfe) {
                throw nfe;
            }
        }
        return null;
    }

    /**
     * Checks membership against the names built once from REQUIRED_TAG_PROPERTIES.
     */
    public static boolean isTagPropertyRequired(String name) {
        return REQUIRED_TAG_PROPERTY_NAMES.contains(name);
    }

    /**
     * Reads the first annotation stored under the property's display name. A Number is widened to
     * double, and a String is parsed with Double.parseDouble. Example: "0.05" gives 0.05, while
     * "n/a", null or any other type gives Double.NaN, so callers must test with Double.isNaN
     * instead of comparing with ==.
     */
    public static double extractStatisticalResultProperty(Feature feature, TagPropertyEnum<Double> statisticalResultProperty) {
        Object value = feature.getFirstAnnotation(statisticalResultProperty.getName());
        double doubleValue;
        try {
            if (value instanceof Number) {
                doubleValue = ((Number) value).doubleValue();
                return doubleValue;
            }
        } catch (NumberFormatException nfe) {
            throw nfe;
        }
        // A null value is not an instance of String, so an absent annotation reaches the final NaN
        // return.
        if (value instanceof String) {
            try {
                doubleValue = Double.parseDouble((String) value);
                return doubleValue;
            } catch (NumberFormatException exception) {
                return Double.NaN;
            }
        }
        return Double.NaN;
    }

    /**
     * Passes the feature's annotation iterator to the shared extraction logic, which keeps one
     * identifier for each database kind.
     */
    public static Map<DatabaseIdentifierTagProperty, String> extractDatabaseIdentifiers(Feature feature) {
        return DatabaseIdentifierTagPropertyTools.getDatabaseIdentifiers(feature.getAnnotationIterator());
    }
}
