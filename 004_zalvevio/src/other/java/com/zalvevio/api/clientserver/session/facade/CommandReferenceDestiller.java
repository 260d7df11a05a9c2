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

/**
 * Static helpers that pick setup workflows out of the server's loaded command references, and
 * collect the resource parameters a command reads from or writes to.
 */
public class CommandReferenceDestiller {

	/**
	 * This method lists all ServerCommandReferences that has an id set, which normally indicate that it is a SetupWorkflow. This method will ask the server for the entire Resource, so presumably this is slow for a large list of workflows. 
	 * 
	 * @param facade the server facade to read the command references from
	 * @return the SetupWorkflow references
	 * @throws ServiceException
	 */
	public static List<ServerCommandReference> listWorkflows(CLCServerFacade facade) throws ServiceException {

		// Read in all Workflows
		List<ServerCommandReference> loadedServerCommandRefs = facade.getServerCommandRefsLoaded();	

		/*
		 * Filter them, so we only take those that has a correct workflow id set.
		 */
		List<ServerCommandReference> result = new ArrayList<ServerCommandReference>();
		// Every reference loaded from the server is checked, so the cost grows with the total
		// number of commands, not just workflows.
		for (ServerCommandReference ref : loadedServerCommandRefs) {
			if (isSetupWorkflow(ref)) {
				result.add(ref);
			}
		}

		return result;
	}

	/**
	 * This method lists all ServerCommandReferences that has an id set, i.e. they are SetupWorkflows and can also be qualified equal or above the QualificationClassification global. This method will ask the server for the entire Resource, so presumably this is slow for a large list of workflows. 
	 * 
	 * @param facade the server facade to read the command references from
	 * @param global the lowest accepted qualification
	 * @return the qualifying SetupWorkflow references
	 * @throws ServiceException
	 */
	public static List<ServerCommandReference> listWorkflows(CLCServerFacade facade, QualificationClassification global) throws ServiceException {

		// Read in all Workflows
		List<ServerCommandReference> loadedServerCommandRefs = facade.getServerCommandRefsLoaded();	

		/*
		 * Filter them, so we only take those that has a correct workflow id set.
		 */
		List<ServerCommandReference> result = new ArrayList<ServerCommandReference>();
		for (ServerCommandReference ref : loadedServerCommandRefs) {
			// Because && short-circuits, the qualification round trip to the server happens only
			// for references that already pass the setup-workflow test.
			if (isSetupWorkflow(ref) && qualifies(facade, ref, global)) {
				result.add(ref);
			}
		}

		return result;
	}
	
	/**
	 * This method returns the list of CLC URL Parameters that has been interpreted as sources to the Command Datasource to export. 
	 * Includes, Algorithm input Channels, Workflow sources, Export source. 
	 * Only for ServerAlgo, ServerWorkflow, ServerBatch and ServerExporter Parameters currently.
	 * 
	 * @param parameters
	 * @return Resouces that are read from when executing this Algo or Workflow.
	 */
	public static List<ClcUrlParameter> getSources(ServerCommandParameters parameters) {

		// A null argument yields an empty, modifiable list rather than an exception.
		List<ClcUrlParameter> result = new ArrayList<ClcUrlParameter>();

		if (parameters == null) {
			return result;
		}

		if (parameters instanceof ServerCommandAlgoParameters) {

			ServerCommandAlgoParameters covertedParameters = (ServerCommandAlgoParameters) parameters;

			for (ServerAlgoChannelInput algoChannelInput : covertedParameters.getServerAlgoInputChannels()) {
				for (ClcUrlParameter gotSrc : algoChannelInput.getChannelInputObjectReferences()) {
					// Each entry is rebuilt from its resource name and CLC URL, so the result
					// holds new objects and later changes to it do not reach the channel's own
					// list.
					ClcUrlParameter addedSrc = new ClcUrlParameter(gotSrc.getResourceName(), gotSrc.getClcUrl());
					result.add(addedSrc);
				}
			}

		} else if (parameters instanceof WorkflowCommandParameters) {

			WorkflowCommandParameters covertedParameters = (WorkflowCommandParameters) parameters;

			for (ClcUrlParameter gotSrc : covertedParameters.getServerWorkflowSource()) {
				ClcUrlParameter addedSrc = new ClcUrlParameter(gotSrc.getResourceName(), gotSrc.getClcUrl());
				result.add(addedSrc);
			}
			
		} else if (parameters instanceof ServerBatchCommandParameters) {
			
			ServerBatchCommandParameters covertedParameters = (ServerBatchCommandParameters) parameters;
			
			for (ServerCommandReference commandRef : covertedParameters.getCommandRefs()) {
				// Recurses into each batched command, so nested batches flatten into one list; an
				// unsupported nested type makes the whole call throw.
				List<ClcUrlParameter> gotSource = getSources(commandRef.getCommandParameters());
				result.addAll(gotSource);
			}
			
		} else if (parameters instanceof ServerExporterParameters) {
			
			ServerExporterParameters covertedParameters = (ServerExporterParameters) parameters;
			
			// Unlike the other branches, entries are not rebuilt here; whatever list the exporter
			// getter returns is handed back as is.
			result = covertedParameters.getObjectsToExport();

		} else {
			// Any parameter type not matched above ends here.
			throw new UnsupportedOperationException("Only Algorithms, Workflows and Batch Jobs are currently supported");
		}

		return result;
	}
	
