package com.zalvevio.genomics.base.smallrnaanalysis;

/**
 * Interface that abstracts representation and comparison of
 * sample names.
 *
 */
public interface SampleIdentifier2 extends Comparable<SampleIdentifier2> {

    /**
     * @return the label to use for this sample. For example, "S1" or simply the
     * sample name.
     */
    String getLabel();

}
