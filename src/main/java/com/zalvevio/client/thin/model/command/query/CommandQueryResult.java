/*
 * Carries the outcome of a command query in three lists: identifiers of matching commands,
 * references to matching commands, and entries that were discarded with a cause. Each list starts
 * empty, so a result that nobody filled reads as zero matches rather than null. The getters return
 * the live lists, so callers can add to them in place. A setter replaces the whole list with
 * whatever it is given, null included.
 */
package com.zalvevio.client.thin.model.command.query;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.qualification.ServerCommandIdentifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CommandQueryResult implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private List<ServerCommandIdentifier> commandQueryResultCommandIds = new ArrayList<>();
    private List<ServerCommandReference> commandQueryResultCommands = new ArrayList<>();
    private List<CommandQueryResultDiscarded> commandQueryResultDiscarded = new ArrayList<>();

    public CommandQueryResult() {
    }

    public List<ServerCommandIdentifier> getCommandQueryResultCommandIds() {
        return commandQueryResultCommandIds;
    }

    public List<ServerCommandReference> getCommandQueryResultCommands() {
        return commandQueryResultCommands;
    }

    public List<CommandQueryResultDiscarded> getCommandQueryResultDiscarded() {
        return commandQueryResultDiscarded;
    }

    public void setCommandQueryResultCommandIds(List<ServerCommandIdentifier> commandQueryResultCommandIds) {
        this.commandQueryResultCommandIds = commandQueryResultCommandIds;
    }

    public void setCommandQueryResultCommands(List<ServerCommandReference> commandQueryResultCommands) {
        this.commandQueryResultCommands = commandQueryResultCommands;
    }

    public void setCommandQueryResultDiscarded(List<CommandQueryResultDiscarded> commandQueryResultDiscarded) {
        this.commandQueryResultDiscarded = commandQueryResultDiscarded;
    }
}
