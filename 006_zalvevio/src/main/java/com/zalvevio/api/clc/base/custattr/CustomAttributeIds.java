package com.zalvevio.api.clc.base.custattr;

import com.zalvevio.api.base.persistence.model.PersistenceModel;

public class CustomAttributeIds {
    private static final String SEP = ";";

    /**
     * Identifier for CustomAttribute
     * @param pm the data store
     * @param desc description of the data template
     * @return a long unique identifier for DataTemplate
     */
    public static String generateCustomAttributeId(final PersistenceModel pm,
                                                 final String desc,
                                                 final String type) {
        // For example, store id "s1", description "Depth" and type "Integer" give
        // "s1;Depth;Integer".
        return pm.getId() + SEP + desc + SEP + type;
    }

    /**
     * Identifier for CustomBoundedIntegerAttribute
     * @param pm the data store
     * @param desc description of the data template
     * @param lowerBound lowerBound of the numbers
     * @param upperBound upperBound of the numbers
     * @return a long unique identifier for DataTemplate
     */
    public static String generateCustomAttributeIdForIntegerBounded(final PersistenceModel pm,
                                                                   final String desc,
                                                                   final String type,
                                                                   final int lowerBound,
                                                                   final int upperBound) {
        // The bounds follow the type directly, with ";" only between the two bounds. Lower 0 and
        // upper 10 give "s1;Depth;Integer0;10".
        return generateCustomAttributeId(pm, desc, type) + lowerBound + SEP + upperBound;
    }

    /**
     * Identifier for CustomBoundedFloatAttribute
     * @param pm the data store
     * @param desc description of the data template
     * @param lowerBound lowerBound of the numbers
     * @param upperBound upperBound of the numbers
     * @return a long unique identifier for DataTemplate
     */
    public static String generateCustomAttributeIdForFloatBounded(final PersistenceModel pm,
                                                                   final String desc,
                                                                   final String type,
                                                                   final float lowerBound,
                                                                   final float upperBound) {
        // Float bounds are formatted by Float.toString, so 0 and 1.5 give
        // "s1;Depth;Decimal0.0;1.5".
        return generateCustomAttributeId(pm, desc, type) + lowerBound + SEP + upperBound;
    }

}
