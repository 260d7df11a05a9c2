/*
 * Holds one process-wide ServerSwitcher in a static field; registering null, or never registering,
 * makes getServerSwitcher return an empty Optional.
 */
package com.zalvevio.api.clc.gui.client;

import java.util.Optional;

public class ServerSwitchRegistry {

    private static Optional<ServerSwitcher> serverSwitcherOptional = Optional.empty();

    public static void registerServerSwitcher(ServerSwitcher serverSwitcher) {
        serverSwitcherOptional = Optional.ofNullable(serverSwitcher);
    }

    public static Optional<ServerSwitcher> getServerSwitcher() {
        return serverSwitcherOptional;
    }
}
