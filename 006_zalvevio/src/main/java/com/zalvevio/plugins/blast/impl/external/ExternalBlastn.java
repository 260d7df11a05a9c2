/*
 * Binds the external BLAST base class to blastn and reports 10000 residues per batch, ten times
 * the other external programs.
 */
package com.zalvevio.plugins.blast.impl.external;

import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.plugins.blast.AbstractExternalBlast;

public class ExternalBlastn extends AbstractExternalBlast {

    public ExternalBlastn() {
        super(BlastProgram.blastn);
    }

    @Override
    protected int getMaxResiduesPerBatch() {
        return 10000;
    }
}
