package com.zalvevio.api.clc.migration.executors;

import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.clc.migration.MigrationHistory;
import com.zalvevio.api.clc.migration.MigrationSimpleApplicable;

import java.util.List;

/**
 * A prepared migration whose messages, errors and history can be inspected before it is applied.
 */
public interface MigrationApplicable extends MigrationSimpleApplicable {
    /**
     * Marker values for a missing old version (1.0) and a missing new version (-1.0).
     */
    public static final double NO_OLD_VERSION = 1.0d;
    public static final double NO_NEW_VERSION = -1.0d;

    /**
     * The source that this migration is designed for.
     */
    Named getSource();

    /**
     * The change history that occurs.
     */
    MigrationHistory getHistory();

    List<String> getErrors();

    List<String> getMessages();

    double getOldVersion();

    double getNewVersion();

    /**
     * Is the migration empty? I.e. would nothing be done?
     */
    public boolean isEmpty();
}
