package com.zalvevio.server.services;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.base.workflow.control.WorkflowTransformationFacadeManager;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.scheduling.SchedulingConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.scheduling.WorkflowDistributionMode;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.executionenvironment.ServerGridExecutionEnvironment;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.managers.SlaveNodeManagerImpl;

import org.slf4j.Logger;

/**
 * Decides whether a workflow command reference runs as a master command. The decision uses the
 * scheduling configuration's distribution mode and this server's node state.
 */
public class WorkflowEntityExecutionClassifier
{

    private static final Logger logger = ClcLogger.getLogger(ClcLogger.PluginManager, WorkflowEntityExecutionClassifier.class);

    /**
     * Commands whose parameters are not workflow parameters are left untouched. Any exception is
     * logged and not rethrown, so the reference keeps the master flag it already had.
     */
    public static void classifyWorkflowExecution(ServerCommandReference ref)
    {

        try {
            ServerCommandParameters params = ref.getCommandParameters();
            if (params instanceof WorkflowCommandParameters == false) {
                return;
            }

            // The cast assumes this module returns a SchedulingConfiguration. If it does not, the
            // exception is caught below and only logged.
            SchedulingConfiguration schedulingConfiguration = (SchedulingConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_SCHEDULING_CONFIGURATION);
            WorkflowCommandParameters wfc = (WorkflowCommandParameters) params;

            WorkflowDistributionMode workflowDistributionMode = schedulingConfiguration.getWorkflowDistributionMode();
            switch (workflowDistributionMode) {
                case RUN_ON_SAME: //the entire workflow is distributed on one node
                    classifyBySlaveState(wfc, ref);
                    break;
                case DISTRIBUTE_SUB_WORKFLOW: //subworkflows get distributed, so when not following a typical wf structure, make the entire thing execute as a Master command
                    // Workflows without controls use the node-state rule as in RUN_ON_SAME.
                    // Workflows with controls always become master commands, whatever the node
                    // state.
                    if (!hasWorkflowControls(wfc))
                    {
                        classifyBySlaveState(wfc, ref);
                    }
                    else
                    {
                        ref.setMasterCommand(true);
                    }
                    break;
                default: //other modes leave the reference unchanged
                    break;
            }
        }
        catch (Exception e)
        {
            logger.error("Unable to classify Workflow Execution", e);
        }
    }

    /**
     * EXECUTION_NODE always sets the flag and MASTER_NODE always clears it. SINGLE_SERVER clears
     * it only for a grid execution environment and otherwise leaves it as it was. Any other state
     * changes nothing.
     */
    private static void classifyBySlaveState(WorkflowCommandParameters parameters, ServerCommandReference ref) throws ServiceException
    {
        final ServerState serverState = SlaveNodeManagerImpl.getInstance().getServerState();
        switch (serverState)
        {
            case EXECUTION_NODE:
                // a workflow is running on a slave node: run all jobs (including scripting) as master jobs
                ref.setMasterCommand(true);
                break;
            case MASTER_NODE:
                // a workflow is running directly on the master node: set jobs as normal jobs
                ref.setMasterCommand(false);
                break;
            case SINGLE_SERVER:
                // a workflow is running on a single node: jobs for a grid execution environment are not master commands
                if (parameters.getExecutionEnvironment() instanceof ServerGridExecutionEnvironment)
                {
                    ref.setMasterCommand(false);
                }
                break;
        }
    }

    /**
     * A new BaseWorkflow is wrapped around the bean on every call, only so the transformation
     * facade manager can be asked about controls.
     */
    private static boolean hasWorkflowControls(WorkflowCommandParameters wfc)
    {
        WorkflowBean workflowBean = wfc.getWorkflowBean();
        BaseWorkflow workflow = new BaseWorkflow(workflowBean);
        return WorkflowTransformationFacadeManager.getInstance().hasControls(workflow);
    }
}
