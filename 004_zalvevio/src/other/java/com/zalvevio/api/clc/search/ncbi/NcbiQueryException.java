/*
 * A checked base exception for failed NCBI queries. NcbiRateLimitException extends it, and
 * getConnection declares it for its error cases.
 */
package com.zalvevio.api.clc.search.ncbi;

public class NcbiQueryException extends Exception {
    private static final long serialVersionUID = 4132229328720127249L;
    /**
     * Protected, so subclasses can refer to it.
     */
    protected static final String API_KEY_INTRO_URL = "https://ncbiinsights.ncbi.nlm.nih.gov/2017/11/02/new-api-keys-for-the-e-utilities/";

    public NcbiQueryException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public NcbiQueryException(final String message) {
        super(message);
    }

    public NcbiQueryException(Throwable cause) {
        super(cause);
    }
}
