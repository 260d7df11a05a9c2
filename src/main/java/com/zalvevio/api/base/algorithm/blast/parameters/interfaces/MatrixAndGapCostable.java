package com.zalvevio.api.base.algorithm.blast.parameters.interfaces;

import com.zalvevio.api.base.algorithm.blast.BlastParameterDefinitions;

/**
 * Parameters of a search scored with a protein matrix and gap costs.
 */
public interface MatrixAndGapCostable {

    /**
     * Sets the matrix, with the default gap costs of that matrix.
     */
    void setMatrix(BlastParameterDefinitions.ProteinMatrix matrix);

    BlastParameterDefinitions.ProteinMatrixAndGapCost getMatrixAndGapCosts();

    void setMatrixAndGapCosts(BlastParameterDefinitions.ProteinMatrixAndGapCost matrixAndGapCosts);

}
