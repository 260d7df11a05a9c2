/*
 * Names the two ways a migration can end: revert or commit.
 */
package com.zalvevio.client.thin.model.command.workflow;

public enum MigrationType {
    MIGRATE_REVERT, MIGRATE_COMMIT;
}
