/*
 * Output that gathers the outputs of child processes as a list of ServerCommandOutput. Because it
 * is itself a ServerCommandOutput, that list may hold further MasterCommandOutput instances. The
 * list starts empty.
 */
package com.zalvevio.client.thin.model.command.master;

import com.zalvevio.client.thin.model.command.ServerCommandOutput;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MasterCommandOutput extends ServerCommandOutput implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ServerCommandOutput> childProcessesOutput = new ArrayList<>();

    public MasterCommandOutput() {
    }

    public List<ServerCommandOutput> getChildProcessesOutput() {
        return childProcessesOutput;
    }

    public void setChildProcessesOutput(List<ServerCommandOutput> childProcessesOutput) {
        this.childProcessesOutput = childProcessesOutput;
    }
}
