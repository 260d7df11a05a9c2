package com.zalvevio.api.base.algorithm;

/**
 * Interface for a channel having both input and output. Primarily useful for
 * generating objects to the output based on input.
 */
public interface InputOutputChannel<T> extends InputChannel<T>, OutputChannel<T>
{
}
