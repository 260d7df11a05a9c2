package com.zalvevio.api.clc.base.taxonomy.ncbi;

import com.zalvevio.api.clc.base.taxonomy.Taxonomy;

import java.util.List;

/**
 * Database of NcbiTaxonomyNodes with parent-child relationships.
 *
 */
public interface NcbiTaxonomyDatabase {

    /** Indicates whether the database has data for the specific taxonomy ID. */
    public abstract boolean has(int taxId);

    /** Retrieves the nodes so that more information can be retrieved if needed.*/
    public abstract NcbiTaxonomyNode get(int taxId);

    /** Retrieves one or more nodes - useful when multiple taxids may match one scientific name. */
    public abstract List<NcbiTaxonomyNode> getByScientificName(String sname);

    /** Retrieves one or more nodes - useful when multiple taxids may match one name. */
    public abstract List<NcbiTaxonomyNode> getByName(String sname);

    public abstract List<NcbiTaxonomyNode> getLineage(int taxId);

    /**
     * NcbiTaxonomySource answers getTaxonomy by delegating straight to this method.
     */
    public abstract Taxonomy getTaxonomyInfo(int taxId);

    /**
     * Counterpart of TaxonomyParseTool's seven step format for a single taxonomy ID.
     */
    public abstract String getTaxonomyIn7StepFormat(int taxId);

    public abstract String getTaxonomyInQiimeFormat(int taxId);
}
