/*
 * Binds the local BLAST base class to blastx and reports that subject sequences are protein,
 * matching blastp's answer.
 */
package com.zalvevio.plugins.blast.impl.local;

import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.plugins.blast.AbstractLocalBlast;

public class LocalBlastx extends AbstractLocalBlast {
    public LocalBlastx() {
        super(BlastProgram.blastx);
    }

    @Override
    protected boolean isSubjectProtein() {
        return true;
    }
}
