package com.zalvevio.client.thin.model.command.query;

public class CommandQueryResult implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object commandQueryResultCommandIds;
    private java.lang.Object commandQueryResultCommands;
    private java.lang.Object commandQueryResultDiscarded;

    public CommandQueryResult() {
    }

    public java.lang.Object getCommandQueryResultCommandIds() {
        return commandQueryResultCommandIds;
    }

    public java.lang.Object getCommandQueryResultCommands() {
        return commandQueryResultCommands;
    }

    public java.lang.Object getCommandQueryResultDiscarded() {
        return commandQueryResultDiscarded;
    }
}
