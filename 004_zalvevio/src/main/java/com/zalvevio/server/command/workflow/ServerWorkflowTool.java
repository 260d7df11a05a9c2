/*
 * Static helpers for server workflow execution. They unpack server command parameters from
 * workflow elements and resolve ClcUrlParameter values to persistence structures. They read
 * cluster and scheduling configuration to decide whether jobs are spread over nodes. They also
 * build insert and delete persistence commands and move and rename workflow outputs. The methods
 * that touch the model directly wrap that work in ModelService.beginSessionOnThread and
 * endSessionOnThread for the given session. relocateAndRename calls moveToDestination before
 * renameOutput, so the rename is applied in the folder the output ends up in.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.base.util.clcurl.WrongClcUrlTypeException;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputNameSource;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataCombiner;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflows.OutputWorkflowElementInterpreter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.SlaveNodeManagerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.scheduling.SchedulingConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.scheduling.WorkflowDistributionMode;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandOutput;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;
import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.client.thin.model.executionenvironment.ServerGridExecutionEnvironment;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.server.command.master.MasterProxy;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.ModelService;
import com.zalvevio.server.services.UrlHelper;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public final class ServerWorkflowTool {

    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "ServerWorkflowTool");

    private ServerWorkflowTool() {
    }

    /**
     * Requires the element's parameters to be a WorkflowElementBeanParameterExternal; any other
     * parameter type fails here with a ClassCastException.
     */
    static ServerCommandReference getCommandReference(WorkflowElement element) {
        WorkflowElementBeanParameterExternal params = (WorkflowElementBeanParameterExternal) element.getParameters();
        return params.getWorkflowCommandReference();
    }

    static ServerCommandAlgoParameters getAlgoParameters(WorkflowElement element) {
        // Casts the referenced command's parameters to ServerCommandAlgoParameters, the form used
        // elsewhere for input channels and algo bean parameters.
        return (ServerCommandAlgoParameters) getCommandReference(element).getCommandParameters();
    }

    /**
     * Resolves each URL in order and keeps only the ones that resolve. Unresolvable URLs are
     * dropped silently, so the result can be shorter than pathList. An empty pathList gives an
     * empty list.
     */
    static List<ClcObject> getPersistenceObjects(List<ClcUrlParameter> pathList, CLCServerApplicationSession session) {
        List<ClcObject> objectList = CreateList.of();

        for (ClcUrlParameter urlParameter : pathList) {
            PersistenceStructure ps = getPersistenceStructure(urlParameter, session);
            if (ps != null) objectList.add(ps.getObject());
        }

        return objectList;
    }

    public static PersistenceStructure getPersistenceStructure(final ClcUrlParameter urlParameter, CLCServerApplicationSession session) {
        // Every lookup and URL-parsing failure below maps to null. A missing object, a denied
        // access and a malformed URL therefore look the same to callers, who must null-check.
        try {
            return UrlHelper.getFrom(ClcObjectUrl.valueOf(urlParameter.getClcUrl()), session);
        } catch (ObjectNotFoundException e) {
            return null;
        } catch (PersistenceException e) {
            return null;
        } catch (AuthenticationFailureException e) {
            return null;
        } catch (WrongClcUrlTypeException e) {
            return null;
        } catch (InvalidClcUrlException e) {
            return null;
        }
    }

    /**
     * Fetches a finished sub-process's output through the master. When that output is a workflow
     * output with a result metadata table, the table is added to the combiner. Every failed step
     * returns early and leaves the combiner unchanged: all of them log a warning, except a missing
     * metadata URL, which returns silently.
     */
    public static void recordSubResultMetadataTable(ClcProcessReflection reflection, MasterProxy masterProxy, final CLCServerApplicationSession session, WorkflowResultMetadataCombiner combiner) {
        String processId = reflection.getProcessID();
        ServerCommandOutput so;
        try {
            // Any exception from the master facade is caught and logged here, so a failed lookup
            // does not propagate to the caller.
            so = masterProxy.getFacade().getProcessOutput(processId);
        } catch (Exception e) {
            logger.warn("Failed to look up process "+processId, e);
            return;
        }
        if (!(so instanceof WorkflowCommandOutput)) {
            logger.warn("Unexpected command "+so);
            return;
        }
        WorkflowCommandOutput wco = (WorkflowCommandOutput) so;
        ClcUrlParameter resultMetadataURL = wco.getResultMetadata();
        if (resultMetadataURL==null) return;
        PersistenceStructure ps = getPersistenceStructure(resultMetadataURL, session);
        // An unresolved URL gives null, which also fails this check and is logged as "got null".
        if (!(ps instanceof ClcObjectHolder)) {
            logger.warn("Expected "+resultMetadataURL+" to resolve to object holder, got "+ps);
            return;
        }
        ClcObject reflectedObject = ps.getObject();
        if (!(reflectedObject instanceof MetadataTableObject)) {
            logger.warn("Expected table object, got "+reflectedObject);
            return;
        }
        combiner.addSourceMetadataTable((MetadataTableObject)reflectedObject);
    }

    public static boolean isDistributeJobsOnDifferentNodes(ServerExecutionEnvironment s) {
        // Distributes by default when the server state cannot be read.
        return isDistributeJobsOnDifferentNodes(s, true);
    }

    /**
     * The decision table is as follows. Grid environments distribute on SINGLE_SERVER and
     * MASTER_NODE. Other environments distribute only on MASTER_NODE. EXECUTION_NODE never
     * distributes. For example, a non-grid environment returns false on SINGLE_SERVER but true on
     * MASTER_NODE. If the configuration is unreadable, defaultVal is returned; a state outside the
     * three handled values throws IllegalArgumentException.
     */
    public static boolean isDistributeJobsOnDifferentNodes(ServerExecutionEnvironment s, boolean defaultVal) {
        ServerState serverState = tryGetServerState();
        if (serverState == null) {
            return defaultVal;
        }
        if (s instanceof ServerGridExecutionEnvironment) {
            switch (serverState) {
                case SINGLE_SERVER:
                    return true;
                case MASTER_NODE:
                    return true;
                case EXECUTION_NODE:
                    return false;
                default:
                    throw new IllegalArgumentException("Unexpected serverState "+serverState);
            }
        } else {
            switch (serverState) {
                case SINGLE_SERVER:
                    return false;
                case MASTER_NODE:
                    return true;
                case EXECUTION_NODE:
                    return false;
                default:
                    throw new IllegalArgumentException("Unexpected serverState "+serverState);
            }
        }
    }

    /**
     * s is only the fallback returned when the cluster configuration cannot be read. Otherwise the
     * result is whether the configured state is MASTER_NODE, ignoring s.
     */
    public static boolean isMasterNode(boolean s) {
        ServerConfigurationModule configMod = null;
        configMod = ServerConfigurationModule.SUBSYSTEM_CLUSTER;
        SlaveNodeManagerConfiguration cfg = null;
        try {
            cfg = (SlaveNodeManagerConfiguration)
                    ServerConfigurationHelper.getServerConfiguration(configMod);
        } catch (ServiceException e) {
            logger.info("Could not check slave configuration mode", e);
            return s;
        }
        return ServerState.MASTER_NODE == (cfg.getServerState());
    }

    /**
     * Returns null instead of throwing when the cluster configuration cannot be read;
     * isDistributeJobsOnDifferentNodes relies on this null to fall back to its default.
     */
    public static ServerState tryGetServerState() {
        ServerConfigurationModule configMod = null;
        configMod = ServerConfigurationModule.SUBSYSTEM_CLUSTER;
        SlaveNodeManagerConfiguration cfg = null;
        try {
            cfg = (SlaveNodeManagerConfiguration)
                    ServerConfigurationHelper.getServerConfiguration(configMod);
        } catch (ServiceException e) {
            logger.info("Could not check slave configuration mode", e);
            return null;
        }
        return cfg.getServerState();
    }

    /**
     * Reads the distribution mode from the scheduling configuration. If that configuration cannot
     * be read, it logs a warning and uses WorkflowDistributionMode.getDefault().
     */
    public static WorkflowDistributionMode getWorkflowDistributionMode() {
        WorkflowDistributionMode mode;
        try {
            final ServerConfigurationModule module = ServerConfigurationModule.SUBSYSTEM_SCHEDULING_CONFIGURATION;
            final SchedulingConfiguration cfg = (SchedulingConfiguration) ServerConfigurationHelper.getServerConfiguration(module);
            mode = cfg.getWorkflowDistributionMode();
        } catch (ServiceException e) {
            logger.warn("Unable to determine if sub-workflows should be distributed. Assuming they should not. " +
                    "Error: " + e.getMessage(), e);
            mode = WorkflowDistributionMode.getDefault();
        }
        return mode;
    }
    /**
     * Builds a command that removes each processed structure through
     * PersistenceUtil.asContainer(ps). A failed removal is only logged at warn level, so the
     * command returns normally.
     */
    static ServerPersistenceCommand<Void> deleteCommand(CLCServerApplicationSession session) {
        return new VoidServerPersistenceCommand(session) {
            @Override
            void process(PersistenceStructure ps) {
                PersistenceContainer parent = PersistenceUtil.asContainer(ps);
                try {
                    parent.removeDirect(ps);
                } catch (PersistenceException e) {
                    ClcLogger.getLogger(ClcLogger.Workflow, ServerWorkflowTool.class)
                            .warn("Could not delete " + ps.getName(), e);
                }
            }
        };
    }

    /**
     * Builds a command that adds workflow annotations to ClcObject structures and then inserts
     * them into destination, returning what insertBefore returns. A PersistenceException is
     * printed and rethrown wrapped in RuntimeException.
     */
    static ServerPersistenceCommand<PersistenceStructure> insertCommand(CLCServerApplicationSession session, final PersistenceContainer destination, final Workflow workflow) {
        return new ServerPersistenceCommand<PersistenceStructure>(session) {
            @Override
            public PersistenceStructure execute(PersistenceStructure ps) {
                try {
                    // Structures that are not ClcObject are inserted without annotations.
                    if (ps instanceof ClcObject) {
                        WorkflowBaseTool.addWorkflowAnnotations((ClcObject) ps, workflow);
                    }
                    return destination.insertBefore(ps, null, null);
                } catch (PersistenceException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }

            // Paired with decreaseUsage in afterExecution. Unlike execute, this cast is
            // unconditional, so the command expects ClcObject structures here.
            @Override
            protected void beforeExecution(PersistenceStructure p) {
                ((ClcObject) p).increaseUsage();
            }

            @Override
            protected void afterExecution(PersistenceStructure p) {
                ((ClcObject) p).decreaseUsage();
            }
        };
    }

    /**
     * Builds the output name from the element's output-pattern parameter, then fills the pattern
     * with the session username, this element's input name and all input names.
     */
    static String resolveOutputName(WorkflowElement element, WorkflowInputNameSource<ClcUrlParameter> nameSource, CLCServerApplicationSession session) {
        Map<String, AlgoParameterBean> algoParameters = ServerWorkflowTool.getAlgoParameters(element).getAlgoBeanParameters();
        // A fresh interpreter over empty AlgoParameters is used only for its outputKey, to get the
        // parameter key and its default pattern.
        OutputWorkflowElementInterpreter interpreter = new OutputWorkflowElementInterpreter(new AlgoParameters());
        // Only the first value stored under the output key is used; if there are no values, the
        // key's default pattern applies.
        Iterator<String> iterator = algoParameters.get(interpreter.outputKey.getUniqueKey()).getValues().iterator();
        String pattern = interpreter.outputKey.getDefault();
        if (iterator.hasNext()) pattern = iterator.next();
        String inputName = nameSource.getInputNameFor(element);
        List<String> inputNames = nameSource.getAllInputNames();
        return WorkflowBaseTool.formatOutputPattern(pattern, session.getUsername(), inputName, inputNames);
    }

    /**
     * Moves a process output to its destination and renames it according to the output pattern
     *
     * @param pattern                            The output name/path
     * @param combined                           The process output
     * @param epr                                The folder the output is moved to, or under which the pattern's path is created
     * @param session                            the session to do this in
     * @return The new name of the process output
     */
    static String relocateAndRename(String pattern, PersistenceStructure combined, PersistenceContainer epr, CLCServerApplicationSession session) {
        // Because the move runs first, the rename happens wherever the output then sits; a skipped
        // or failed move still leaves the rename to run in the current parent.
        moveToDestination(pattern, combined, epr, session);
        return renameOutput(pattern, combined, session);
    }

    static PersistenceContainer moveToDestination(String pattern, PersistenceStructure combined, PersistenceContainer epr, CLCServerApplicationSession session) {
        // Moves the output into the pattern's folder below epr if the pattern holds a path, otherwise into epr;
        // returns the folder the output ends up in
        PersistenceContainer actualParent = combined.getParent();
        // Starts as the current parent, so an early return or failed move reports the folder the
        // output still sits in.
        PersistenceContainer destination = actualParent;

        try {
            ModelService.beginSessionOnThread(session);
        } catch (AuthenticationFailureException e) {
            logger.warn("Failed to authenticate during rename: " + e.getMessage());
            return destination;
        }
        try {
            PersistenceModel model = actualParent.getPersistenceModel();
            // Splits the pattern, relative to the current name, into an optional folder path and a
            // final name; renameOutput repeats this split and uses only the name.
            WorkflowBaseTool.WorkflowOutputPath p = WorkflowBaseTool.getWorkflowOutputPath(combined.getName(), pattern);
            if (p.getPath().isPresent()) {
                PersistenceTransaction transaction = model.beginTransaction();
                try {
                    // Missing folders along the pattern's path are created under epr, not under
                    // the output's current parent.
                    PersistenceContainer destinationfolder = ensureContainer(p.getPath().get(), epr);
                    destinationfolder.moveBefore(combined, transaction, null);
                    transaction.commit();
                    // Re-read after commit, so the returned container is where the move actually
                    // placed the output.
                    destination = combined.getParent();
                } catch (PersistenceException e) {
                    logger.warn("Failed to move object to overridden folder: " + e.getMessage());
                } finally {
                    transaction.rollback();
                }
            } else if (!epr.equals(actualParent)) {
                PersistenceTransaction transaction = model.beginTransaction();
                try {
                    epr.moveBefore(combined, transaction, null);
                    transaction.commit();
                    destination = combined.getParent();
                } catch (PersistenceException e) {
                    logger.warn("Failed to move object to destination: " + e.getMessage());
                } finally {
                    transaction.rollback();
                }
            }
        } finally {
            ModelService.endSessionOnThread();
        }
        return destination;
    }

    static String renameOutput(String pattern, PersistenceStructure combined, CLCServerApplicationSession session) {
        // The result is renamed even if it already ended up in the intended destination
        PersistenceContainer parent = combined.getParent();
        try {
            ModelService.beginSessionOnThread(session);
        } catch (AuthenticationFailureException e) {
            logger.warn("Failed to authenticate during rename: " + e.getMessage());
            // On authentication failure nothing is renamed and the current name is returned.
            return combined.getName();
        }
        String name = combined.getName();
        try {
            // Only the name part of the split is applied; the folder part is handled by
            // moveToDestination.
            name = WorkflowBaseTool.getWorkflowOutputPath(combined.getName(), pattern).getName();
            parent.renameChild(combined, name);
        } finally {
            ModelService.endSessionOnThread();
        }
        return name;
    }

    /**
     * Walks p one segment at a time from destination. For each segment it descends into an
     * existing container of that name; if the lookup finds a non-container or throws, it creates a
     * new container of that name instead. For example, with path a/b where only a exists, it
     * descends into a, creates b inside a and returns b. Exceptions from createContainerBefore
     * propagate to the caller.
     */
    static PersistenceContainer ensureContainer(final Path p, final PersistenceContainer destination) throws PersistenceException {
        PersistenceContainer c = destination;
        for (Path sub : p) {
            try {
                PersistenceStructure s = c.getObjectFromPath(new String[]{sub.toString()});
                if (s instanceof PersistenceContainer) {
                    c = (PersistenceContainer) s;
                } else {
                    c = c.createContainerBefore(sub.toString(), null, null);
                }
            } catch (PersistenceException pe) {
                c = c.createContainerBefore(sub.toString(), null, null);
            }
        }
        return c;
    }

    private static Exception passThrough(Exception e) {
        return e;
    }

    /**
     * Adapter for commands without a result: subclasses implement process, and execute always
     * returns null.
     */
    private static abstract class VoidServerPersistenceCommand extends ServerPersistenceCommand<Void> {
        VoidServerPersistenceCommand(CLCServerApplicationSession session) {
            super(session);
        }

        abstract void process(PersistenceStructure ps);

        @Override
        final Void execute(PersistenceStructure ps) {
            process(ps);
            return null;
        }
    }
}
