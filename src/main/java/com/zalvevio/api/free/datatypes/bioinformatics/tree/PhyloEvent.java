package com.zalvevio.api.free.datatypes.bioinformatics.tree;

/**
 * An event of a phylogenetic tree, fired to its PhyloListeners.
 */
public interface PhyloEvent {
}
