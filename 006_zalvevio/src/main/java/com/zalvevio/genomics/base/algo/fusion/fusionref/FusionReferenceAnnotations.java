/*
 * Holds the label strings for frame annotations at the 5' and 3' breakpoints and for whether the
 * frames align.
 */
package com.zalvevio.genomics.base.algo.fusion.fusionref;

public class FusionReferenceAnnotations {

    public static final String CDS_UPSTREAM_BASES_FIVE_PRIME = "Frame at 5' breakpoint";
    public static final String CDS_UPSTREAM_BASES_THREE_PRIME = "Frame at 3' breakpoint";
    public static final String CDS_FRAME_ALIGNS = "Frame aligns";
}
