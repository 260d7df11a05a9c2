/*
 * Holds a fixed migration together with the class key it is registered under. Both getters return
 * these values unchanged, and nothing is computed or changed after construction.
 */
package com.zalvevio.api.clc.migration;

public class StatelessMigrationRegistrant implements MigrationRegistrant {

    private final Migration<?> migration;
    private final String classKey;

    public StatelessMigrationRegistrant(Migration<?> migration, String classKey) {
        this.migration = migration;
        this.classKey = classKey;
    }

    @Override
    public Migration<?> getMigration() {
        return migration;
    }

    @Override
    public String getClassKey() {
        return classKey;
    }

}
