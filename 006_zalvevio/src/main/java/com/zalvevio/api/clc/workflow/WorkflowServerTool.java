/*
 * Loads the workflows installed on the server and registers each one as an action with a workbench
 * manager. registerWorkflowsFromServer fetches the workflow command references and the installed
 * plugin descriptors, then registers them inside Edt.executeAndWait. For each reference, the
 * external element, input and output parameters are converted to internal form, a BaseWorkflow is
 * built from the bean, and an action with an icon is registered. A workflow that fails is logged
 * and skipped. A ServiceException or an interruption ends the run, and the method returns whatever
 * was collected up to that point.
 */
package com.zalvevio.api.clc.workflow;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clientserver.session.facade.CommandReferenceDestiller;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.free.workbench.WorkflowActionFacade;
import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.api.server.transformation.ClientAlgoParameterTransformer;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.model.plugin.ThinPluginDescripterAttachment;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.activation.DataHandler;
import javax.swing.ImageIcon;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public final class WorkflowServerTool {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkflowServerTool.class.getSimpleName());

    /**
     * The class has only static members, so instances are never needed.
     */
    private WorkflowServerTool() { //Just Hide Constructor
    }

    /**
     * Registers all the workflows installed on the server.
     */
    static public Collection<Workflow> registerWorkflowsFromServer(WorkbenchManager manager) {
        // This collection is returned even when loading fails, so callers get an empty or partial
        // collection instead of an exception.
        Collection<Workflow> workflows = CreateList.of();
        try {
            // Both server lookups run on the calling thread before the executeAndWait block
            // starts.
            List<ServerCommandReference> serverCommandRefsLoaded = getInstalledWorkflows();
            List<ThinPluginDescriptor> installedPlugins = ServerFacadeImpl.getFacade().getInstalledPlugins();
            // The lambda adds to the captured workflows collection, so its results can be read
            // only after executeAndWait returns.
            Edt.executeAndWait(() -> {
                for (ServerCommandReference serverCommandReference : serverCommandRefsLoaded) {
                    ServerCommandParameters commandParameters = serverCommandReference.getCommandParameters();
                    try {
                        // A null result means the workflow was skipped because its bean id is
                        // empty or an action with that id already exists.
                        Workflow workflow = registerWorkflowFrom(commandParameters, serverCommandReference.getId(), manager, installedPlugins);
                        if (workflow != null) {
                            workflows.add(workflow);
                        }
                    } catch(Exception e1) {
                        LOGGER.error("Could not register the workflow, name=" + serverCommandReference.getName()+", ID=" + serverCommandReference.getId()+", version=" + serverCommandReference.getVersion(), e1);
                    }
                }
            });
        } catch (ServiceException | InterruptedException e) {
            LOGGER.error("", e);
        }

        return workflows;
    }

    static public List<ServerCommandReference> getInstalledWorkflows() throws ServiceException {
        return CommandReferenceDestiller.listWorkflows(ServerFacadeImpl.getFacade());
    }

    private static Workflow registerWorkflowFrom(ServerCommandParameters commandParameters, String serverComanndId, WorkbenchManager manager, List<ThinPluginDescriptor> installedPlugins) {

        // Any other parameter type throws ClassCastException, which the caller's loop catches and
        // logs.
        WorkflowCommandParameters workflowCommandParameters = (WorkflowCommandParameters) commandParameters;
        WorkflowBean serverWorkflowBean = workflowCommandParameters.getWorkflowBean();
        // Checking the id against existing actions makes repeated calls skip workflows that are
        // already registered instead of registering them twice.
        if (StringTools.isNotEmpty(serverWorkflowBean.getId()) && manager.getActionManager().getAction(serverWorkflowBean.getId()) == null) {
            // import the workflow params
            setParameters(serverWorkflowBean.getWorkflowElements());
            setParameters(serverWorkflowBean.getWorkflowInputs());
            setParameters(serverWorkflowBean.getWorkflowOutputs());

            // Create the workflow from the bean
            BaseWorkflow workflow = new BaseWorkflow(serverWorkflowBean);
            return registerWorkflow(workflow, serverComanndId, manager, installedPlugins);
        }
        return null;
    }

    private static Workflow registerWorkflow(Workflow workflow, String serverComanndId, WorkbenchManager manager, List<ThinPluginDescriptor> installedPlugins) {
        DefaultClcIcon clcIcon = getIcon(serverComanndId, installedPlugins);
        AlgoAction action = WorkflowActionFacade.getInstance().newServerInstalledWorkflow(workflow, serverComanndId, clcIcon);
        // This is a second duplicate check, on the action's class key, which can differ from the
        // bean id; if it is already taken, the workflow is still returned but nothing is
        // registered.
        if (manager.getActionManager().getAction(action.getClassKey()) == null) {
            // The action is initialised before it is registered, and the workflow manager and
            // facade are told only after registration.
            action.init(manager);
            manager.getActionManager().registerAction(action);
            manager.getWorkflowManager().serverWorkflowRegistered(workflow);
            WorkflowActionFacade.getInstance().registerWorkflowAction(action);
        }
        return workflow;
    }

    /**
     * Returns the icon attached to the first plugin descriptor whose id matches the command id and
     * whose attachment has a data handler. A null handler or an IOException moves the search on to
     * later plugins, and the built-in icon is used if none succeeds.
     */
    private static DefaultClcIcon getIcon(String serverComanndId, List<ThinPluginDescriptor> plugins) {
        for (ThinPluginDescriptor each : plugins) {

            if (each instanceof ThinPluginDescripterAttachment && each.getId().equals(serverComanndId)) {

                ThinPluginDescripterAttachment pa = (ThinPluginDescripterAttachment) each;
                DataHandler dataHandler = pa.getIconAttachment().dataHandler;
                if (dataHandler != null) {
                    try {
                        byte[] imageBytes = IOUtils.toByteArray(dataHandler.getInputStream());
                        return new DefaultClcIcon(new ImageIcon(imageBytes));
                    } catch (IOException e) {
                        LOGGER.warn("", e);
                    }
                }
            }
        }
        return new DefaultClcIcon("actions/installed_workflow_action");
    }

    /**
     * Converts the external parameters of each element to internal
     * algorithm parameters.
     */
    public static void setParameters(Collection<WorkflowElementBean> workflowElements) {
        for (WorkflowElementBean workflowElementBean : workflowElements) {
            WorkflowElementBeanParameterExternal externalParams = (WorkflowElementBeanParameterExternal) workflowElementBean.getParameters();
            workflowElementBean.setParameters(ClientAlgoParameterTransformer.createInternalFromExternal(externalParams));
        }
    }

}
