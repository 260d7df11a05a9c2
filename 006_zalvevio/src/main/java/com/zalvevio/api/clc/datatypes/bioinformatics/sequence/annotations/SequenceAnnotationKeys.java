/*
 * Translates between stored annotation keys and readable annotation names through one shared
 * bidirectional map, filled with fixed pairs when the class loads and extendable through
 * registerKeyAndName. Keys missing from the map are still accepted when they start with a fixed
 * prefix, and the name is then the key with that prefix stripped. In the other direction,
 * getAnnotationKeyFromName prepends the prefix to any unregistered name. In both directions a map
 * lookup is tried before the prefix rule, so a registered name always maps to its registered key.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * A class that answers questions about Sequence annotation keys.
 *
 * @see SequenceKnownAnnotationNames
 */

public class SequenceAnnotationKeys {

    /**
     * Kept one-to-one in both directions: putting a name that is already present drops its
     * previous key, and putting an existing key replaces its name. It must be declared above the
     * static block at the end of the class, because that block writes to it during class
     * initialization.
     */
    private static final BidiMap<String, String> KEY_TO_NAME = new DualHashBidiMap<>();

    /**
     * Returns {@code true} if annotation key already registered or carries the metadata key prefix
     * @param ak annotation key
     * @return {@code true} if annotation key recognized, else {@code false}
     */
    public static boolean isRecognizedAnnotationKey(String ak) {
        // Registered keys pass even without the prefix, and none of the keys registered below
        // carry it. A null key is not found in the map and then throws a NullPointerException on
        // the startsWith call.
        if (KEY_TO_NAME.containsKey(ak)) {
            return true;
        } else return (ak.startsWith(METADATA_KEY_PREFIX));
    }

    private static final String METADATA_KEY_PREFIX = "com.zalvevio.plugins.mgm.seqmeta.SequenceMetadataAnnotationKey.";

    /**
     * Get the annotation key corresponding to an annotation name
     * @param  annotationName annotation name
     * @return annotation key
     */
    public static String getAnnotationKeyFromName(String annotationName) throws IllegalArgumentException {
        // A registered name yields its key; for example, the name registered as BIO_SAMPLE gives
        // "mtem_ref_metadata_bio_sample".
        String key = KEY_TO_NAME.getKey(annotationName);
        if (key != null) {
            return key;
        } else if (annotationName.startsWith(METADATA_KEY_PREFIX)) {
            // An unregistered name that already starts with the prefix is rejected rather than
            // prefixed a second time.
            throw new IllegalArgumentException("Annotation name already seems to be a key: " + annotationName);
        } else {
            // Any other unregistered name becomes a prefixed key. For example, "Foo" gives the
            // prefix followed by "Foo", which getAnnotationNameFromKey turns back into "Foo" as
            // long as that key has not itself been registered.
            return METADATA_KEY_PREFIX + annotationName;
        }
    }

    /**
     * Get the annotation name corresponding to an annotation key
     * @param annotationKey annotation key
     * @return annotation name
     */
    public static String getAnnotationNameFromKey(String annotationKey) throws IllegalArgumentException {
        // Registered keys are matched first, so a registered key that starts with the prefix
        // returns its registered name, not the stripped text.
        String name = KEY_TO_NAME.get(annotationKey);
        if (name != null) {
            return name;
        } else if (annotationKey.startsWith(METADATA_KEY_PREFIX)) {
            // Removing the prefix undoes exactly what getAnnotationKeyFromName prepends.
            return annotationKey.substring(METADATA_KEY_PREFIX.length());
        } else {
            // A key that is neither registered nor prefixed has no name, so callers must be ready
            // for this IllegalArgumentException.
            throw new IllegalArgumentException("Not a recognized annotation key: " + annotationKey + " (should start with " + METADATA_KEY_PREFIX + ")");
        }
    }

   /**
     * Register an annotation key corresponding to an annotation name
     * @param  annotationKey annotation key
     * @param  annotationName annotation name
     */
    public static void registerKeyAndName(String annotationKey, String annotationName) {
        // Registering again replaces rather than adds: a known key gets the new name, and a known
        // name loses its older key, so the last registration of either side wins.
        KEY_TO_NAME.put(annotationKey, annotationName);
    }

