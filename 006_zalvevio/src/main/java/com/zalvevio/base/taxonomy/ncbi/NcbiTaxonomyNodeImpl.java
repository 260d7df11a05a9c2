/*
 * Mutable node of the NCBI taxonomy tree with a fixed taxon id, while parent id, scientific name
 * and rank are filled in after construction. Until set, a node has parent -1, an empty name and
 * the no-rank name.
 */
package com.zalvevio.base.taxonomy.ncbi;

import com.zalvevio.api.clc.base.taxonomy.ncbi.NcbiTaxonomyNode;
import com.zalvevio.api.clc.base.taxonomy.ncbi.NcbiTaxonomyRank;

class NcbiTaxonomyNodeImpl implements NcbiTaxonomyNode {

  private final int taxonId;
  private int parentTaxonId = -1;
  private String scientificName = "";
  private String rank = NcbiTaxonomyRank.NO_RANK.getName();

  public NcbiTaxonomyNodeImpl(int taxonId) {
    this.taxonId = taxonId;
  }

  @Override
  public int getTaxonomyId() {
    return taxonId;
  }

  @Override
  public String getScientificName() {
    return scientificName;
  }

  public void setScientificName(String scientificName) {
    this.scientificName = scientificName;
  }

  @Override
  public int getParentTaxonomyId() {
    return parentTaxonId;
  }

  public void setParentTaxonomyId(int parentTaxonId) {
    this.parentTaxonId = parentTaxonId;
  }

  @Override
  public String getRank() {
    return rank;
  }

  public void setRank(String rank) {
    this.rank = rank;
  }

  @Override
  public boolean isRoot() {
    // A node counts as root if it was never linked (-1) or is its own parent; for example, taxon 1
    // with parent 1 is root.
    return parentTaxonId == -1 || parentTaxonId == taxonId;
  }

  @Override
  public String toString() {
    return String.format("[NcbiTaxonomyNode: scientificName=%s, taxId=%d, parent=%d, rank=%s]", scientificName, taxonId, parentTaxonId, rank);
  }

}
