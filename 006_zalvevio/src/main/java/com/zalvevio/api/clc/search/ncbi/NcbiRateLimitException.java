/*
 * Signals that NCBI refused a request for exceeding its per-second rate limit, and records whether
 * an API key was in use so callers and the message can tell the two cases apart.
 */
package com.zalvevio.api.clc.search.ncbi;

public class NcbiRateLimitException extends NcbiQueryException {

  private static final long serialVersionUID = 6918264933782259120L;

  private final boolean withApiKey;

  public NcbiRateLimitException(boolean withApiKey) {
    // getMessage is static because it runs before this object exists; with a key the text blames
    // sharing the key, without one it suggests creating a key.
    super(getMessage(withApiKey));
    this.withApiKey = withApiKey;
  }

  public boolean isWithApiKey() {
    return withApiKey;
  }

  private static String getMessage(boolean withApiKey) {
    if (withApiKey) {
      return "Your NCBI API key is exceeding the maximum number of NCBI requests per second. "
          + "This may be caused by running multiple workbenches sharing the same API key, "
          + "or by simultanously using the key from the workbench and jobs running on a CLC Server.";
    } else {
      return "Your IP-address is exceeding the maximum number of NCBI requests per second. "
          + "This may be caused by other users sharing the same IP address.\n\n"
          + "To avoid this, you may create an API key as described at " + NcbiQueryException.API_KEY_INTRO_URL + " "
          + "and enter the API key under 'Preferences | Advanced | NCBI API Key'.";
    }
  }

}
