/*
 * Reads and writes the import command settings of a workflow element, which are kept as algo
 * parameter beans on its external command reference. getImportCommandId reads the bean stored
 * under the unique importer key. setParameters registers the whole parameter set through
 * SubWorkflowServerTransformer, and addParameter converts and stores a single parameter.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.AlgoParameterBeanConverter;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.base.workflow.importer.AutomaticImportHandler;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.Map;

import org.slf4j.Logger;

/**
 * Base class for server side automatic import handlers. Stores the import command parameters
 * as algo parameter beans on the external command reference of a workflow element.
 */
public abstract class AutomaticImportServerHandlerBase implements AutomaticImportHandler 
{
    
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, AutomaticImportServerHandlerBase.class);

    @Override
    public String getImportCommandId(WorkflowElementBean input)
    {
        // The command id is the bean's first value, or null when the bean has no values; the bean
        // itself must be present under this key.
        String name = WorkflowBaseTool.getUniqueInputImporterCommandParameterKey();
        AlgoParameterBean bean = getAlgoParameterBean(input, name);
        if (!bean.getValues().isEmpty())
        {
            return (String)bean.getValues().get(0);
        }
        return null;
    }

    private ServerCommandAlgoParameters getServerCommandParameters(WorkflowElementBean workflowElementBean)
    {
        // Both casts require the element's parameters to be external ones whose command reference
        // holds ServerCommandAlgoParameters; anything else throws ClassCastException.
        WorkflowElementBeanParameterExternal externalParameters = (WorkflowElementBeanParameterExternal)workflowElementBean.getParameters();
        ServerCommandAlgoParameters commandParameters = (ServerCommandAlgoParameters)externalParameters.getWorkflowCommandReference().getCommandParameters();
        return commandParameters;
    }

    /** Looks up the algo parameter bean stored under the given key */
    private AlgoParameterBean getAlgoParameterBean(WorkflowElementBean workflowElementBean, String key)
    {
        Map<String, AlgoParameterBean> beanParameters = getServerCommandParameters(workflowElementBean).getAlgoBeanParameters();
        return beanParameters.get(key);
    }

    @Override
    public void setParameters(WorkflowElementBean importFileElement,
                               Algo selectedAlgo, AlgoParameters algoParameters)
    {
        // Passes the parameter values as a map, together with all keys of the selected algo.
        SubWorkflowServerTransformer.registerExternalCommand(importFileElement, algoParameters.asMap(),
                Keys.getAllKeys(selectedAlgo, algoParameters));
    }
    
    @Override
    public void addParameter(WorkflowElementBean importFileElement, String key, Parameter<?> parameter)
    {
        AlgoParameterBean bean = null;
        try
        {
            // A conversion failure is logged and the parameter is skipped, leaving the stored
            // beans unchanged.
            bean = AlgoParameterBeanConverter.toParameterBean(parameter, null);
        }
        catch (ServiceException ex)
        {
            logger.warn("Failed to create parameter bean for " + parameter, ex);
            return;
        }
        ServerCommandAlgoParameters parameters = getServerCommandParameters(importFileElement);
        Map<String, AlgoParameterBean> beanParameters = parameters.getAlgoBeanParameters();
        // Stores the bean under key in the map from getAlgoBeanParameters; an existing entry with
        // the same key is replaced.
        beanParameters.put(key, bean);
    }
}
