/*
 * Binds the local BLAST base class to tblastn with non-protein subjects; the override is public,
 * widening the inherited method's access.
 */
package com.zalvevio.plugins.blast.impl.local;

import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.plugins.blast.AbstractLocalBlast;

public class LocaltBlastn extends AbstractLocalBlast {
    public LocaltBlastn() {
        super(BlastProgram.tblastn);
    }

    @Override
    public boolean isSubjectProtein() {
        return false;
    }
}
