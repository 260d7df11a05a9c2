package com.zalvevio.server.managers;

import com.zalvevio.server.model.QueuedProcess;
import com.zalvevio.server.model.command.ServerCommandManager;

import java.util.List;

/**
 * Manager for processes that need to be executed. The implementation can use different queue strategies.
 */
public abstract class QueuePrioritizer {
    private ServerCommandManager serverCommandManager;

    /**
     * Stored for subclasses, which reach it through the getter; this class does not use it itself.
     */
    public QueuePrioritizer(ServerCommandManager serverCommandManager) {
        this.serverCommandManager = serverCommandManager;
    }

    /**
     * Traverse the list of QueuedProcess objects, return the next ExecutionPair which is the first
     * queued process with a valid Node to be executed on.
     * <p>
     * The order of the queue differs depending on the current implementation.
     */
    public abstract ExecutionPair getNextExecutionPair(ResourceManager manager, List<QueuedProcess> queue);

    /**
     * Prioritizers that need command details get them here.
     */
    public ServerCommandManager getServerCommandManager() {
        return serverCommandManager;
    }

    /**
     * Called if there has been a change to the SchedulingConfiguration.
     */
    public abstract void setMaxNumberOfOvertakesBeforeReservation(int maxNumberOfOvertakesBeforeReservation);
}
