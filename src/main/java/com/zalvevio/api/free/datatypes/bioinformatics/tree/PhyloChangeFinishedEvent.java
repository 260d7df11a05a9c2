package com.zalvevio.api.free.datatypes.bioinformatics.tree;

/**
 * A compound event that changed the tree has been fired in full.
 */
public final class PhyloChangeFinishedEvent implements PhyloEvent {
}
