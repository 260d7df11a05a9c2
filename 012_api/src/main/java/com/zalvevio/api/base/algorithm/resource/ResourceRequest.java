/*
 * Base type for requests that report a minimum resource amount through getMinimum.
 */
package com.zalvevio.api.base.algorithm.resource;

public abstract class ResourceRequest {
    public abstract int getMinimum();
}
