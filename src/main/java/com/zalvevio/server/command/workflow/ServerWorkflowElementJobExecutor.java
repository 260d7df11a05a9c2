/*
 * Drives one workflow element through a server child process: startJob prepares the command
 * reference, starts a new process or reuses a grid placeholder, polls it, and records the outcome
 * on the job and the element's output handler. The monitor of this object guards processId and
 * stopRequested, which are shared between the job thread in startJob and callers of stop(). A stop
 * before the start fails the job without starting anything. A stop after it asks the master to
 * stop the process, and polling then runs until the process reports done. Only a process with no
 * exceptions that was not cancelled has its output fetched and handed on.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.AlgoParameterBeanConverter;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlAlgoParametersPopulator;
import com.zalvevio.api.clc.base.workflow.execution.ThreadBasedElementExecutor;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowElementJob;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowWiring;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataValueReceiver;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultConstantMetadataSource;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clientserver.services.serialization.BeanPropertyCopier;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.api.server.transformation.ClientAlgoParameterTransformer;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.ServerCommandWorkflowAlgoParameters;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.client.thin.model.executionenvironment.ServerGridExecutionEnvironment;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.ClcProcessTerminationReason;
import com.zalvevio.server.command.grid.DrmaaExecuterProcess;
import com.zalvevio.server.command.master.MasterProxy;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.AdminHelper;

import java.util.Collection;

import org.slf4j.Logger;

/**
 * Runs one workflow element as a child server process of the workflow process. Once the wiring
 * has set the element's inputs, its parameters are populated from the enclosing control, the
 * workflow's metadata is embedded in them, and the command is started through the master proxy
 * and polled until done. The process output then goes to the element's output handler, and
 * metadata the element contributed goes to the workflow's metadata receiver.
 */
final class ServerWorkflowElementJobExecutor extends ThreadBasedElementExecutor<ClcUrlParameter> {

    private static final Logger LOG = ClcLogger.getLogger(ClcLogger.Workflow, ServerWorkflowElementJobExecutor.class);

    /**
     * Supplies the facade used to start, poll, stop and fetch output, and the servlet context used
     * to look up placeholder processes.
     */
    private final MasterProxy masterProxy;
    private final ServerWorkflowOutputHandlerProvider outputHandlerProvider;
    private final ControlAlgoParametersPopulator populator;
    private final MetadataLookup metadataLookup;
    private final WorkflowResultConstantMetadataSource constantMetadataSource;
    private final MetadataValueReceiver metadataReceiver;
    private final ApplicationContext applicationContext;
    /**
     * Used only to look up a grid placeholder process through AdminHelper.
     */
    private final CLCServerApplicationSession session;
    /**
     * Only a grid environment lets startProcess reuse a placeholder process.
     */
    private final ServerExecutionEnvironment executionEnvironment;
    /**
     * Null until a process has been started; it is read and written only while holding this
     * object's monitor.
     */
    private String processId;
    /**
     * Checked once, under the monitor, just before starting; a later stop reaches the process
     * through processId instead.
     */
    private boolean stopRequested = false;

    ServerWorkflowElementJobExecutor(WorkflowWiring<ClcUrlParameter> wiring,
                                     MasterProxy masterProxy,
                                     ServerWorkflowElementWiring elementWiring,
                                     ServerWorkflowOutputHandlerProvider outputHandlerProvider,
                                     ControlAlgoParametersPopulator populator,
                                     MetadataLookup metadataLookup,
                                     WorkflowResultConstantMetadataSource constantMetadataSource,
                                     MetadataValueReceiver metadataReceiver,
                                     ApplicationContext applicationContext,
                                     CLCServerApplicationSession session,
                                     ServerExecutionEnvironment executionEnvironment) {
        super(wiring, elementWiring);
        this.masterProxy = masterProxy;
        this.outputHandlerProvider = outputHandlerProvider;
        this.populator = populator;
        this.metadataLookup = metadataLookup;
        this.constantMetadataSource = constantMetadataSource;
        this.metadataReceiver = metadataReceiver;
        this.applicationContext = applicationContext;
        this.session = session;
        this.executionEnvironment = executionEnvironment;
    }

    @Override
    protected void startJob(WorkflowElementJob job, WorkflowElement element) throws Exception {
        ServerCommandReference reference = ServerWorkflowTool.getCommandReference(element);
        // Parameters are populated first, so when embedMetadata copies them into workflow
        // parameters the populated values are carried over.
        populateParameters(element, reference);
        embedMetadata(reference);
        ServerWorkflowOutputHandler handler = outputHandlerProvider.getOrCreateHandler(element, CreateList.of());

        String id;
        // The lock is held while startProcess runs, so stop() either sets the flag before this
        // check or waits and then sees the new processId. There is no gap in which it sees
        // neither.
        synchronized (this) {
            // A stop before the start means the process is never started.
            if (stopRequested) {
                job.setSuccessful(false);
                return;
            }
            id = startProcess(job, reference);
            this.processId = id;
        }
        // For a reused grid placeholder this is the id the job already had; otherwise it replaces
        // that id.
        job.setProcessId(id);
        handler.setProcessId(id);

        // Blocks until the process is done, also after a stop, so the final exceptions and
        // termination reason are the ones read.
        ClcProcessReflection process = poll(id, job.getActivity());
        Collection<ThinException> processExceptions = process.getProcessExceptions();
        // Exceptions are checked before the termination reason, so a cancelled process that also
        // reported exceptions still has its failures recorded.
        if (processExceptions != null && !processExceptions.isEmpty()) {
            // Each serialized ThinException is turned back into an exception object for the job.
            ExceptionSerializer serializer = new ExceptionSerializer();
            for (ThinException exception : processExceptions) {
                job.addFailure(serializer.recreateFromSerializableException(exception));
            }
            job.setSuccessful(false);
            return;
        }
        // A cancelled process without exceptions fails the job with no failures added, and its
        // output is never fetched.
        if (ClcProcessTerminationReason.CANCELLED == process.getTerminationReason()) {
            job.setSuccessful(false);
            return;
        }
        ServerCommandOutput output = masterProxy.getFacade().getProcessOutput(id);
        // Contributed metadata reaches the workflow's receiver before the handler places the
        // outputs and marks itself completed.
        StandaloneAlgoMetadataReceiverHelper.transferContributedMetadata(output, metadataReceiver);
        handler.setOutput(output);
        job.setSuccessful(true);
    }

