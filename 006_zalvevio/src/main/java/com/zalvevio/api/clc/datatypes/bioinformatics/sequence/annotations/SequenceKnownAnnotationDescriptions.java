package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations;

import java.util.HashMap;
import java.util.Map;

/**
 * A class that answers questions about descriptions of Sequence annotation names
 */
public class SequenceKnownAnnotationDescriptions {

    /**
     * Keyed by annotation name, not key. It can be changed at any time through register and
     * deregister.
     */
    private static final Map<String, String> ANNOTATION_NAME_TO_DESCRIPTION = new HashMap<>();

    static {
        // These five names have descriptions as soon as the class loads.
        register(SequenceKnownAnnotationNames.PHENOTYPE_ARO, "ARO number of the phenotype");
        register(SequenceKnownAnnotationNames.GENE_ARO_LINK, "ARO number of the gene");
        register(SequenceKnownAnnotationNames.CONFERS_RESISTANCE_TO_ARO, "ARO number of the confers-resistance-to property");
        register(SequenceKnownAnnotationNames.DRUG_CLASS_ARO, "ARO number of the drug class");
        register(SequenceKnownAnnotationNames.DRUG_ARO, "ARO number of the drug");
    }

    /**
     * Register a description for an annotation name
     * @param annotationName Annotation name
     * @param description desc
     */
    public static void register(String annotationName, String description) {
        // A second registration for a name replaces its earlier description.
        ANNOTATION_NAME_TO_DESCRIPTION.put(annotationName, description);
    }

    /**
     * Deregister values
     * @param annotationName Annotation name
     */
    public static void deregister(String annotationName) {
        // Removing a name that has no description does nothing.
        ANNOTATION_NAME_TO_DESCRIPTION.remove(annotationName);
    }

    /**
     * Check if a description exists for an annotation name
     * @param annotationName Annotation name
     * @return {@code true} if a description exists for the annotation name
     */
    public static boolean hasDescription(String annotationName) {
        return ANNOTATION_NAME_TO_DESCRIPTION.containsKey(annotationName);
    }

    /**
     * Get a description for an annotation name
     * @param annotationName Annotation name
     * @return description
     */
    public static String getDescription(String annotationName) {
        // Returns null when no description exists, and also when null was registered, in which
        // case hasDescription still returns true.
        return ANNOTATION_NAME_TO_DESCRIPTION.get(annotationName);
    }
}
