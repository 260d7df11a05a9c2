/*
 * Binds the local BLAST base class to blastp with protein subjects; the override is public,
 * widening the inherited method's access.
 */
package com.zalvevio.plugins.blast.impl.local;

import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.plugins.blast.AbstractLocalBlast;

public class LocalBlastp extends AbstractLocalBlast {
    public LocalBlastp() {
        super(BlastProgram.blastp);
    }

    @Override
    public boolean isSubjectProtein() {
        return true;
    }
}
