/*
 * Single accessor returning an object's fetch identifier string.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.session;

public interface FetchIdSupport {
    String getFetchId();
}