    /**
     * On a grid whose jobs were all submitted up front as placeholders (to keep the workflow's
     * order through grid dependencies), the job already has the id of its placeholder process,
     * which now gets the wired command. Otherwise the command is started as a new child process.
     */
    private String startProcess(WorkflowElementJob job, ServerCommandReference reference) throws ServiceException {
        String placeholderId = job.getProcessId();
        // A new child process is started if the job has no id, the environment is not a grid, or
        // the looked-up process is not a DrmaaExecuterProcess. In that case any id the job had is
        // dropped.
        if (placeholderId != null && executionEnvironment instanceof ServerGridExecutionEnvironment) {
            ClcProcess process = AdminHelper.getProcess(masterProxy.getServletContext(), placeholderId, session).getClcProcess();
            if (process instanceof DrmaaExecuterProcess) {
                ((DrmaaExecuterProcess) process).setGridExecutedCommand(reference);
                // No new process is started: the placeholder's id is returned, and the placeholder
                // now holds the wired command.
                return placeholderId;
            }
        }
        return masterProxy.getFacade().execute(reference);
    }

    /**
     * Polls the process once a second until it is done and reports its progress to the activity.
     */
    private ClcProcessReflection poll(String id, Activity activity) throws ServiceException {
        // The state is read once before the loop, so a process that is already done is returned
        // without sleeping or reporting progress.
        ClcProcessReflection process = masterProxy.getFacade().getSessionProcess(id);
        while (!process.isDone()) {
            // An interrupt during the sleep is logged and polling goes on. The loop ends only when
            // the process reports done or a facade call throws ServiceException.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LOG.info("Interrupted", e);
            }
            process = masterProxy.getFacade().getSessionProcess(id);
            int progress = process.getProgress();
            // Progress is a percentage, so 45 becomes 0.45; negative values are skipped, and the
            // activity keeps its last fraction.
            if (progress >= 0) {
                activity.setProgress(progress / 100.0);
            }
            String statusDescription = process.getStatusDescription();
            // A null status leaves the activity's current text as it was.
            if (statusDescription != null) {
                activity.setCurrentActivity(statusDescription);
            }
        }
        // Set to full whatever the last percentage was, also for failed or cancelled processes.
        activity.setProgress(1.0);
        return process;
    }

    /**
     * The element's parameters are rewritten only when the populator changed them.
     */
    private void populateParameters(WorkflowElement element, ServerCommandReference reference) {
        // The cast throws ClassCastException unless the element holds external bean parameters.
        // These are converted to internal form and then into AlgoParameters that the populator can
        // change.
        WorkflowElementBeanParameterExternal externalParameters = (WorkflowElementBeanParameterExternal) element.getParameters();
        AlgoParameters parameters = WorkflowBaseTool.toAlgoParameters(ClientAlgoParameterTransformer.createInternalFromExternal(externalParameters));
        // When populate reports no change, the command keeps the bean parameters it already had.
        if (populator.populate(element, parameters)) {
            ServerCommandAlgoParameters commandParameters = (ServerCommandAlgoParameters) reference.getCommandParameters();
            commandParameters.setAlgoBeanParameters(new AlgoParameterBeanConverter().convertParameters(parameters.asMap(), null));
        }
    }

    /**
     * The element's process reads the workflow's constant metadata and the metadata of its input
     * objects from workflow algo parameters, so plain algo parameters are turned into those first.
     */
    private void embedMetadata(ServerCommandReference reference) {
        ServerCommandAlgoParameters commandParameters = (ServerCommandAlgoParameters) reference.getCommandParameters();
        ServerCommandWorkflowAlgoParameters workflowParameters;
        // Existing workflow parameters are used in place. Otherwise the properties are copied into
        // new workflow parameters that replace the reference's, so the started command carries the
        // metadata.
        if (commandParameters instanceof ServerCommandWorkflowAlgoParameters) {
            workflowParameters = (ServerCommandWorkflowAlgoParameters) commandParameters;
        } else {
            workflowParameters = new ServerCommandWorkflowAlgoParameters();
            BeanPropertyCopier.beanCopy(commandParameters, workflowParameters);
            reference.setCommandParameters(workflowParameters);
        }
        // Constant workflow metadata is added first, then metadata looked up for the input objects
        // through a loader built on the application context.
        ServerCommandWorkflowAlgoParametersHelper.populateWithMetadataSource(constantMetadataSource, workflowParameters);
        ServerCommandWorkflowAlgoParametersHelper.populateWithMetadataLookup(metadataLookup, new ServerObjectLoader(applicationContext), workflowParameters);
    }

    @Override
    public synchronized void stop() {
        stopRequested = true;
        // Before a start, only the flag is set; startJob then sees it and fails the job.
        if (processId == null) {
            return;
        }
        try {
            // Only asks for a stop; the job thread keeps polling until the process reports done.
            masterProxy.getFacade().doStopProcess(processId);
        } catch (ServiceException e) {
            // A failed stop is only logged, and the process is left to run to its end.
            LOG.warn("Failed to stop process " + processId, e);
        }
    }
}