	/**
	 * This method returns the list of CLC URL Parameters that has been interpreted as destinations to the Command Datasource to import. 
	 * Includes, Algorithm output Channels, Workflow destination. 
	 * Only for ServerAlgo, ServerWorkflow and ServerBatch Parameters currently.
	 * 
	 * @param parameters
	 * @return Resouces that are written to when executing this Algo, Workflow or Batch.
	 */
	public static List<ClcUrlParameter> getDestinations(ServerCommandParameters parameters) {

		// A null argument yields an empty list; exporter parameters are not handled here and end
		// in the exception below.
		List<ClcUrlParameter> result = new ArrayList<ClcUrlParameter>();

		if (parameters == null) {
			return result;
		}

		if (parameters instanceof ServerCommandAlgoParameters) {

			ServerCommandAlgoParameters covertedParameters = (ServerCommandAlgoParameters) parameters;

			for (ServerAlgoDestination algoChannelInput : covertedParameters.getServerAlgoDestinations()) {
				ClcUrlParameter dst = algoChannelInput.getDestination();
				// Only the resource name and URL of each destination are carried into a new
				// parameter.
				ClcUrlParameter addedSrc = new ClcUrlParameter(dst.getResourceName(), dst.getClcUrl());
				result.add(addedSrc);
			}

		} else if (parameters instanceof WorkflowCommandParameters) {

			WorkflowCommandParameters covertedParameters = (WorkflowCommandParameters) parameters;

			// A workflow has exactly one destination, so this branch always adds a single entry.
			ClcUrlParameter dst = covertedParameters.getServerWorkflowDestination();
			ClcUrlParameter addedDst = new ClcUrlParameter(dst.getResourceName(), dst.getClcUrl());
			result.add(addedDst);
			
		} else if (parameters instanceof ServerBatchCommandParameters) {
			
			ServerBatchCommandParameters covertedParameters = (ServerBatchCommandParameters) parameters;
			
			for (ServerCommandReference commandRef : covertedParameters.getCommandRefs()) {
				// Same recursion as for sources; a batch holding an exporter command throws here.
				List<ClcUrlParameter> gotDestination = getDestinations(commandRef.getCommandParameters());
				result.addAll(gotDestination);
			}

		} else {
			throw new UnsupportedOperationException("Only Algorithms, Workflows and Batch Jobs are currently supported");
		}

		return result;
	}

	/*
	 * Check if the Workflow ServerCommandReference can be qualified equal or above the qualification global.
	 */
	private static boolean qualifies(CLCServerFacade facade, ServerCommandReference ref, QualificationClassification global) throws ServiceException{
		// Asks the server once per reference.
		QualificationClassification executionQualification = facade.qualify(ref).getExecutionQualification();
		// Relies on the enum being declared from lowest to highest qualification; an equal level
		// is accepted.
		if (executionQualification.ordinal() >= global.ordinal()) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * Checks all the requisites for a SetupWorkflow to be accepted.
	 */
	private static boolean isSetupWorkflow(ServerCommandReference ref) {
		
		ServerCommandParameters commandParameters = ref.getCommandParameters();
		
		// A null parameter object fails instanceof, so it counts as not a setup workflow.
		if (commandParameters instanceof WorkflowCommandParameters) {
			WorkflowCommandParameters casted = (WorkflowCommandParameters) commandParameters;
			WorkflowBean bean = casted.getWorkflowBean();
			// Only workflows whose bean carries a non-empty id are accepted.
			if (StringTools.isNotEmpty(bean.getId())) {
				return true;
			}
		}
		
		return false;
	}
}
