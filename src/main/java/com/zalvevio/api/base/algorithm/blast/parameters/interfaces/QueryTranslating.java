package com.zalvevio.api.base.algorithm.blast.parameters.interfaces;

/**
 * Parameters of a search that translates the query sequences.
 */
public interface QueryTranslating {

    int getQueryGeneticCode();

    void setQueryGeneticCode(int genCode);

}
