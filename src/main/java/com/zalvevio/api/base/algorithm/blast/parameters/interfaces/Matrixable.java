package com.zalvevio.api.base.algorithm.blast.parameters.interfaces;

import com.zalvevio.api.base.algorithm.blast.BlastParameterDefinitions;

/**
 * Parameters of a search scored with a protein matrix.
 */
public interface Matrixable {

    BlastParameterDefinitions.ProteinMatrix getMatrix();

    void setMatrix(BlastParameterDefinitions.ProteinMatrix matrix);

}
