/*
 * Carries the two inputs of a recycle bin cleanup command, a minimum age and a persistence model
 * id, as a ServerCommandParameters subtype so it can be passed wherever command parameters are
 * expected.
 */
package com.zalvevio.client.thin.model.recyclebincleanup;

import com.zalvevio.client.thin.model.command.ServerCommandParameters;

import java.io.Serializable;

public class RecycleBinCleanupParameters extends ServerCommandParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Reads 0 until setMinimumAgeInMilliseconds is called, since a long field defaults to zero;
     * persistenceModelId likewise starts null.
     */
    private long minimumAgeInMilliseconds;
    private String persistenceModelId;

    public RecycleBinCleanupParameters() {
    }

    public long getMinimumAgeInMilliseconds() {
        return minimumAgeInMilliseconds;
    }

    public String getPersistenceModelId() {
        return persistenceModelId;
    }

    public void setMinimumAgeInMilliseconds(long minimumAgeInMilliseconds) {
        this.minimumAgeInMilliseconds = minimumAgeInMilliseconds;
    }

    public void setPersistenceModelId(String persistenceModelId) {
        this.persistenceModelId = persistenceModelId;
    }
}
