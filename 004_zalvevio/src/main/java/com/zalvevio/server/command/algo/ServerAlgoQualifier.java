/*
 * Grades an algo command reference on a ladder of QualificationClassification levels and records
 * the grade in a QualificationReportAlgo. The checks run in a fixed order: parameter validation
 * from the algo context, then whether sources and destinations are present, then whether every
 * referenced source and destination exists in the session. The first stage that fails sets the
 * level and stops the rest, so a report reaches LEVEL_06 only after all stages pass. A
 * ServiceException during validation is not thrown to the caller; it becomes a LEVEL_02 report
 * that carries a serialized copy of the exception.
 */
package com.zalvevio.server.command.algo;

import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelInput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoDestination;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoReference;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBeans;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.ParameterValidationType;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.qualification.QualificationClassification;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.client.thin.model.qualification.QualificationReportAlgo;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.command.ServerModelQualifier;
import com.zalvevio.server.model.CLCServerApplicationSession;

import java.util.List;
import java.util.Objects;

public class ServerAlgoQualifier extends ServerModelQualifier{
	
	/**
	 * Supplies the parameter validation result, which decides the first two possible outcomes.
	 */
	private ServerAlgoContext algoContext;
	/**
	 * Turns a caught ServiceException into a serializable form so it can travel inside the report.
	 */
	private ExceptionSerializer exceptionSerializer;

	public ServerAlgoQualifier(ServerAlgoContext algoContext) {
		this.algoContext = algoContext;
		exceptionSerializer = new ExceptionSerializer(BaseImplementationProvider.getDefault());
	}
	
	

	/**
	 * <p>
	 * We need to check
	 * <ul>
	 *   <li>Input and output parameters</li>
	 *   <li>Parameter fields</li>
	 * </ul>
	 */
	@Override
	public QualificationReport qualify(CLCServerApplicationSession sess, ServerCommandReference commandRef){
		// A new report is made for every call; the two fields are the only state shared between
		// qualifications.
		QualificationReportAlgo rep=new QualificationReportAlgo();
		qualifyParameters(commandRef,rep,sess);
		return rep;
	}

	/**
	 * @param commandRef the reference of the command to inspect
	 * @param rep the report to add checks to
	 * @param sess the server application session
	 */
	private void qualifyParameters(ServerCommandReference commandRef, QualificationReportAlgo rep, CLCServerApplicationSession sess) {
		try {
			AlgoParameterValidationBeans validationResult = algoContext.validateContext();
			rep.setParameterValidationResult(validationResult);
			// Missing is tested before Inconsistency and Invalid. A result that holds both kinds
			// is therefore graded LEVEL_02, the lower level, and no further checks run.
			if(validationResult.hasValidationType(new ParameterValidationType[]{ParameterValidationType.Missing})){
				rep.setExecutionQualification(QualificationClassification.LEVEL_02_QUALIFIES_COMMANDS);
				return;
			}
			// Parameters that are present but inconsistent or invalid stop at LEVEL_03. Only a
			// result with none of these three types reaches the source and destination checks.
			if(validationResult.hasValidationType(new ParameterValidationType[]{ParameterValidationType.Inconsistency, ParameterValidationType.Invalid})){
				rep.setExecutionQualification(QualificationClassification.LEVEL_03_QUALIFIES_PARAMETER_PRESENCE);
				return;
			}
			checkSourcesAndDestinations(commandRef,rep,sess);
		} catch (ServiceException ex) {
			
			ServerLoggers.serverLogger.warn("Could not validate Algo parameters for "+commandRef.getName()+".",ex);
			// An empty validation result is stored so the report still has a parameter validation
			// result on this failure path.
			rep.setParameterValidationResult(new AlgoParameterValidationBeans());
			rep.setExecutionQualification(QualificationClassification.LEVEL_02_QUALIFIES_COMMANDS);
			rep.setNonExecutionQualificationExplanation("An error prevented the parameter validation for "+commandRef.getName());
			rep.setQualificationEvaluationException(exceptionSerializer.createSerializableException(ex));
		}
		
	}

	private void checkSourcesAndDestinations(ServerCommandReference commandRef,QualificationReportAlgo rep, CLCServerApplicationSession sess) {
		// Throws ClassCastException unless the reference is a ServerCommandAlgoReference. Its
		// parameters must likewise be ServerCommandAlgoParameters.
		ServerCommandAlgoReference ref = (ServerCommandAlgoReference)commandRef;
		ServerCommandAlgoParameters parameters = (ServerCommandAlgoParameters)commandRef.getCommandParameters();
		List<ServerAlgoChannelInput> sources = parameters.getServerAlgoInputChannels();
		List<ServerAlgoDestination> destinations = parameters.getServerAlgoDestinations();
		// A null or empty source list passes only for an algo flagged as taking no input. Any
		// other algo is graded LEVEL_04; for example, an algo that expects input but arrives with
		// an empty list stops here.
		if(sources==null || sources.isEmpty()){
			if(ref.isNoInputAlgo()){
				//we are fine.
			} else {
				ServerLoggers.serverLogger.info("Missing source ("+Objects.toString(sources)+") for algo "+commandRef.getName());
				
				rep.setExecutionQualification(QualificationClassification.LEVEL_04_QUALIFIES_PARAMETER_COMPLETENESS);
				return;
			}
		}
		// Destinations are required for every algo; there is no exception like the one for
		// sources.
		if(destinations==null || destinations.isEmpty()){
			ServerLoggers.serverLogger.info("Missing destination ("+Objects.toString(destinations)+") for algo "+commandRef.getName());
			rep.setExecutionQualification(QualificationClassification.LEVEL_04_QUALIFIES_PARAMETER_COMPLETENESS);
			return;
		}
		
		
		//this tests the whole chain
		checkChannelsExist(commandRef,rep,sess);
	}
	
	

	private void checkChannelsExist(ServerCommandReference commandRef,QualificationReportAlgo rep, CLCServerApplicationSession sess) {
		ServerCommandAlgoParameters parameters = (ServerCommandAlgoParameters)commandRef.getCommandParameters();
		
		List<ServerAlgoChannelInput> serverSources = parameters.getServerAlgoInputChannels();
		List<ServerAlgoDestination> serverDestinations = parameters.getServerAlgoDestinations();
		// Every non-existing reference of every channel is added to the report's list rather than
		// stopping at the first, so the report names all missing items.
		for(ServerAlgoChannelInput channel:serverSources){
			List<ClcUrlParameter> invalidSources = createListOfNonExisting(channel.getChannelInputObjectReferences(), sess);
			rep.getMissingSourceOrDestination().addAll(invalidSources);
		}
		for(ServerAlgoDestination destination:serverDestinations){
			ClcUrlParameter destinationParam = destination.getDestination();
			if(!exists(destinationParam, sess)){
				rep.getMissingSourceOrDestination().add(destinationParam);
			}
			//NB: Compatibility references are not checked, should they be?
		}		
		// The grade depends only on whether the missing list is empty after both loops. For
		// example, one missing destination among three existing sources gives LEVEL_05.
		if(rep.getMissingSourceOrDestination().isEmpty()){
			rep.setExecutionQualification(QualificationClassification.LEVEL_06_QUALIFIES_EXECUTION);
		} else {
			rep.setExecutionQualification(QualificationClassification.LEVEL_05_QUALIFIES_SOURCE_AND_DESTINATION);
		}
		
	}
}
