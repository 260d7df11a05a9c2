/*
 * Upgrades stored workflow definitions from version 10 to 11 by giving each workflow element a map
 * from parameter id to role. The configuration entry point walks every installed workflow plugin
 * and upgrades the workflow bean inside each template command. Each element is then handled on its
 * own, and input/output actions and elements that already have a non-empty role map are left
 * alone. URL-valued parameters get the ENDUSER role and all other parameters get CREATOR.
 */
package com.zalvevio.server.tools.transformation;

import com.zalvevio.AlgoParameterBeanConverter;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.InstalledWorkflowPlugin;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.WorkflowConfiguration;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrl;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class WorkflowBeanMigrater {
    /**
     * Templates whose command parameters are not workflow command parameters are skipped without
     * change.
     */
    public static void upgradeConfiguration10to11(WorkflowConfiguration configuration) {
        for (InstalledWorkflowPlugin installedWorkflow : configuration.getInstalledWorkflowPlugins()) {
            ServerCommandParameters commandParameters =
                    installedWorkflow.getInstalledWorkflowCommand().getNewTemplateCommand().getCommandParameters();
            if (commandParameters instanceof WorkflowCommandParameters) {
                WorkflowBean bean = ((WorkflowCommandParameters) commandParameters).getWorkflowBean();

                upgradeBean10to11(bean);
            }
        }
    }

    /**
     * A workflow with a null element collection is left as it is.
     */
    public static void upgradeBean10to11(WorkflowBean workflowBean) {
        Collection<WorkflowElementBean> elements = workflowBean.getWorkflowElements();
        if (elements == null) {
            return;
        }
        for (WorkflowElementBean element : elements) {
            fillParameterByRole(element);
        }
    }

    /**
     * A null or empty role map is rebuilt, while a filled one is kept, so rerunning the upgrade
     * does not overwrite roles already set.
     */
    private static void fillParameterByRole(WorkflowElementBean elementBean) {
        if (WorkflowBaseTool.isInputOrOutputAction(elementBean.getClassKey())) {
            return;
        }
        Map<String, WorkflowRole> existing = elementBean.getParameterByRole();
        if (existing != null && !existing.isEmpty()) {
            return;
        }
        elementBean.setParameterByRole(buildParameterByRole(elementBean.getParameters()));
    }

    /**
     * External parameters take their roles from the referenced algorithm command's bean
     * parameters, and any other command type yields an empty map. Internal parameters are first
     * converted to API beans so both kinds go through the same role rule. Any other parameter kind
     * also gives an empty map.
     */
    private static Map<String, WorkflowRole> buildParameterByRole(WorkflowElementBeanParameter elementBeanParameter) {
        Map<String, WorkflowRole> parameterByRole = new HashMap<>();

        if (elementBeanParameter instanceof WorkflowElementBeanParameterExternal) {
            WorkflowElementBeanParameterExternal external = (WorkflowElementBeanParameterExternal) elementBeanParameter;
            ServerCommandParameters commandParameters = external.getWorkflowCommandReference().getCommandParameters();
            if (commandParameters instanceof ServerCommandAlgoParameters) {
                ServerCommandAlgoParameters algoParameters = (ServerCommandAlgoParameters) commandParameters;
                putRoles(algoParameters.getAlgoBeanParameters(), parameterByRole);
            }
        } else if (elementBeanParameter instanceof WorkflowElementBeanParameterInternal) {
            WorkflowElementBeanParameterInternal internal = (WorkflowElementBeanParameterInternal) elementBeanParameter;
            Map<String, Parameter<?>> parameters = internal.getInternalAlgoParameters();

            AlgoParameterBeanConverter algoParameterBeanConverter = new AlgoParameterBeanConverter();
            Map<String, AlgoParameterBean> algoBeanMap = algoParameterBeanConverter.convertParameters(parameters, null);

            putRoles(algoBeanMap, parameterByRole);
        }

        return parameterByRole;
    }

    /**
     * Puts one entry per parameter id, based only on the value type. For example, a parameter
     * typed ValueTypeClcUrl maps to ENDUSER, and a numeric one maps to CREATOR.
     */
    private static void putRoles(Map<String, AlgoParameterBean> algoParameterBeanMap, Map<String, WorkflowRole> parameterByRole) {
        for (Map.Entry<String, AlgoParameterBean> entry : algoParameterBeanMap.entrySet()) {
            AlgoParameterBean bean = entry.getValue();
            String id = entry.getKey();
            if (bean.getValueType() instanceof ValueTypeClcUrl) {
                parameterByRole.put(id, WorkflowRole.ENDUSER);
            } else {
                parameterByRole.put(id, WorkflowRole.CREATOR);
            }
        }
    }
}
