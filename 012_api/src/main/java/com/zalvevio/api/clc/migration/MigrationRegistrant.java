package com.zalvevio.api.clc.migration;

import com.zalvevio.api.base.framework.Identifiable;

/**
 * A registrant for migrations. This object defines all necessary data to
 * register migrations. In other word, the @getMigration method should, if the
 * plugin does its job, never be null, and thread safe.
 * The class key of the registrant identifies the migration in the registry.
  *
  */
public interface MigrationRegistrant extends Identifiable {

    /**
     * Return the actual migration that is to be registered. See the interface
     * description, this method must be thread safe.
     *
     * @return
     */
    Migration<?> getMigration();

}
