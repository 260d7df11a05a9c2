/*
 * Adds a string of embedded metadata entries to the algorithm command output.
 */
package com.zalvevio.client.thin.model.command.algo;

import java.io.Serializable;

public class ServerCommandWorkflowAlgoOutput extends ServerCommandAlgoOutput implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts null until set.
     */
    private String embeddedMetadataEntries;

    public ServerCommandWorkflowAlgoOutput() {
    }

    public String getEmbeddedMetadataEntries() {
        return embeddedMetadataEntries;
    }

    public void setEmbeddedMetadataEntries(String embeddedMetadataEntries) {
        this.embeddedMetadataEntries = embeddedMetadataEntries;
    }
}
