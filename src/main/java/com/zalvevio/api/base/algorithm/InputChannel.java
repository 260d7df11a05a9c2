package com.zalvevio.api.base.algorithm;

/**
 * A channel through which an algorithm takes its input. The input comes from the provider set on
 * the channel.
 *
 * @see InputChannels
 */
public interface InputChannel<T> extends Channel<T>, InputDataProvider<T> {

	/**
	 * Sets where the input of this channel comes from.
	 */
	void setProvider(InputDataProvider<? extends T> provider);

	boolean hasProvider();

}
