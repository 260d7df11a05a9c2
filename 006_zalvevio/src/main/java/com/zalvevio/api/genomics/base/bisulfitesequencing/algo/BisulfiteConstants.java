package com.zalvevio.api.genomics.base.bisulfitesequencing.algo;

/**
 * This class contains static constants are needed in the project.
 */
public class BisulfiteConstants {

    /**
     * Annotation text for bisulfite mappings; the exact uppercase spelling is the value.
     */
    public static final String MAPPING_ANNOTATION = "BISULFITE";
}
