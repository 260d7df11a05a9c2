/*
 * Declares a single feature constant, for restoring from the recycle bin.
 */
package com.zalvevio.client.thin.model.persistence;

public enum TransportPersistenceModelFeature {
    RECYCLE_BIN_RESTORE_SUPPORT;
}
