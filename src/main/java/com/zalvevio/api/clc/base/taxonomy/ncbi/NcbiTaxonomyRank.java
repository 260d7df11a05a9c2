package com.zalvevio.api.clc.base.taxonomy.ncbi;

/**
 * The ranks of the NCBI taxonomy that lineages are read by, with their names as the taxonomy
 * database writes them.
 */
public enum NcbiTaxonomyRank {
    NO_RANK("no rank"),
    SUPERKINGDOM("superkingdom"),
    KINGDOM("kingdom"),
    PHYLUM("phylum"),
    CLASS("class"),
    ORDER("order"),
    FAMILY("family"),
    GENUS("genus"),
    SPECIES("species");

    private final String name;

    private NcbiTaxonomyRank(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the rank with the given name, or null for a name that is none of these ranks
     */
    public static NcbiTaxonomyRank fromName(String name) {
        for (NcbiTaxonomyRank rank : values()) {
            if (rank.name.equals(name)) {
                return rank;
            }
        }
        return null;
    }
}
