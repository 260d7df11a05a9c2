/*
 * Checks a workflow's URL parameters by walking its inputs and elements, reading each element's
 * command parameters, and testing every parameter whose value type is ValueTypeClcUrl but not
 * ValueTypeClcUrlFile. A mandatory parameter with no value list gets a "missing" failure. Each
 * ClcUrlParameter value of a mandatory parameter is parsed and resolved through UrlHelper with the
 * server session. Any parse, persistence, authentication or not-found error records a "missing or
 * cannot be accessed" failure for that element. Each failure is recorded through
 * WorkflowElementValidation.createFor(element).
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflow.validation.AbstractWorkflowValidation;
import com.zalvevio.api.clc.workflow.validation.WorkflowValidationObject;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrl;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrlFile;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;
import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.UrlHelper;

import java.util.List;
import java.util.Map;

/**
 * Validates that external parameters of a workflow are given.
 */
class WorkflowServerParameterValidation extends AbstractWorkflowValidation
{
    private final CLCServerApplicationSession session;
    /**
     * Replaced at the start of every doValidate call and returned at its end.
     */
    private WorkflowValidationObject validationResult;
    
    WorkflowServerParameterValidation(Workflow workflow, final CLCServerApplicationSession session)
    {
        super(workflow);
        this.session = session;
    }

    @Override
    protected WorkflowValidationObject doValidate()
    {
        // A new result object for each run, so results from an earlier validation are not carried
        // over.
        validationResult = new WorkflowValidationObject();
        for (WorkflowElement element : WorkflowBaseTool.getInputsAndElements(workflow))
            checkElementParameters(element);
        return validationResult;
    }

    private void checkElementParameters(WorkflowElement element)
    {
        // Both casts assume every element carries WorkflowElementBeanParameterExternal parameters
        // whose command parameters are ServerCommandAlgoParameters; any other type throws
        // ClassCastException.
        WorkflowElementBeanParameterExternal parameters = (WorkflowElementBeanParameterExternal) element.getParameters();
        ServerCommandAlgoParameters algoParameters = 
            (ServerCommandAlgoParameters) parameters.getWorkflowCommandReference().getCommandParameters();
        for (Map.Entry<String, AlgoParameterBean> entry : algoParameters.getAlgoBeanParameters().entrySet())
        {
            AlgoParameterValueType valueType = entry.getValue().getValueType();
            // File-URL parameters are skipped before the ValueTypeClcUrl test, so a value type
            // that is both is never checked.
            if (valueType instanceof ValueTypeClcUrlFile)
                continue;
            if (valueType instanceof ValueTypeClcUrl)
            {
                checkParameterBean(element, entry.getValue());
            }
        }
    }

    private void checkParameterBean(WorkflowElement element, AlgoParameterBean bean)
    {
        List<?> values = bean.getValues();
        // Only mandatory beans are checked. A non-null list is inspected value by value, while a
        // null list is reported as missing. An empty list reports nothing, and optional beans are
        // ignored whether or not they have values.
        if (values != null && bean.isMandatory())
        {
            // Values that are not ClcUrlParameter are skipped without a report.
            for (Object value : values)
                if (value instanceof ClcUrlParameter)
                    checkClcUrlParameter(element, (ClcUrlParameter) value);
        }
        else if (bean.isMandatory())
        {
            WorkflowValidationObject.WorkflowElementValidation.createFor(element).
                addFailedValidation(bean.getOption() + " is missing");
        }
    }
    
    private void checkClcUrlParameter(WorkflowElement element, ClcUrlParameter clcUrlParameter)
    {
        try
        {
            String clcUrlString = clcUrlParameter.getClcUrl();
            // A null URL string passes silently; only a present URL is parsed and resolved.
            if (clcUrlString != null)
            {
                ClcObjectUrl clcUrl = ClcObjectUrl.valueOf(clcUrlString);
                // The resolved object is discarded; the call serves only as an access check, and
                // failure shows up as one of the exceptions caught below.
                UrlHelper.getFrom(clcUrl, session);
            }
        }
        catch (InvalidClcUrlException e)
        {
            // All four caught exceptions lead to the same report; any other exception propagates
            // out of doValidate.
            reportUnavailableUrl(element, clcUrlParameter);
        }
        catch (PersistenceException e)
        {
            reportUnavailableUrl(element, clcUrlParameter);
        }
        catch (AuthenticationFailureException e)
        {
            reportUnavailableUrl(element, clcUrlParameter);
        }
        catch (ObjectNotFoundException e)
        {
            reportUnavailableUrl(element, clcUrlParameter);
        }
    }

    /**
     * The message names the parameter's resource name, not its option name as the
     * missing-parameter report does.
     */
    private void reportUnavailableUrl(WorkflowElement element, ClcUrlParameter clcUrlParameter)
    {
        WorkflowValidationObject.WorkflowElementValidation.createFor(element).
            addFailedValidation(clcUrlParameter.getResourceName() + " is missing or cannot be accessed");
    }
}
