/*
 * Thrown when NCBI reports that its request rate was exceeded. It records whether an API key was
 * sent and picks a matching user message: one points to shared use of the key, the other to a
 * shared IP address and how to set a key.
 */
package com.zalvevio.api.clc.search.ncbi;

public class NcbiRateLimitException extends NcbiQueryException {

    private static final long serialVersionUID = 6918264933782259120L;

    private final boolean withApiKey;

    public NcbiRateLimitException(final boolean withApiKey) {
        // The message comes from a static helper because the super call must come first and cannot
        // use instance fields.
        super(getMessage(withApiKey));
        this.withApiKey = withApiKey;
    }

    /**
     * True when the request that hit the limit carried an API key.
     */
    public boolean isWithApiKey() {
        return withApiKey;
    }

    private static String getMessage(final boolean withApiKey) {
        if (withApiKey) {
            return "Your NCBI API key is exceeding the maximum number of NBCI requests per second. This may be caused by running multiple workbenches sharing the same API key, or by simultanously using the key from the workbench and jobs running on a CLC Server.";
        } else {
            return "Your IP-address is exceeding the maximum number of NBCI requests per second. This may be caused by other users sharing the same IP address.\n\nTo avoid this, you may create an API key as described at https://ncbiinsights.ncbi.nlm.nih.gov/2017/11/02/new-api-keys-for-the-e-utilities/ and enter the API key under 'Preferences | Advanced | NCBI API Key'.";
        }
    }
}
