package com.zalvevio.genomics.base.algo.rnaseq.biotype;

/**
 * Enumerate all the keys used to represent a feature's biotype
 */
public enum BiotypeKey {
    /**
     * Declaration order is priority order, most specific first; Biotypes stores values in an
     * EnumMap, so its key order follows this order.
     */
    SPECIFIC_BIOTYPE("gene_biotype", "transcript_biotype"),  // Specific biotype is most useful
    BIOTYPE("biotype"), // Less useful, but still more useful than GBKEY and TYPE
    GBKEY("gbkey"),  // Use gbkey / type at last resort
    TYPE("type"),
    ;

    private final String geneKey;
    private final String transcriptKey;

    BiotypeKey(final String geneKey, final String transcriptKey) {
        this.geneKey = geneKey;
        this.transcriptKey = transcriptKey;
    }

    /**
     * Single-tag constants use the same tag at gene and transcript level.
     */
    BiotypeKey(final String key){this(key, key);}

    /** @return the tag to look for if input is on gene level. */
    public String getGeneKey() {
        return geneKey;
    }
    /** @return the tag to look for if input is on transcript level. */
    public String getTranscriptKey() {
        return transcriptKey;
    }

    /**
     * The match ignores case, so "Gene_Biotype" matches SPECIFIC_BIOTYPE for GENE but not for
     * TRANSCRIPT. A null key gives false; a null featureType makes the switch throw
     * NullPointerException.
     */
    public boolean matchesKey(final String key, final FeatureTypeForBiotype featureType) {
        final String keyToMatchOn = getKeyToMatchOn(featureType);
        return keyToMatchOn.equalsIgnoreCase(key);
    }

    private String getKeyToMatchOn(final FeatureTypeForBiotype featureType) {
        switch (featureType){
            case GENE:
                return geneKey;
            case TRANSCRIPT:
                return transcriptKey;
            default:
                throw new IllegalArgumentException("Unexpected feature type " + featureType);
        }
    }
}
