/*
 * Pairs the identifier of one command with the text explaining why it was left out of a query
 * result. The two-argument constructor fills both fields at once. The no-argument one, needed by
 * the serializers, leaves both null.
 */
package com.zalvevio.client.thin.model.command.query;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.qualification.ServerCommandIdentifier;

import java.io.Serializable;

public class CommandQueryResultDiscarded implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String discardCause;
    private ServerCommandIdentifier serverCommandId;

    public CommandQueryResultDiscarded() {
    }

    /**
     * The arguments come identifier first and cause second, which is the reverse of the field
     * order above.
     */
    public CommandQueryResultDiscarded(ServerCommandIdentifier serverCommandId, String discardCause) {
        this.serverCommandId = serverCommandId;
        this.discardCause = discardCause;
    }

    public String getDiscardCause() {
        return discardCause;
    }

    public ServerCommandIdentifier getServerCommandId() {
        return serverCommandId;
    }

    public void setDiscardCause(String discardCause) {
        this.discardCause = discardCause;
    }

    public void setServerCommandId(ServerCommandIdentifier serverCommandId) {
        this.serverCommandId = serverCommandId;
    }
}
