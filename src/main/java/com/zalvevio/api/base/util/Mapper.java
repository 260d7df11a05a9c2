package com.zalvevio.api.base.util;

/**
 * Maps a value of one type to a value of another.
 *
 * @param <S> the type of the source value.
 * @param <T> the type of the mapped value.
 */
public interface Mapper<S, T> {

	T getMappingOf(S source);

}
