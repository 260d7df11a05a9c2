/*
 * Merges the logs of child workflow commands into one parent AlgoLog and then deletes the child
 * logs. Callers first register each child with mergeChildLogFrom, together with the prefix for its
 * entries, and then call combineAndDeleteChildren. That call loads each child log through the
 * object loader, writes the loaded logs into the parent through WorkflowLogCombiner, and removes
 * them from their containers under the persistence invoker. A child whose log cannot be loaded, or
 * is not an AlgoLog, is skipped in both the merge and the deletion, so its output keeps its log
 * reference.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.clc.base.workflow.control.ClcObjectLoader;
import com.zalvevio.api.clc.base.workflow.control.ClcObjectLoaderException;
import com.zalvevio.api.clc.base.workflow.log.WorkflowLogCombiner;
import com.zalvevio.api.clc.base.workflow.persistence.WorkflowPersistenceInvoker;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandOutput;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;

class ServerWorkflowLogCombiner {

    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, ServerWorkflowLogCombiner.class);
    private final AlgoLog algoLog;
    private final ClcObjectLoader<ClcUrlParameter> objectLoader;
    private final WorkflowPersistenceInvoker persistenceInvoker;
    /**
     * Kept in registration order; registering the same output twice keeps both entries.
     */
    private final Collection<ChildLog> childLogs;

    public ServerWorkflowLogCombiner(final AlgoLog algoLog,
                                     final ClcObjectLoader<ClcUrlParameter> objectLoader,
                                     final WorkflowPersistenceInvoker persistenceInvoker) {
        childLogs = new ArrayList<>();
        this.algoLog = algoLog;
        this.objectLoader = objectLoader;
        this.persistenceInvoker = persistenceInvoker;
    }

    public void mergeChildLogFrom(final String prefix,
                                  final WorkflowCommandOutput commandOutput) {
        childLogs.add(new ChildLog(prefix, commandOutput));
    }

    /**
     * The order matters: entries are written into the parent before the child logs are deleted, so
     * a log is only removed after its contents have been merged.
     */
    public void combineAndDeleteChildren() {
        final Collection<LoadedChildLog> loadedLogs = loadChildLogs();
        combineLogs(loadedLogs);
        deleteChildLogs(loadedLogs);
    }

    /**
     * Loads the log that each child's command output points to. Failures are logged at info level
     * and simply leave that child out of the returned collection.
     */
    private Collection<LoadedChildLog> loadChildLogs() {
        final Collection<LoadedChildLog> loaded = new ArrayList<>(childLogs.size());
        for (final ChildLog child : childLogs) {
            final ClcUrlParameter logUrl = child.getCommandOutput().getWorkflowLog();
            try {
                final ClcObject loadedObject = objectLoader.getClcObject(logUrl);
                if (loadedObject instanceof AlgoLog) {
                    final AlgoLog childLog = (AlgoLog) loadedObject;
                    loaded.add(new LoadedChildLog(child, childLog));
                } else {
                    logger.info("Not an algo log: " + loadedObject + " (at " + logUrl + ")");
                }
            } catch (ClcObjectLoaderException e) {
                logger.info("Failed to load algo log " + logUrl, e);
            }
        }
        return loaded;
    }

    private void combineLogs(final Collection<LoadedChildLog> loadedChildLogs) {
        final WorkflowLogCombiner combiner = new WorkflowLogCombiner(algoLog);
        for (final LoadedChildLog load : loadedChildLogs) {
            // Each loaded log is added with its child's entry prefix, which LoadedChildLog exposes
            // through the IncomingLog interface.
            combiner.addLog(load);
        }
        combiner.writeEntries();
    }

    /**
     * Each removal runs inside the persistence invoker. After a successful removal the command
     * output's log reference is cleared, so the output no longer points at the deleted log.
     */
    private void deleteChildLogs(final Collection<LoadedChildLog> childLogs) {
        for (final LoadedChildLog loadedChildLog : childLogs) {
            final AlgoLog childLog = loadedChildLog.getLog();
            try {
                persistenceInvoker.withPersistenceDo(() -> removeFromParent(childLog));
            } catch (PersistenceException e) {
                logger.info("Failed to delete " + childLog, e);
                // keep the reference to the log that could not be deleted
                continue;
            }
            loadedChildLog.getChildLog().getCommandOutput().setWorkflowLog(null);
        }
    }

    /**
     * Returns false without removing anything when the log has no parent container.
     */
    private boolean removeFromParent(final AlgoLog childLog) throws PersistenceException {
        final PersistenceContainer parent = childLog.getParent();
        if (parent == null) {
            return false;
        }
        parent.removeDirect(childLog);
        return true;
    }

    /**
     * Pairs the caller's entry prefix with the command output, so the output can be updated once
     * its log has been deleted.
     */
    private static class ChildLog {

        private final String entryPrefix;
        private final WorkflowCommandOutput commandOutput;

        public ChildLog(final String entryPrefix, final WorkflowCommandOutput commandOutput) {
            this.entryPrefix = entryPrefix;
            this.commandOutput = commandOutput;
        }

        public String getEntryPrefix() {
            return entryPrefix;
        }

        public WorkflowCommandOutput getCommandOutput() {
            return commandOutput;
        }
    }

    /**
     * Adapts a loaded child log to WorkflowLogCombiner.IncomingLog while keeping a link back to
     * its ChildLog for the deletion step.
     */
    private static class LoadedChildLog implements WorkflowLogCombiner.IncomingLog {

        private final ChildLog childLog;
        private final AlgoLog log;

        public LoadedChildLog(final ChildLog childLog, final AlgoLog log) {
            this.childLog = childLog;
            this.log = log;
        }

        public ChildLog getChildLog() {
            return childLog;
        }

        @Override
        public String getEntryPrefix() {
            return childLog.getEntryPrefix();
        }

        @Override
        public AlgoLog getLog() {
            return log;
        }
    }
}
