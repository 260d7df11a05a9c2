package com.zalvevio.api.base.session;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.IOException;
import java.text.ParseException;

/**
 * Offers access to a number of resources used in running algorithms.
 */
@Deprecated
public interface Resources {

    /**
     * As an interface field this is a compile-time constant inlined into callers, so changing its
     * value requires recompiling them.
     */
    public static final String UNIVEC_SEQS_ID = "univec_sequences";

    /**
     * @return null if resource cannot be retrieved
     */
    public ClcObject fetchResource( String resourcePID ) throws IOException, PersistenceException, ParseException, InterruptedException ;

}
