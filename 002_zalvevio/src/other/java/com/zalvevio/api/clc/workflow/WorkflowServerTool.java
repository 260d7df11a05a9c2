/*
 * Registers the workflows installed on the server as workbench actions. It lists the server's
 * workflow references and converts each workflow bean's elements, inputs and outputs from external
 * to internal parameter form. It then wraps the bean in a BaseWorkflow and registers an action
 * whose icon comes from the matching plugin's attachment, or else a default icon. Workflows with
 * an empty id or an action that is already registered are skipped. A failure on one workflow is
 * logged without stopping the others.
 */
package com.zalvevio.api.clc.workflow;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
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
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.model.plugin.ThinPluginDescripterAttachment;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.swing.ImageIcon;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public final class WorkflowServerTool {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "WorkflowServerTool");

	private WorkflowServerTool() {
	}

	/**
	 * Returns the workflows that went through registration; if the server listing throws, the
	 * error is logged and the collection is returned as built so far.
	 */
	public static Collection<Workflow> registerWorkflowsFromServer(WorkbenchManager manager) {
		final Collection<Workflow> result = CreateList.of();
		try {
			for (ServerCommandReference int_reference : getInstalledWorkflows()) {
				final ServerCommandParameters commandParameters = int_reference.getCommandParameters();
				// The try sits inside the loop, so an exception from one workflow, including a
				// failed cast, skips only that workflow.
				try {
					final Workflow workflow = registerWorkflowFrom(commandParameters, int_reference.getId(), manager);
					// Null means the workflow was skipped because its id was empty or an action
					// with that id already exists.
					if (workflow != null) result.add(workflow);
				} catch (Exception e) {
					LOGGER.error("Could not register the workflow, name=" + int_reference.getName() +
							", ID=" + int_reference.getId() + ", version=" + int_reference.getVersion(), e);
				}
			}
		} catch (ServiceException e) {
			LOGGER.error("", e);
		}
		return result;

	}

	public static List<ServerCommandReference> getInstalledWorkflows() throws ServiceException {
		return CommandReferenceDestiller.listWorkflows(ServerFacadeImpl.getFacade());
	}

	/**
	 * Expects workflow command parameters, and any other type fails the cast; the reference id
	 * serves as the plugin id when looking up the icon.
	 */
	private static Workflow registerWorkflowFrom(ServerCommandParameters int_parameters, String pluginId, WorkbenchManager manager) {
		final WorkflowCommandParameters int_workflowCommandParameters = (WorkflowCommandParameters) int_parameters;

		final WorkflowBean workflowBean = int_workflowCommandParameters.getWorkflowBean();
		final String workflowId = workflowBean.getId();
		if (StringTools.isNotEmpty(workflowId)) {
			// Looking up the action by workflow id keeps a workflow that is already known from
			// being converted and registered again.
			if (manager.getActionManager().getAction(workflowId) == null) {
				// Converts the bean's parameter objects in place before the BaseWorkflow is built
				// from the same bean.
				setParameters(workflowBean.getWorkflowElements());
				setParameters(workflowBean.getWorkflowInputs());
				setParameters(workflowBean.getWorkflowOutputs());

				final BaseWorkflow workflow = new BaseWorkflow(workflowBean);
				return registerWorkflow(workflow, pluginId, manager);
			}
		}
		return null;
	}

	private static Workflow registerWorkflow(Workflow wf, String pluginId, WorkbenchManager manager) {
		final DefaultClcIcon workflowIcon = getIcon(pluginId);
		final AlgoAction action = WorkflowActionFacade.getInstance().newServerInstalledWorkflow(wf, pluginId, workflowIcon);
		// The second check uses the action's class key, and the workflow is returned whether or
		// not registration took place.
		if (manager.getActionManager().getAction(action.getClassKey()) == null) {
			// The action is initialised with the manager before it is registered, and only then
			// are the workflow manager and the facade told about it.
			action.init(manager);
			manager.getActionManager().registerAction(action);
			manager.getWorkflowManager().serverWorkflowRegistered(wf);
			WorkflowActionFacade.getInstance().registerWorkflowAction(action);
		}
		return wf;
	}

	/**
	 * Uses the first plugin with a matching id that carries an attachment and a data handler. Its
	 * bytes become an ImageIcon. A named default icon is used when no plugin matches, the handler
	 * is null, reading fails or the plugin listing fails.
	 */
	private static DefaultClcIcon getIcon(String pluginId) {
		try {
			final List<ThinPluginDescriptor> installedPlugins = ServerFacadeImpl.getFacade().getInstalledPlugins();
			for (ThinPluginDescriptor plugin : installedPlugins) {
				if (plugin instanceof ThinPluginDescripterAttachment && plugin.getId().equals(pluginId)) {
					final DataHandler dataHandler = ((ThinPluginDescripterAttachment) plugin).getIconAttachment().dataHandler;
					if (dataHandler != null) {
						try {
							final byte[] bytes = IOUtils.toByteArray(dataHandler.getInputStream());
							return new DefaultClcIcon(new ImageIcon(bytes));
						} catch (IOException e) {
							LOGGER.warn("", e);
						}
					}
				}
			}
		} catch (ServiceException e) {
			LOGGER.warn("", e);
		}
		return new DefaultClcIcon("actions/installed_workflow_action");
	}

	/**
	 * Replaces each bean's parameters in place, and every bean must currently hold the external
	 * form, or the cast fails.
	 */
	public static void setParameters(Collection<WorkflowElementBean> workflowElements) {
		for (WorkflowElementBean workflowElement : workflowElements) {
			workflowElement.setParameters(createFrom((WorkflowElementBeanParameterExternal) workflowElement.getParameters()));
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static WorkflowElementBeanParameterInternal createFrom(WorkflowElementBeanParameterExternal o) {
		final ServerCommandReference referencedAlgorithm = o.getWorkflowCommandReference();
		if (referencedAlgorithm == null) {
			return new WorkflowElementBeanParameterInternal();
		}
		final ServerCommandParameters int_commandParameters = referencedAlgorithm.getCommandParameters();

		if (int_commandParameters instanceof ServerCommandAlgoParameters) {
			final ServerCommandAlgoParameters int_serverCommandAlgoParameters = (ServerCommandAlgoParameters) int_commandParameters;
			final Map<String, AlgoParameterBean> algoBeanParameters = int_serverCommandAlgoParameters.getAlgoBeanParameters();
			final HashMap algoParameters = new HashMap();
			for (Map.Entry<String, AlgoParameterBean> entry : algoBeanParameters.entrySet()) {
				algoParameters.put(entry.getKey(), ClientAlgoParameterTransformer.createInternalFrom(entry.getValue()));
			}
			return WorkflowElementBeanParameterInternal.createFrom(algoParameters);
		} else {
			return new WorkflowElementBeanParameterInternal();
		}
	}

}
