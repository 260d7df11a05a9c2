/*
 * Binds the local BLAST base class to tblastx and reports that subject sequences are not protein,
 * like blastn.
 */
package com.zalvevio.plugins.blast.impl.local;

import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.plugins.blast.AbstractLocalBlast;

public class LocaltBlastx extends AbstractLocalBlast {
    public LocaltBlastx() {
        super(BlastProgram.tblastx);
    }

    @Override
    protected boolean isSubjectProtein() {
        return false;
    }
}
