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
import com.zalvevio.client.thin.model.qualification.QualificationReport;

import java.util.ArrayList;
import java.util.List;

/** 
 * Helpers for listing workflow commands and extracting sources and destinations of command parameters.
 */
public class CommandReferenceDestiller {

    /**
     * Return the subset of commands that are Workflow SETUP classes
     * @param facade the server facade
     * @return the setup workflow commands
     */
    public static List<ServerCommandReference> listWorkflows(CLCServerFacade facade) throws ServiceException {
        List<ServerCommandReference> result = new ArrayList<>();
        List<ServerCommandReference> allCmds = facade.getServerCommandRefsLoaded();
        for (ServerCommandReference serverCommandReference : allCmds) {
            if(isSetupWorkflow(serverCommandReference)){
                result.add(serverCommandReference);
            }
        }        
        return result;
    }

    /**
     * Return the subset of commands that are Workflow SETUP classes and reach the given qualification level
     * @param facade the server facade
     * @param minimalQualificationLevel the lowest accepted execution qualification
     * @return the qualifying setup workflow commands
     * @throws com.zalvevio.client.thin.model.exceptions.ServiceException
     */
    public static List<ServerCommandReference> listWorkflows(CLCServerFacade facade, QualificationClassification minimalQualificationLevel) throws ServiceException {
        List<ServerCommandReference> result = new ArrayList<>();
        List<ServerCommandReference> allCmds = facade.getServerCommandRefsLoaded();
        for (ServerCommandReference serverCommandReference : allCmds) {
            // Because && short-circuits, facade.qualify is called only for setup workflows, once
            // each.
            if(isSetupWorkflow(serverCommandReference) && qualifies(facade, serverCommandReference, minimalQualificationLevel)){
                result.add(serverCommandReference);
            }
        }        
        return result;
    }    
    
    /**
     * Return the input object references of the given command parameters
     * @param parameters the command parameters, may be null
     * @return the sources, or an empty list if parameters is null
     */
    public static List<ClcUrlParameter> getSources(ServerCommandParameters parameters) {
        List<ClcUrlParameter> result = new ArrayList<>();
        // Null parameters give an empty list; any non-null type not handled below throws.
        if(parameters!=null)
        if(parameters instanceof ServerCommandAlgoParameters){
            ServerCommandAlgoParameters acp = (ServerCommandAlgoParameters)parameters;
            List<ServerAlgoChannelInput> ics = acp.getServerAlgoInputChannels();
            for (ServerAlgoChannelInput ic : ics) {
                List<ClcUrlParameter> ciors = ic.getChannelInputObjectReferences();
                for (ClcUrlParameter clcUrlParameter : ciors) {
                    // Only name and URL are passed on into new entries.
                    result.add(new ClcUrlParameter(clcUrlParameter.getResourceName(), clcUrlParameter.getClcUrl()));
                }
            }
        }
        else if(parameters instanceof WorkflowCommandParameters)
        {
            WorkflowCommandParameters wcp = (WorkflowCommandParameters)parameters;
            List<ClcUrlParameter> ics = wcp.getServerWorkflowSource();
            for (ClcUrlParameter clcUrlParameter : ics) {
                result.add(new ClcUrlParameter(clcUrlParameter.getResourceName(), clcUrlParameter.getClcUrl()));
            }
        }else if(parameters instanceof ServerBatchCommandParameters){
            List<ServerCommandReference> cRefs = ((ServerBatchCommandParameters)parameters).getCommandRefs();
            for (ServerCommandReference scr : cRefs) {
                // Batches recurse into each command, so a batch containing an unsupported command
                // type throws.
                result.addAll(getSources(scr.getCommandParameters()));
            }
        }
        else if(parameters instanceof ServerExporterParameters){
            List<ClcUrlParameter> ics = ((ServerExporterParameters)parameters).getObjectsToExport();
            // The exporter's list is returned as getObjectsToExport gives it, not rebuilt into new
            // entries.
            result = ics;
        }
        else
        {
            throw new UnsupportedOperationException("Only Algorithms, Workflows and Batch Jobs are currently supported");
        }
        return result;
    }
    
    /**
     * Return the destinations, if there are any, if not then return the empty list
     * @param parameters the command parameters, may be null
     * @return ClcUrlParameter list, empty if parameters is null; unsupported parameter types cause an exception
     */
    public static List<ClcUrlParameter> getDestinations(ServerCommandParameters parameters) {
        List<ClcUrlParameter> result = new ArrayList<>();
        // Null parameters give an empty list; any other type, including exporter parameters,
        // reaches the final else and throws.
        if(parameters != null)
            if(parameters instanceof ServerCommandAlgoParameters){
                ServerCommandAlgoParameters acp = (ServerCommandAlgoParameters)parameters;
                List<ServerAlgoDestination> ics = acp.getServerAlgoDestinations();
                for (ServerAlgoDestination ic : ics) {
                    ClcUrlParameter clcUrlParameter = ic.getDestination();
                    result.add(new ClcUrlParameter(clcUrlParameter.getResourceName(), clcUrlParameter.getClcUrl()));
                }
            }
            else if(parameters instanceof WorkflowCommandParameters)
            {
                WorkflowCommandParameters wcp = (WorkflowCommandParameters)parameters;
                ClcUrlParameter clcUrlParameter = wcp.getServerWorkflowDestination();
                // A workflow must have a destination set, as its name and URL are read without a
                // check.
                result.add(new ClcUrlParameter(clcUrlParameter.getResourceName(), clcUrlParameter.getClcUrl()));
            }
            else if(parameters instanceof ServerBatchCommandParameters){
                List<ServerCommandReference> cRefs = ((ServerBatchCommandParameters)parameters).getCommandRefs();
                for (ServerCommandReference scr : cRefs) {
                    // Each batch command contributes the result of getSources.
                    result.addAll(getSources(scr.getCommandParameters()));
                }
            }
        else
        {
            throw new UnsupportedOperationException("Only Algorithms, Workflows and Batch Jobs are currently supported");
        }
        
        return result;
    }
    
    /**
     * Checks whether the execution qualification of the command reaches the given minimal level
     * @param facade the server facade
     * @param serverCommandReference the command to qualify
     * @param minimalQualificationLevel the lowest accepted execution qualification
     * @return true if the command's execution qualification is at least the minimal level
     * @throws com.zalvevio.client.thin.model.exceptions.ServiceException 
     */
    private static boolean qualifies(CLCServerFacade facade, ServerCommandReference serverCommandReference, QualificationClassification minimalQualificationLevel) throws ServiceException {
        // One qualification request to the server per call.
        QualificationReport q = facade.qualify(serverCommandReference);
        QualificationClassification executionQualification = q.getExecutionQualification();
        // Compares by declaration order of the enum constants, so reordering
        // QualificationClassification changes which levels pass.
        return executionQualification.ordinal() >= minimalQualificationLevel.ordinal();
    }
    
    /**
     * Return true if the command reference points to a concrete setup workflow
     * @param serverCommandReference the command to check
     * @return true for a workflow with a non-empty id
     */
    private static boolean isSetupWorkflow(ServerCommandReference serverCommandReference) {
        ServerCommandParameters commandParameters = serverCommandReference.getCommandParameters();
        if(commandParameters instanceof WorkflowCommandParameters){
            // A workflow parameter must carry a workflow bean; only a bean with a non-empty id
            // counts as a setup workflow.
            WorkflowBean serverWorkflowBean = ((WorkflowCommandParameters) commandParameters).getWorkflowBean();
            if(StringTools.isNotEmpty(serverWorkflowBean.getId())) return true;
        }
        return false;
    }

}
