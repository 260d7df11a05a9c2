package com.zalvevio.api.free.datatypes.bioinformatics.tree;

/**
 * The selection of the tree has changed.
 */
public final class PhyloSelectionEvent implements PhyloEvent {
}
