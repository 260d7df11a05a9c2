package com.zalvevio.api.clc.algorithms.blast3;

import com.zalvevio.api.base.algorithm.blast.LocalBlast;
import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastDb;

/**
 * A local BLAST that can search a BLAST database object given as the subject.
 */
public interface LocalBlastWithDB extends LocalBlast {

    /**
     * Sets the BLAST database to search, instead of subject objects.
     */
    void setSubjectDatabase(BlastDb blastDb);
}
