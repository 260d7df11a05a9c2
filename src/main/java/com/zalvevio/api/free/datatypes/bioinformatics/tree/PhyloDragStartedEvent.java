package com.zalvevio.api.free.datatypes.bioinformatics.tree;

/**
 * Dragging in the tree has started.
 */
public final class PhyloDragStartedEvent implements PhyloEvent {
}
