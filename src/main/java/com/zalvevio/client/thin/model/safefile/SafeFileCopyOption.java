/*
 * Enum with one constant, CANCEL_OPERATION, so code switching on it has no other case to handle.
 */
package com.zalvevio.client.thin.model.safefile;

public enum SafeFileCopyOption {
    CANCEL_OPERATION;
}
