/*
 * Adds two strings to the algorithm parameters: embedded metadata entries and an
 * input-object-to-metadata mapping.
 */
package com.zalvevio.client.thin.model.command.algo;

import java.io.Serializable;

public class ServerCommandWorkflowAlgoParameters extends ServerCommandAlgoParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both strings start null; their format is not interpreted in this class.
     */
    private String embeddedInputObjectMetadataMapping;
    private String embeddedMetadataEntries;

    public ServerCommandWorkflowAlgoParameters() {
    }

    public String getEmbeddedInputObjectMetadataMapping() {
        return embeddedInputObjectMetadataMapping;
    }

    public String getEmbeddedMetadataEntries() {
        return embeddedMetadataEntries;
    }

    public void setEmbeddedInputObjectMetadataMapping(String embeddedInputObjectMetadataMapping) {
        this.embeddedInputObjectMetadataMapping = embeddedInputObjectMetadataMapping;
    }

    public void setEmbeddedMetadataEntries(String embeddedMetadataEntries) {
        this.embeddedMetadataEntries = embeddedMetadataEntries;
    }
}
