package com.zalvevio.api.clc.base.taxonomy.ncbi;

/**
 * Node in the NCBI taxonomy database giving access to the taxonomy ID and its properties.
 *
 */
public interface NcbiTaxonomyNode {

    /**
     * A negative value, so it can never equal a real NCBI taxonomy ID, which is always positive.
     */
    public static final int UNKNOWN_TAX_ID = -1;

    /** Retrieve the taxonomy identifier of the node. */
    public int getTaxonomyId();

    /** Retrieve the scientific name form of the taxonomy identifier name. */
    public String getScientificName();

    /** Retrieve the ID of the parent of this taxonomic node. */
    public int getParentTaxonomyId();

    /** Retrieve the taxonomic rank of the node, such as "species" or "phylum". */
    public String getRank();

    /** Indicates whether this node is the root of the taxonomy.
     *  @return True if this is the root node.
     */
    public boolean isRoot();
}
