/*
 * Unchecked exception carrying only a message; NoMigration throws it to abort migrating.
 */
package com.zalvevio.api.clc.migration;

public class MigrationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MigrationException(String message) {
        super(message);
    }
    
    
}
