/*
 * Records one migration step, holding the source name, the version it went from and the version it
 * went to, plus lists of informational and error text. The version fields are doubles that read
 * 0.0 until set. The text lists start empty and are returned live, so callers add to them
 * directly. A setter replaces a list outright.
 */
package com.zalvevio.client.thin.model.command.workflow;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MigrationResult implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept apart from messages, so a caller can check this list alone for failures.
     */
    private List<String> errors = new ArrayList<>();
    private List<String> messages = new ArrayList<>();
    private double newVersion;
    private double oldVersion;
    private String sourceName;

    public MigrationResult() {
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getMessages() {
        return messages;
    }

    public double getNewVersion() {
        return newVersion;
    }

    public double getOldVersion() {
        return oldVersion;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public void setNewVersion(double newVersion) {
        this.newVersion = newVersion;
    }

    public void setOldVersion(double oldVersion) {
        this.oldVersion = oldVersion;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }
}
