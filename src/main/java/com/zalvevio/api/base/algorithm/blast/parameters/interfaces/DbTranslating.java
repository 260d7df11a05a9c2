package com.zalvevio.api.base.algorithm.blast.parameters.interfaces;

/**
 * Parameters of a search that translates the database sequences.
 */
public interface DbTranslating {

    int getDbGeneticCode();

    void setDbGeneticCode(int genCode);

}
