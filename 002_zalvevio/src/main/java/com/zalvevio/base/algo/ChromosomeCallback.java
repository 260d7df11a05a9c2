package com.zalvevio.base.algo;

import com.zalvevio.api.clc.formats.FeatureParserCallback;

/**
 * Feature parser callback that can also report whether a chromosome is circular.
 */
public interface ChromosomeCallback extends FeatureParserCallback {

    /**
     * Is the chromosome with the given name circular?
     * @param chromosomeName the name of the chromosome to check
     * @return true if the chromosome is circular
     */
    public boolean isCircular(String chromosomeName);
}
