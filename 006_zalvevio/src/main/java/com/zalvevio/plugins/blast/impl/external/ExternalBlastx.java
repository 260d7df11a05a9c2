/*
 * Binds the external BLAST base class to blastx and reports 1000 residues per batch, a tenth of
 * blastn's value.
 */
package com.zalvevio.plugins.blast.impl.external;

import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.plugins.blast.AbstractExternalBlast;

public class ExternalBlastx extends AbstractExternalBlast {

    public ExternalBlastx() {
        super(BlastProgram.blastx);
    }

    @Override
    protected int getMaxResiduesPerBatch() {
        return 1000;
    }
}
