/*
 * Names the annotation key that assigns a data set to a group, plus the three group values.
 */
package com.zalvevio.api.genomics.referencedata.biomedical;

public class BiomedicalReferenceDataSetGroups {

    public static final String GROUP_IDENTIFIER_ANNOTATION = "biomedicalGroup";
    public static final String ACTIVE = "active";
    public static final String TUTORIAL = "tutorial";
    public static final String PREVIOUS = "previous";

}
