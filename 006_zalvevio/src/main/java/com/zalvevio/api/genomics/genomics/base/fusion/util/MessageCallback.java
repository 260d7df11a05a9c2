/*
 * Single-method sink for text messages posted by fusion processing code.
 */
package com.zalvevio.api.genomics.genomics.base.fusion.util;

public interface MessageCallback {

    public void postMessage(String message);
}
