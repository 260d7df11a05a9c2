/*
 * Output of the command that removes terminated processes. It holds a list of descriptions of the
 * removed processes and a completed flag. The list starts empty and the flag false, so a fresh
 * output reports nothing removed and not completed.
 */
package com.zalvevio.client.thin.model.command.maintenance;

import com.zalvevio.client.thin.model.command.ServerCommandOutput;

import java.io.Serializable;
import java.util.ArrayList;

public class RemoveTerminatedProcessesOutput extends ServerCommandOutput implements Serializable {

    private static final long serialVersionUID = 1L;

    private ArrayList<String> removedProcessDescriptions = new ArrayList<>();
    private boolean completed;

    public RemoveTerminatedProcessesOutput() {
    }

    public ArrayList<String> getRemovedProcessDescriptions() {
        return removedProcessDescriptions;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setRemovedProcessDescriptions(ArrayList<String> removedProcessDescriptions) {
        this.removedProcessDescriptions = removedProcessDescriptions;
    }
}
