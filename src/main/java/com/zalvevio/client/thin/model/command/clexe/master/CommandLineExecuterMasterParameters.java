/*
 * Parameters for a master command that wrap a CommandLineExecuterParameters object together with
 * the id and name of a command-line executer command, a ClcUrlParameter output insertion point and
 * a distributed-execution flag. The nested parameters are held by reference, so changes made
 * through the object that getCommandLineExecuterParameters returns are seen by everything that
 * holds this instance. Unlike CommandLineExecuterParameters, this class extends
 * ServerCommandParameters directly, not ServerCommandAlgoParameters.
 */
package com.zalvevio.client.thin.model.command.clexe.master;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;

import java.io.Serializable;

public class CommandLineExecuterMasterParameters extends ServerCommandParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id and the name are stored separately, with no check that they refer to the same
     * command.
     */
    private String commandLineExecuterCommandId;
    private String commandLineExecuterCommandName;
    /**
     * Null until set; callers reading it must handle null before reaching its fields.
     */
    private CommandLineExecuterParameters commandLineExecuterParameters;
    private ClcUrlParameter commandLineOutputInsertionPoint;
    /**
     * A primitive, so it is false for a new instance until setDistributedExecution changes it.
     */
    private boolean distributedExecution;

    public CommandLineExecuterMasterParameters() {
    }

    public String getCommandLineExecuterCommandId() {
        return commandLineExecuterCommandId;
    }

    public String getCommandLineExecuterCommandName() {
        return commandLineExecuterCommandName;
    }

    public CommandLineExecuterParameters getCommandLineExecuterParameters() {
        return commandLineExecuterParameters;
    }

    public ClcUrlParameter getCommandLineOutputInsertionPoint() {
        return commandLineOutputInsertionPoint;
    }

    public boolean isDistributedExecution() {
        return distributedExecution;
    }

    public void setCommandLineExecuterCommandId(String commandLineExecuterCommandId) {
        this.commandLineExecuterCommandId = commandLineExecuterCommandId;
    }

    public void setCommandLineExecuterCommandName(String commandLineExecuterCommandName) {
        this.commandLineExecuterCommandName = commandLineExecuterCommandName;
    }

    public void setCommandLineExecuterParameters(CommandLineExecuterParameters commandLineExecuterParameters) {
        this.commandLineExecuterParameters = commandLineExecuterParameters;
    }

    public void setCommandLineOutputInsertionPoint(ClcUrlParameter commandLineOutputInsertionPoint) {
        this.commandLineOutputInsertionPoint = commandLineOutputInsertionPoint;
    }

    public void setDistributedExecution(boolean distributedExecution) {
        this.distributedExecution = distributedExecution;
    }
}
