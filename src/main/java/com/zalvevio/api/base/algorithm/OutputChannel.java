package com.zalvevio.api.base.algorithm;

/**
 * A channel through which an algorithm posts its output. Everything posted is passed on to the
 * handlers added to the channel.
 *
 * @see OutputChannels
 */
public interface OutputChannel<T> extends Channel<T>, OutputDataHandler<T> {

	boolean hasHandlers();

	void addHandler(OutputDataHandler<? super T> outputHandler);

}
