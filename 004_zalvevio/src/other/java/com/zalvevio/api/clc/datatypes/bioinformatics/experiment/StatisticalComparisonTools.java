/*
 * Fixes the feature type name, the item key and the six Double-valued tag properties a statistical
 * comparison must carry. It offers lookup by property name, either returning the property or only
 * testing membership.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.experiment;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.EffectSizeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.IntensityTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.PValueTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class StatisticalComparisonTools {

    public static final String FEATURE_TYPE = "Statistical Comparison";
    public static final String STATISTICAL_COMPARISON_ITEM_KEY = "Statistical Comparison Item";

    /**
     * The list order fixes the order valueOf searches in. The list is unmodifiable.
     */
    public static final List<TagPropertyEnum<Double>> REQUIRED_TAG_PROPERTIES = Collections.unmodifiableList(CreateList.of(
            IntensityTagPropertyEnum.MAX_GROUP_MEANS,
            EffectSizeTagPropertyEnum.LOG2_FOLD_CHANGE,
            EffectSizeTagPropertyEnum.FOLD_CHANGE,
            PValueTagPropertyEnum.P_VALUE,
            PValueTagPropertyEnum.FDR_CORRECTED,
            PValueTagPropertyEnum.BONFERRONI_CORRECTED
    ));

    /**
     * The name set is computed once at class load from the list above, so the two always hold the
     * same names.
     */
    private static final Set<String> REQUIRED_TAG_PROPERTY_NAMES = REQUIRED_TAG_PROPERTIES.stream().map(x -> x.getName()).collect(Collectors.toSet());


    /**
     * A linear search by exact name. It returns the first match, or null for unknown names,
     * including null.
     */
    public static TagPropertyEnum<Double> valueOf(String name) {
        for (TagPropertyEnum<Double> value : REQUIRED_TAG_PROPERTIES) {
            if (value.getName().equals(name))
                return value;
        }
        return null;
    }

    /**
     * A set lookup that gives the same yes/no answer as valueOf returning non-null, without a
     * scan.
     */
    public static boolean isTagPropertyRequired(String name) {
        return REQUIRED_TAG_PROPERTY_NAMES.contains(name);
    }
}
