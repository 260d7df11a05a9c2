package com.zalvevio.client.thin.model.command.query;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.qualification.ServerCommandIdentifier;

import java.io.Serializable;

public class CommandQueryResultDiscarded implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;
    private ServerCommandIdentifier serverCommandId;
    private String discardCause;

    public CommandQueryResultDiscarded() {
    }

    public CommandQueryResultDiscarded(ServerCommandIdentifier serverCommandId, String discardCause) {
        this.serverCommandId = serverCommandId;
        this.discardCause = discardCause;
    }
}
