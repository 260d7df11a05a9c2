package com.zalvevio.api.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

import java.util.List;

/**
 * This interface is intended to be implemented by a sub class of
 * AlgoParameters and is used to allow the read mapper module
 * to generate an index used for mapping reads
 *
 */
public interface IndexGenerationVariant
{
    /**
     * Adapts the commandline that will be used to create an index for mapping.
     * This makes it possible to vary the commandline used for index generation
     * for the different kinds read mapping parameters.
     *
     * @param command the commandline to adapt
     * @param parameters the parameters of the read mapping
     */
    void adaptIndexGenerationCommandline(List<String> command, AlgoParameters parameters);
}
