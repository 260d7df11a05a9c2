package com.zalvevio.api.free.datatypes.bioinformatics.tree;

/**
 * Dragging in the tree has finished.
 */
public final class PhyloDragFinishedEvent implements PhyloEvent {
}
