package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

/**
 * A match whose children are the exons of a spliced read; the gaps between children are introns.
 */
public interface SplicedLocalAlignment extends LocalAlignment {
}
