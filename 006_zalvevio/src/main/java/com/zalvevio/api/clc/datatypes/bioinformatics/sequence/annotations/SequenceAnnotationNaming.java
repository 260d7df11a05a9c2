/*
 * Derives every display word for annotations from one lowercase singular, so changing that single
 * constant changes all four.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations;

import org.apache.commons.lang3.StringUtils;

/**
 * The names of annotations, for display
 */
public class SequenceAnnotationNaming {

    public static final String USER_FACING_NAME_FOR_ANNOTATION_LC = "attribute";
    /**
     * StringUtils.capitalize upper-cases only the first character, giving "Attribute";
     * SequenceEditingTools puts this form at the start of its annotation history titles.
     */
    public static final String USER_FACING_NAME_FOR_ANNOTATION_CAP = StringUtils.capitalize(USER_FACING_NAME_FOR_ANNOTATION_LC);

    /**
     * The plural is formed by appending "s", giving "attributes" and, capitalized, "Attributes".
     */
    public static final String USER_FACING_NAME_FOR_ANNOTATIONS_LC = USER_FACING_NAME_FOR_ANNOTATION_LC + "s";
    public static final String USER_FACING_NAME_FOR_ANNOTATIONS_CAP = StringUtils.capitalize(USER_FACING_NAME_FOR_ANNOTATIONS_LC);

}
