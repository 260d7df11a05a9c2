package com.zalvevio.api.free.actions;

/**
 * Holds the {@link ServerImportExecuter} that imports on a server go through. Without a server
 * connection it is a {@link ServerImportExecuterImpl}, which offers no server import.
 */
public final class ServerImportExecuterManager {

    private static final ServerImportExecuter EXECUTER = new ServerImportExecuterImpl();

    private ServerImportExecuterManager() {
    }

    public static ServerImportExecuter getExecuter() {
        return EXECUTER;
    }
}
