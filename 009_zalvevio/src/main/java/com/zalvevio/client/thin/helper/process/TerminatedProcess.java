package com.zalvevio.client.thin.helper.process;

import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;

/**
 * A class that can hold a ServerCommandOutput and a ClcProcessReflection when
 * the process is terminated.
 * 
 */
public class TerminatedProcess {

    public ServerCommandOutput commandOutput;
    public ClcProcessReflection processReflection;

    public TerminatedProcess() {
        this.commandOutput = null;
        this.processReflection = null;
    }

    public TerminatedProcess(ServerCommandOutput commandOutput, ClcProcessReflection processReflection) {
        this.commandOutput = commandOutput;
        this.processReflection = processReflection;
    }
}
