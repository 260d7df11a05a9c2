package com.zalvevio.api.clc.datatypes.bioinformatics.experiment;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.EffectSizeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.IntensityTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.PValueTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Various tools for {@link StatisticalComparison} {@link Feature} annotations.
 */
public final class StatisticalComparisonTools {

    /**
     * The FeatureType field used for {@link Feature} containing statistical comparison result annotations.
     */
    public static final String FEATURE_TYPE = "Statistical Comparison";

    /**
     * The annotation key under which a {@link StatisticalComparison} item is stored.
     */
    public static final String STATISTICAL_COMPARISON_ITEM_KEY = "Statistical Comparison Item";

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
        // Linear scan over the six required properties. Names must match exactly, including case,
        // and a null name never matches.
        for (TagPropertyEnum<Double> property : REQUIRED_TAG_PROPERTIES) {
            if (property.getName().equals(name)) {
                return property;
            }
        }

        // Null, not an exception, signals a name outside the required list, so callers must check
        // the result.
        return null;
    }

    /**
     * Check if a tag property enum is required for the statistical comparison result.
     *
     * @param tagPropertyEnumName the name of the tag property enum
     * @return true if the tag property is required
     */
    public static boolean isTagPropertyRequired(String tagPropertyEnumName) {
        // Uses the same exact-name rule as valueOf, so this is true exactly when valueOf would
        // return a property.
        return REQUIRED_TAG_PROPERTY_NAMES.contains(tagPropertyEnumName);
    }

}