    static {
        // Runs once when the class is first loaded, so these pairs exist before any lookup. If two
        // of these name constants were equal, the later line would displace the earlier key.
        registerKeyAndName("mtem_ref_metadata_bio_sample", SequenceKnownAnnotationNames.BIO_SAMPLE);
        registerKeyAndName("mtem_ref_metadata_bio_project", SequenceKnownAnnotationNames.BIO_PROJECT);
        registerKeyAndName("mtem_ref_metadata_run", SequenceKnownAnnotationNames.RUN);
        registerKeyAndName("mtem_ref_metadata_outbreak", SequenceKnownAnnotationNames.OUTBREAK);
        registerKeyAndName("mtem_ref_metadata_host", SequenceKnownAnnotationNames.HOST);
        registerKeyAndName("mtem_ref_metadata_host_disease", SequenceKnownAnnotationNames.HOST_DISEASE);
        registerKeyAndName("mtem_ref_metadata_strain", SequenceKnownAnnotationNames.STRAIN);
        registerKeyAndName("mtem_ref_metadata_serovar", SequenceKnownAnnotationNames.SEROVAR);
        registerKeyAndName("mtem_ref_metadata_isolation_source", SequenceKnownAnnotationNames.ISOLATION_SOURCE);
        registerKeyAndName("mtem_ref_metadata_location_name", SequenceKnownAnnotationNames.LOCATION_NAME);
        registerKeyAndName("mtem_ref_metadata_collection_date", SequenceKnownAnnotationNames.COLLECTION_DATE);
        registerKeyAndName("mtem_ref_metadata_assembly_id", SequenceKnownAnnotationNames.ASSEMBLY_ID);
        registerKeyAndName("mtem_ref_metadata_assembly_level", SequenceKnownAnnotationNames.ASSEMBLY_LEVEL);
        registerKeyAndName("mtem_ref_metadata_version_status", SequenceKnownAnnotationNames.VERSION_STATUS);
        registerKeyAndName("mtem_ref_metadata_ftp_path", SequenceKnownAnnotationNames.FTP_PATH);
        registerKeyAndName("mtem_ref_metadata_organism_name", SequenceKnownAnnotationNames.ORGANISM_NAME);
        registerKeyAndName("mtem_ref_metadata_taxid", SequenceKnownAnnotationNames.TAXID);
        registerKeyAndName("mtem_ref_metadata_species_taxid", SequenceKnownAnnotationNames.SPECIES_TAXID);
        registerKeyAndName("MTEM_RESFINDER_ACCESSION", SequenceKnownAnnotationNames.ACCESSION_NUMBER);
        registerKeyAndName("mtem_ref_metadata_mapping_score", SequenceKnownAnnotationNames.MAPPING_SCORE);
        registerKeyAndName("mtem_ref_metadata_is_plasmid", SequenceKnownAnnotationNames.IS_PLASMID);
        registerKeyAndName("mtem_ref_metadata_sample_nr.", SequenceKnownAnnotationNames.SAMPLE_NUMBER);
        registerKeyAndName("MTEM_RESFINDER_RESISTANCE", SequenceKnownAnnotationNames.PHENOTYPE);
        registerKeyAndName("mtem_ref_metadata_classification", SequenceKnownAnnotationNames.FUNCTIONAL_CLASSIFICATION);
        registerKeyAndName("mtem_ref_metadata_confers_resistance_to", SequenceKnownAnnotationNames.CONFERS_RESISTANCE_TO);
        registerKeyAndName("mtem_ref_metadata_db_origin", SequenceKnownAnnotationNames.DATABASE_ORIGIN);
        registerKeyAndName("mtem_ref_metadata_annotation_depth", SequenceKnownAnnotationNames.ANNOTATION_DEPTH);
        registerKeyAndName("mtem_ref_metadata_gene_description", SequenceKnownAnnotationNames.GENE_DESCRIPTION);
        registerKeyAndName("mtem_ref_metadata_phenotype_description", SequenceKnownAnnotationNames.PHENOTYPE_DESCRIPTION);
        registerKeyAndName("mtem_ref_metadata_phenotype_confers-resistance-to", SequenceKnownAnnotationNames.PHENOTYPE_CONFERS_RESISTANCE_TO);
        registerKeyAndName("mtem_ref_metadata_virulence_factor", SequenceKnownAnnotationNames.VIRULENCE_FACTOR_NAME);
        registerKeyAndName("mtem_ref_metadata_virulence_gene", SequenceKnownAnnotationNames.VIRULENCE_GENE_NAME);
        registerKeyAndName("mtem_ref_metadata_gene", SequenceKnownAnnotationNames.GENE);
        registerKeyAndName("mtem_ref_metadata_marker_name", SequenceKnownAnnotationNames.MARKER_NAME);
        registerKeyAndName("mtem_ref_metadata_target", SequenceKnownAnnotationNames.TARGET);
        registerKeyAndName("mtem_ref_metadata_gene_source", SequenceKnownAnnotationNames.GENE_SOURCE);
        registerKeyAndName("mtem_ref_metadata_substitution", SequenceKnownAnnotationNames.SUBSTITUTION);
        registerKeyAndName("mtem_ref_metadata_amino_acid_change", SequenceKnownAnnotationNames.AMINO_ACID_CHANGE);
        registerKeyAndName("mtem_ref_metadata_reference", SequenceKnownAnnotationNames.REFERENCE);
        registerKeyAndName("mtem_ref_metadata_variant_position", SequenceKnownAnnotationNames.VARIANT_POSITION);
        registerKeyAndName("mtem_ref_metadata_variant", SequenceKnownAnnotationNames.VARIANT);
        registerKeyAndName("MTEM_RESFINDER_SOURCE", SequenceKnownAnnotationNames.COMPOUND_CLASS);
        registerKeyAndName("mtem_ref_metadata_compounds", SequenceKnownAnnotationNames.COMPOUNDS);
        registerKeyAndName("mtem_column_category_use_genome_as_result", SequenceKnownAnnotationNames.MAPPED_TO);
        registerKeyAndName("mtem_column_category_find_resistance_with_resfinder", SequenceKnownAnnotationNames.RESISTANCES_FOUND);
        registerKeyAndName("mtem_ref_metadata_virulence_category", SequenceKnownAnnotationNames.VIRULENCE_CATEGORY_NAME);
    }
}
