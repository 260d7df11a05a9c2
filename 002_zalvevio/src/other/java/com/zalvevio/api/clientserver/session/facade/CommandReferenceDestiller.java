/*
 * Picks workflow command references out of those a server facade has loaded, and extracts the
 * source and destination CLC URL parameters from command parameters. Both listWorkflows variants
 * use isSetupWorkflow as their filter. The threshold variant also asks the facade to qualify each
 * candidate through qualifies. getSources and getDestinations dispatch on the concrete parameter
 * type and recurse into batch jobs, so a batch yields the URLs of its nested commands joined in
 * their listed order. All methods are static and keep no state between calls.
 */
package com.zalvevio.api.clientserver.session.facade;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelInput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoDestination;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.batch.ServerBatchCommandParameters;
import com.zalvevio.client.thin.model.command.exporter.ServerExporterParameters;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.qualification.QualificationClassification;

import java.util.ArrayList;
import java.util.List;

public class CommandReferenceDestiller
{
    /**
     * Keeps the facade's load order. A reference is added only when its parameters are workflow
     * parameters whose bean has a non-empty id. An empty loaded set gives an empty list.
     */
    public static List<ServerCommandReference> listWorkflows(CLCServerFacade facade) throws ServiceException
    {
        List<ServerCommandReference> refs = new ArrayList<ServerCommandReference>();
        try
        {
            for (ServerCommandReference ref : facade.getServerCommandRefsLoaded())
            {
                if (isSetupWorkflow(ref))
                    refs.add(ref);
            }
            return refs;
        }
        catch (ServiceException e)
        {
            throw e;
        }
    }

    /**
     * Applies the same filter as the one-argument variant plus the qualification test.
     * isSetupWorkflow is evaluated first, so the facade is asked to qualify workflow references
     * only. A ServiceException while qualifying any reference ends the call without returning a
     * partial list.
     */
    public static List<ServerCommandReference> listWorkflows(CLCServerFacade facade, QualificationClassification threshold) throws ServiceException
    {
        List<ServerCommandReference> refs = new ArrayList<ServerCommandReference>();
        try
        {
            for (ServerCommandReference ref : facade.getServerCommandRefsLoaded())
            {
                try
                {
                    if (isSetupWorkflow(ref) && qualifies(facade, ref, threshold))
                        refs.add(ref);
                }
                catch (ServiceException e)
                {
                    throw e;
                }
            }
        }
        catch (ServiceException e)
        {
            throw e;
        }
        return refs;
    }

    /**
     * @return A list of CLCURLs pointing to the objects which the algorithm would process
     */
    public static List<ClcUrlParameter> getSources(ServerCommandParameters params)
    {
        List<ClcUrlParameter> retval = new ArrayList<ClcUrlParameter>();
        // Null parameters give an empty list rather than an exception. This also ends recursion
        // for a nested batch entry that has no parameters.
        if (params == null)
            return retval;

        // The algorithm and workflow branches build new ClcUrlParameter objects holding the same
        // resource name and URL. For an algorithm with two input channels of one object each, the
        // result has two entries in channel order.
        if (params instanceof ServerCommandAlgoParameters)
        {
            for (ServerAlgoChannelInput inputchannel : ((ServerCommandAlgoParameters) params).getServerAlgoInputChannels())
                for (ClcUrlParameter url : inputchannel.getChannelInputObjectReferences())
                    retval.add(new ClcUrlParameter(url.getResourceName(), url.getClcUrl()));
        }
        else if (params instanceof WorkflowCommandParameters)
        {
            for (ClcUrlParameter url : ((WorkflowCommandParameters) params).getServerWorkflowSource())
                retval.add(new ClcUrlParameter(url.getResourceName(), url.getClcUrl()));
        }
        else if (params instanceof ServerBatchCommandParameters)
        {
            // Each nested reference is resolved recursively, so a batch containing another batch
            // flattens into one list.
            for (ServerCommandReference ref : ((ServerBatchCommandParameters) params).getCommandRefs())
                retval.addAll(getSources(ref.getCommandParameters()));
        }
        else if (params instanceof ServerExporterParameters)
        {
            // Exporter parameters return the list from getObjectsToExport directly, without
            // building new parameter objects.
            return ((ServerExporterParameters) params).getObjectsToExport();
        }
        else
        {
            throw new UnsupportedOperationException("Only Algorithms, Workflows and Batch Jobs are currently supported");
        }
        
        return retval;
    }


    /**
     * @return A list of CLCURLs pointing to the destination of the algorithm's process
     */
    public static List<ClcUrlParameter> getDestinations(ServerCommandParameters params)
    {
        List<ClcUrlParameter> retval = new ArrayList<ClcUrlParameter>();

        if (params == null)
            return retval;

        if (params instanceof ServerCommandAlgoParameters)
        {
            // Each algorithm destination contributes one entry, in declaration order.
            for (ServerAlgoDestination dest : ((ServerCommandAlgoParameters) params).getServerAlgoDestinations())
            {
                ClcUrlParameter destUrl = dest.getDestination();
                retval.add(new ClcUrlParameter(destUrl.getResourceName(), destUrl.getClcUrl()));
            }
        }
        else if (params instanceof WorkflowCommandParameters)
        {
            WorkflowCommandParameters workflowParams = (WorkflowCommandParameters) params;
            // A workflow contributes exactly one entry, its single destination.
            ClcUrlParameter destUrl = workflowParams.getServerWorkflowDestination();
            retval.add(new ClcUrlParameter(destUrl.getResourceName(), destUrl.getClcUrl()));
        }
        else if (params instanceof ServerBatchCommandParameters)
        {
            // Batch entries recurse the same way as in getSources.
            for (ServerCommandReference ref : ((ServerBatchCommandParameters) params).getCommandRefs())
                retval.addAll(getDestinations(ref.getCommandParameters()));
        }
        else
        {
            // Exporter parameters have no branch here, unlike in getSources, so they reach this
            // exception along with every other unlisted type.
            throw new UnsupportedOperationException("Only Algorithms, Workflows and Batch Jobs are currently supported");
        }
        
        return retval;
    }

    private static boolean qualifies(CLCServerFacade facade, ServerCommandReference ref, QualificationClassification threshold)
            throws ServiceException
    {
        QualificationClassification classification = facade.qualify(ref).getExecutionQualification();
        try
        {
            // Passes when the reference's classification comes at or after the threshold in the
            // enum's declaration order. When the classification equals the threshold, the result
            // is true.
            return classification.ordinal() >= threshold.ordinal();
        }
        catch (ServiceException e)
        {
            throw e;
        }
    }

    private static boolean isSetupWorkflow(final ServerCommandReference ref)
    {
        ServerCommandParameters params = ref.getCommandParameters();
        // Only workflow parameters can pass. Any other parameter type, or a workflow bean whose id
        // StringTools.isNotEmpty rejects, yields false.
        if (params instanceof WorkflowCommandParameters)
        {
            WorkflowBean bean = ((WorkflowCommandParameters) params).getWorkflowBean();
            try
            {
                if (StringTools.isNotEmpty(bean.getId()))
                    return true;
            }
            catch (UnsupportedOperationException e)
            {
                throw e;
            }
        }
        return false;
    }
}
