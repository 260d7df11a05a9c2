package com.zalvevio.api.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

import java.util.List;

/**
 * Interface used to change some properties of the index generation
 * command line.
 */
@Deprecated
public interface IndexGenerationVariant {

    /**
     * Receives the index generation command line to adapt; returns nothing.
     */
    void adaptIndexGenerationCommandline(List<String> commandLine, AlgoParameters ap);

}
