package com.zalvevio.api.clc.search.ncbi;

/**
 * Thrown when NCBI rejects the API key sent with a query.
 */
public class NcbiInvalidApiKeyException extends NcbiQueryException {

  private static final long serialVersionUID = 1L;

  public NcbiInvalidApiKeyException() {
    super("The NCBI API key is invalid. Check the key under 'Preferences | Advanced | NCBI API Key'; "
        + "API keys are described at " + NcbiQueryException.API_KEY_INTRO_URL + ".");
  }

}
