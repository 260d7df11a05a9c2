/*
 * Marker subtype of OutputChannel, adding no members of its own.
 */
package com.zalvevio.api.base.algorithm;

public interface RepostOutputChannel<T> extends OutputChannel<T> {
}
