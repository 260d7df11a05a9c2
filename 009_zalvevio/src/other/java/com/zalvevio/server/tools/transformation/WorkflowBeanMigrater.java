/*
 * Migrates workflow definitions in place by filling in a role for every parameter of each internal
 * workflow element that has no roles yet. upgradeConfiguration10to11 visits each installed plugin
 * and passes the workflow bean of a template command holding WorkflowCommandParameters to
 * upgradeBean10to11, which visits every element. Parameters of ClcUrl type get ENDUSER and all
 * others get CREATOR. Elements whose role map is already non-empty are skipped, so a second run
 * changes nothing further.
 */
package com.zalvevio.server.tools.transformation;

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
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrl;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class WorkflowBeanMigrater {
    public static void upgradeConfiguration10to11(WorkflowConfiguration config) {//Upgrades workflows installed on the server
        for(InstalledWorkflowPlugin p : config.getInstalledWorkflowPlugins()) {
            ServerCommandParameters scp = p.getInstalledWorkflowCommand().getNewTemplateCommand().getCommandParameters();
            // Plugins whose template command carries any other parameter type are skipped.
            if(scp instanceof WorkflowCommandParameters) {
                WorkflowBean wb = ((WorkflowCommandParameters)scp).getWorkflowBean();
                upgradeBean10to11(wb);
            }
        }
    }

    public static void upgradeBean10to11(WorkflowBean bean) { //Upgrades the elements of a single workflow
        Collection<WorkflowElementBean> wecs = bean.getWorkflowElements();
        // A null element collection leaves the bean unchanged.
        if(wecs != null) {
            for(WorkflowElementBean wec : wecs) {
                ensureParameterRoles(wec);
            }
        }
    }

    private static void ensureParameterRoles(WorkflowElementBean wec) {
        if(wec.isInternal()) {
            Map<String, WorkflowRole> roles = wec.getParameterByRole();
            // Only a null or empty role map is rebuilt, so roles that are already present are
            // never overwritten.
            if(roles == null || roles.isEmpty()) {
                roles = buildParameterRoles(wec.getParameters());
                wec.setParameterByRole(roles);
            }
        }
    }

    
    /**
     * An external parameter yields roles only when its referenced command holds algo parameters.
     * An internal parameter's values are first converted to algo beans, with null passed as the
     * second argument. Any other type, including null, yields an empty map. For example, "input"
     * of ClcUrl type and "threshold" of another type give {input=ENDUSER, threshold=CREATOR}.
     */
    private static Map<String, WorkflowRole> buildParameterRoles(WorkflowElementBeanParameter webp) {
        Map<String, WorkflowRole> roles = new HashMap<String, WorkflowRole>();
        if(webp instanceof WorkflowElementBeanParameterExternal) {
            ServerCommandParameters scp = ((WorkflowElementBeanParameterExternal) webp).getWorkflowCommandReference().getCommandParameters();
            if(scp instanceof ServerCommandAlgoParameters) {
                Map<String, AlgoParameterBean> algoBeans = ((ServerCommandAlgoParameters)scp).getAlgoBeanParameters();
                putRolesFrom(algoBeans, roles);
            }
            return roles;
        }
        if(webp instanceof WorkflowElementBeanParameterInternal) {
            Map values = ((WorkflowElementBeanParameterInternal)webp).getInternalAlgoParameters();
            ServerAlgoParameterTransformer transformer = new ServerAlgoParameterTransformer();
            Map<String, AlgoParameterBean> algoBeans = transformer.createExternalApiBeansFrom(values, null);
            putRolesFrom(algoBeans, roles);
            return roles;
        }
        return roles;
    }

    private static void putRolesFrom(Map<String, AlgoParameterBean> algoBeans, Map<String, WorkflowRole> roles) {
        // Each key of the algo bean map is a parameter id and receives exactly one role, replacing
        // any earlier entry for the same id.
        for(Map.Entry<String, AlgoParameterBean> entry : algoBeans.entrySet()) {
            AlgoParameterBean bean = entry.getValue();
            String id = entry.getKey();
            AlgoParameterValueType type = bean.getValueType();
            if(type instanceof ValueTypeClcUrl) {
                roles.put(id, WorkflowRole.ENDUSER);
            } else {
                roles.put(id, WorkflowRole.CREATOR);
            }
        }
    }
}
