/*
 * Marker interface with no methods; CloneTransport carries a list of its implementors.
 */
package com.zalvevio.client.thin.model;

public interface CommonBeanSerialization {
}
