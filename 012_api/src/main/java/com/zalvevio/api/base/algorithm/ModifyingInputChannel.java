/*
 * Input channel subtype; InputChannels implements it by handing out copies of items.
 */
package com.zalvevio.api.base.algorithm;

public interface ModifyingInputChannel<T> extends InputChannel<T> {
}
