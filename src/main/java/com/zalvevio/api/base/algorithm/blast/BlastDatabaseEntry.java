package com.zalvevio.api.base.algorithm.blast;

import java.io.Serializable;
import java.util.Date;

/**
 * A blast database that can be searched.
 */
public interface BlastDatabaseEntry extends Serializable {

    String getName();

    String getDescription();

    /**
     * @return where the database files are.
     */
    String getLocation();

    Date getDate();

    BlastDatabaseType getType();

    long getNumberOfSequences();

    long getNumberOfResidues();

}
