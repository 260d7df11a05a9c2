package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

/**
 * A match of a read pair where either mate may be spliced.
 */
public interface PairedEndSplicedLocalAlignment extends PairedEndLocalAlignment, SplicedLocalAlignment {
}
