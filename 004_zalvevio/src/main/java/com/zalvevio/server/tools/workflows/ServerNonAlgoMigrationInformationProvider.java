/*
 * Base for migrating workflow elements whose target has no channels. It reports empty input and
 * output handler lists and lets a subclass supply the parameter interpreter. The constructor
 * resets the new parameters to the interpreter's defaults and reads the old ones from the
 * element's stored parameters. setParameters writes the chosen set back onto the element.
 */
package com.zalvevio.server.tools.workflows;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.migration.MigrationInformationProvider;
import com.zalvevio.api.clc.workflows.BaseWorkflowElement;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;

import java.util.Collection;

public abstract class ServerNonAlgoMigrationInformationProvider implements MigrationInformationProvider{

    private final BaseWorkflowElement workflowElement;
    /**
     * Filled with defaults once in initialize; the reference never changes afterwards.
     */
    private final AlgoParameters newAlgoParameters = new AlgoParameters();
    private AlgoParameters oldAlgoParameters = new AlgoParameters();

    public ServerNonAlgoMigrationInformationProvider(BaseWorkflowElement workflowElement) {
        this.workflowElement = workflowElement;
        // The abstract getParameterInterpreter is called from here, before any subclass field is
        // assigned, so implementations must not depend on their own fields.
        initialize();
    }

    @Override
    public final Collection<? extends WorkflowHandler> getOutputHandlers() {
        return CreateList.of();
    }

    @Override
    public final Collection<? extends WorkflowHandler> getInputHandlers() {
        return CreateList.of();
    }

    @Override
    public Collection<Key<?>> getParameterKeys() {
        // Keys come from a fresh interpreter over the default-filled new parameters.
        return getParameterInterpreter(newAlgoParameters).getKeyObjects();
    }

    protected abstract AlgoParametersInterpreter getParameterInterpreter(AlgoParameters parameters);

    @Override
    public final AlgoParameters getNewAlgoParameters() {
        return newAlgoParameters;
    }

    @Override
    public final AlgoParameters getOldAlgoParameters() {
        return oldAlgoParameters;
    }

    @Override
    public final void setParameters(AlgoParameters parameters) {
        workflowElement.setParameters(WorkflowElementBeanParameterInternal.createFrom(parameters));
    }

    private void initialize()  {
        getParameterInterpreter(newAlgoParameters).setToDefault();
        final WorkflowElementBeanParameter params = workflowElement.getParameters();
        if (params instanceof WorkflowElementBeanParameterInternal) {
            // Internal parameters are restored from their map into the existing empty set.
            oldAlgoParameters.restoreFromMap(((WorkflowElementBeanParameterInternal) params).getInternalAlgoParameters());
        } else if (params instanceof WorkflowElementBeanParameterExternal) {
            final ServerCommandParameters commandParameters = ((WorkflowElementBeanParameterExternal) params).getWorkflowCommandReference().getCommandParameters();
            if (commandParameters instanceof ServerCommandAlgoParameters) {
                // External parameters reuse the algo provider's bean conversion; any other
                // parameter form leaves the old set empty.
                oldAlgoParameters = ServerCommandMigrationInformationProvider.transformExternalApiBeansToAlgoParameters((ServerCommandAlgoParameters)commandParameters);
            }
        }
    }
}
