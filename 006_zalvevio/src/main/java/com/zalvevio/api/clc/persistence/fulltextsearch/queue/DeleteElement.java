/*
 * Queue element holding the persistence id of an entry to delete, fixed at construction and shown
 * in its description.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch.queue;

public class DeleteElement
implements QueueElement {
    private final String persistenceId;

    public DeleteElement(String persistenceId) {
        this.persistenceId = persistenceId;
    }

    public String getPersistenceId() {
        return this.persistenceId;
    }

    @Override
    public String getDescription() {
        // A null id is appended as the text "null".
        StringBuilder stringBuilder = new StringBuilder().append("Delete pId: ");
        String string = this.persistenceId;
        return stringBuilder.append(string).toString();
    }
}
