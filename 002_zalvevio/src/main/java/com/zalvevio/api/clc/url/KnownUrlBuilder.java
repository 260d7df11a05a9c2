/*
 * Declares a builder that tests whether it handles an id in a context, then renders that id's URL
 * and link text.
 */
package com.zalvevio.api.clc.url;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

/** @see KnownUrls */
public interface KnownUrlBuilder  extends Named, Described {
    boolean matches(KnownUrlContext context, String id);
    String getUrl(String id);
    String getLinkText(String id);
    String getExampleUrl();
}
