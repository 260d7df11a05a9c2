package com.zalvevio.api.base.util.clcurl.identifiers;

/**
 * Names the resource a clc url points to.
 *
 * @param <T> the type of the resource.
 */
public interface ClcResourceIdentifier<T> {

	T getResource();

}
