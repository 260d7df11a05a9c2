/*
 * Binds the local BLAST base class to blastn and reports that subject sequences are not protein,
 * so they are nucleotide.
 */
package com.zalvevio.plugins.blast.impl.local;

import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.plugins.blast.AbstractLocalBlast;

/**
 * A Local blast plugin for blastn.
 */
public class LocalBlastn extends AbstractLocalBlast {
    public LocalBlastn() {
        super(BlastProgram.blastn);
    }

    @Override
    protected boolean isSubjectProtein() {
        return false;
    }
}
