/*
 * Qualifies a workflow command by qualifying each workflow element, input and output as a child
 * report, then capping the workflow's execution qualification by both workflow-level checks and
 * the children's levels. qualify creates the workflow report and evaluateWorkflow fills it.
 * qualifyChildElements must run first, because it fills the shared report-to-level map and returns
 * whether every input's objects were acceptable, and the workflow-level decision uses both. Each
 * child also yields a role summary saying which workflow role owns its missing, invalid or
 * inconsistent parameters, and these are merged into one summary on the workflow report. Any
 * exception during evaluation disqualifies the whole workflow.
 */
package com.zalvevio.server.command.workflow;

import static com.zalvevio.api.base.util.StringTools.isEmptyOrNull;
import static com.zalvevio.api.clc.workflow.util.WorkflowBaseTool.isInputAction;
import static com.zalvevio.api.clc.workflow.util.WorkflowBaseTool.isInputOrOutputAction;
import static com.zalvevio.api.clc.workflows.bean.WorkflowRole.NONE;
import static com.zalvevio.client.thin.model.qualification.QualificationClassification.LEVEL_00_DISQUALIFIED;
import static com.zalvevio.client.thin.model.qualification.QualificationClassification.LEVEL_01_QUALIFIES_MODEL;
import static com.zalvevio.client.thin.model.qualification.QualificationClassification.LEVEL_04_QUALIFIES_PARAMETER_COMPLETENESS;
import static com.zalvevio.client.thin.model.qualification.QualificationClassification.LEVEL_05_QUALIFIES_SOURCE_AND_DESTINATION;
import static com.zalvevio.client.thin.model.qualification.QualificationClassification.LEVEL_06_QUALIFIES_EXECUTION;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.workflow.WorkflowHandler.ConnectedType;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;
import com.zalvevio.api.clc.workflows.bean.WorkflowHandlerBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrl;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.ParameterValidationType;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.qualification.QualificationClassification;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.client.thin.model.qualification.QualificationReportAlgo;
import com.zalvevio.client.thin.model.qualification.QualificationReportWorkflow;
import com.zalvevio.client.thin.model.qualification.ServerCommandIdentifier;
import com.zalvevio.client.thin.model.qualification.WorkflowReportCommons;
import com.zalvevio.client.thin.model.qualification.WorkflowRoleCommons;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.command.ServerModelQualifier;
import com.zalvevio.server.managers.ServerCommandManagerImpl;
import com.zalvevio.server.model.CLCServerApplicationSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class WorkflowCommandQualifier extends ServerModelQualifier {
	
	/**
	 * Result of checking an input action's URL parameters; only permissible outcomes let the
	 * workflow keep qualifying for execution, so NOT_SET and MISSING count against it.
	 */
	private enum MissingInputObjectsOutcome {
		
		NOT_SET(false),
		NOT_SET_NOT_MANDATORY(true),
		MISSING(false),
		SET(true)
		;
		
		private final boolean permissible;
		
		private MissingInputObjectsOutcome(final boolean permissible) {
			this.permissible = permissible;
		}
		
		public boolean isPermissible() {
			return permissible;
		}
		
	}
	
	/**
	 * Evaluation failures are not thrown: evaluateWorkflow catches every Exception and records it
	 * on the returned report.
	 */
	@Override
	public QualificationReport qualify(final CLCServerApplicationSession appSession, final ServerCommandReference serverCommandReference) {
		
		final QualificationReportWorkflow qrWorkflow = new QualificationReportWorkflow();
		evaluateWorkflow(serverCommandReference, qrWorkflow, appSession);
		return qrWorkflow;
	}
	
	private void evaluateWorkflow(final ServerCommandReference serverCommandReference, final QualificationReportWorkflow qrWorkflow, final CLCServerApplicationSession appSession) {
		
		try {
			// The cast throws if the command is not a workflow command; the catch below then marks
			// the report LEVEL_00_DISQUALIFIED.
			final WorkflowCommandParameters wkfParams = (WorkflowCommandParameters)serverCommandReference.getCommandParameters();
			// Filled by qualifyChildElements with the level each child report allows, then read by
			// applyExecutionQualification.
			final Map<QualificationReport, QualificationClassification> qrToMaxLvlMap = CreateMap.of();
			final boolean argsOk = qualifyChildElements(wkfParams, qrWorkflow, appSession, qrToMaxLvlMap);
			final List<ClcUrlParameter> serverWorkflowSource = wkfParams.getServerWorkflowSource();
			final ClcUrlParameter serverWorkflowDestination = wkfParams.getServerWorkflowDestination();
			final QualificationClassification maxLevelAllowedByModel;
			// The model level is LEVEL_01 without a workflow id. With a destination URL and either
			// source URLs or acceptable inputs it is LEVEL_06 or LEVEL_05; otherwise it is
			// LEVEL_04. Example: acceptable inputs plus a destination the inherited check finds
			// gives LEVEL_06 even with no source URLs, since sourceExists is then not called.
			if (hasMissingWorkflowId(wkfParams)) {
				maxLevelAllowedByModel = LEVEL_01_QUALIFIES_MODEL;
			} else if((hasClcUrls(serverWorkflowSource) || argsOk) && isClcUrlPresent(serverWorkflowDestination)) {
				maxLevelAllowedByModel = ((argsOk || sourceExists(wkfParams, appSession)) && destinationExists(wkfParams, appSession)) ?
						LEVEL_06_QUALIFIES_EXECUTION :
						LEVEL_05_QUALIFIES_SOURCE_AND_DESTINATION
					;
			} else {
				maxLevelAllowedByModel = LEVEL_04_QUALIFIES_PARAMETER_COMPLETENESS;
			}
			applyExecutionQualification(qrWorkflow, maxLevelAllowedByModel,qrToMaxLvlMap);
		} catch(Exception ex) {
			// Child reports added before the failure stay on the report; only the exception and
			// the disqualified level are set here.
			qrWorkflow.setQualificationEvaluationException(new ExceptionSerializer(BaseImplementationProvider.getInstance()).createSerializableException(ex));
			qrWorkflow.setExecutionQualification(LEVEL_00_DISQUALIFIED);
		}
	}

	private boolean hasMissingWorkflowId(final WorkflowCommandParameters wkfParams) {
		return isEmptyOrNull(wkfParams.getWorkflowBean().getId());
	}

	private boolean isClcUrlPresent(final ClcUrlParameter serverWorkflowDestination) {
		return
			serverWorkflowDestination != null && serverWorkflowDestination.getClcUrl() != null &&
			!serverWorkflowDestination.getClcUrl().isEmpty()
		;
	}

	private boolean hasClcUrls(final List<ClcUrlParameter> serverWorkflowSource) {
		return serverWorkflowSource != null && !serverWorkflowSource.isEmpty();
	}
	
	/**
	 * Combines the model level with the lowest child level, compared by ordinal. If that child
	 * limit is at least LEVEL_04, the model level is used unchanged; otherwise the lower ordinal
	 * of the two wins. Example: children allowing LEVEL_04 and LEVEL_06 give a child limit of
	 * LEVEL_04, so a model level of LEVEL_06 is applied as is; a child whose level lies below both
	 * LEVEL_04 and the model level imposes its own level.
	 */
	private void applyExecutionQualification(final QualificationReportWorkflow qrWkf, final QualificationClassification maxAllowedLvl, final Map<QualificationReport, QualificationClassification> qrToMaxLvlMap){
		
		// Starts at LEVEL_06 and only decreases, so with no children the model level is applied.
		int maxPossibleLevel = QualificationClassification.LEVEL_06_QUALIFIES_EXECUTION.ordinal();
		final List<QualificationReport> childQualificationReports = qrWkf.getChildQualificationReports();
		for( final QualificationReport childQualificationReport : childQualificationReports ) {
			final QualificationClassification levelAllowedByChild = qrToMaxLvlMap.get(childQualificationReport);
			// a child without a recorded level limits the workflow to the model level, otherwise the lowest child level is kept
			if( levelAllowedByChild == null ) {
				maxPossibleLevel = QualificationClassification.LEVEL_01_QUALIFIES_MODEL.ordinal();
				break;
			}
			if( levelAllowedByChild.ordinal() < maxPossibleLevel ) {
				maxPossibleLevel = levelAllowedByChild.ordinal();
			}
		}
		if( maxPossibleLevel >= QualificationClassification.LEVEL_04_QUALIFIES_PARAMETER_COMPLETENESS.ordinal() ) {
			qrWkf.setExecutionQualification(maxAllowedLvl);
		} else if( maxAllowedLvl.ordinal() <= maxPossibleLevel ) {
			qrWkf.setExecutionQualification(maxAllowedLvl);
		} else {
			// Maps the ordinal back to its constant; it always came from a constant of this enum.
			qrWkf.setExecutionQualification(QualificationClassification.values()[maxPossibleLevel]);
		}
	}
	
	/**
	 * Input and output actions are judged here rather than through the command manager: outputs
	 * allow LEVEL_06, inputs drop to LEVEL_04 when their objects are not permissible. Each report
	 * is appended to the workflow report, its role summary is stored under the element id and
	 * merged into the workflow-wide summary. Returns false if any input's objects are not
	 * permissible; other children never change the result.
	 */
	private boolean qualifyChildElements(final WorkflowCommandParameters wkfParams, final QualificationReportWorkflow qrWorkflow, final CLCServerApplicationSession appSession, final Map<QualificationReport, QualificationClassification> qrToMaxLvlMap) {
		
		final WorkflowBean wkfBean = wkfParams.getWorkflowBean();
		// Order is elements, then inputs, then outputs, which is also the order of the child
		// reports.
		final Collection<WorkflowElementBean> workflowElements = collectWorkflowElements(wkfBean);
		final WorkflowRoleCommons commonParamRoles = new WorkflowRoleCommons();
		boolean qualifiesAsExecution = true;
		for( final WorkflowElementBean workflowElementBean : workflowElements ) {
			final QualificationReport qReport;
			WorkflowRoleCommons childParamRoles = new WorkflowRoleCommons();
			final WorkflowElementBeanParameter workflowElementBeanParameter = workflowElementBean.getParameters();
			if( workflowElementBeanParameter instanceof WorkflowElementBeanParameterExternal ) {
				final WorkflowElementBeanParameterExternal externalParam = (WorkflowElementBeanParameterExternal)workflowElementBeanParameter;
				final ServerCommandReference childServerCommandReference = externalParam.getWorkflowCommandReference();
				if( isInputOrOutputAction(workflowElementBean.getClassKey()) ) {
					qReport = new QualificationReport();
					final List<AlgoParameterValidationBean> validationBeans = CreateList.of();
					QualificationClassification isInputOk = LEVEL_06_QUALIFIES_EXECUTION;
					if( isInputAction(workflowElementBean.getClassKey()) ) {
						final ServerCommandReference inpObjRef = externalParam.getWorkflowCommandReference();
						// Throws ClassCastException if an input's command parameters are not algo
						// parameters; evaluateWorkflow turns that into a disqualification.
						final ServerCommandAlgoParameters algoParameters = (ServerCommandAlgoParameters)inpObjRef.getCommandParameters();
						final Map<String, AlgoParameterBean> algoBeanParameters = algoParameters.getAlgoBeanParameters();
						final MissingInputObjectsOutcome missing = checkMissingInputObjects(appSession, algoBeanParameters);
						if( !missing.isPermissible() ) {
							ServerLoggers.serverLogger.info("Missing objects (" + algoBeanParameters.toString()+ ") for input " + workflowElementBean.getName());
							// The validation names every parameter key of the input, so
							// computeRoleCommons turns it into a missing-parameter role.
							validationBeans.add(createMissingInputValidation(algoBeanParameters));
							isInputOk = LEVEL_04_QUALIFIES_PARAMETER_COMPLETENESS;
							qualifiesAsExecution = false;
						}
					}
					final Collection<String> inWkfParamConIDs = findParameterConnectionIds(wkfBean, workflowElementBean);
					// No evaluation exception is passed, so the missing role starts at NONE and
					// only the validation above can change it.
					childParamRoles = computeRoleCommons(workflowElementBean, null, validationBeans, inWkfParamConIDs);
					qReport.setExecutionQualification(isInputOk);
					qReport.setQualifiedCommand(new ServerCommandIdentifier(childServerCommandReference));
					qrToMaxLvlMap.put(qReport, isInputOk);
				} else {
					// Reports that are not algo reports keep the empty role summary and get no map
					// entry, so applyExecutionQualification caps the workflow at LEVEL_01.
					qReport = ServerCommandManagerImpl.getInstance().qualify(appSession, childServerCommandReference);
					if( qReport instanceof QualificationReportAlgo ) {
						childParamRoles = qualifyAlgoElement(qrToMaxLvlMap, wkfBean, workflowElementBean, qReport);
					} 
				}
			} else {
				qReport = new QualificationReport();
				// This report is LEVEL_00 but, lacking a map entry, caps the workflow at LEVEL_01
				// rather than LEVEL_00.
				qReport.setQualifiedCommand(new ServerCommandIdentifier(workflowElementBean.getCommandId(), workflowElementBean.getName(), workflowElementBean.getVersion(),"", "", ""));
				qReport.setExecutionQualification(LEVEL_00_DISQUALIFIED);
				qReport.setNonExecutionQualificationExplanation("Unsupported or missing WorkflowElementBeanParameter");
			}
			mergeRoleCommons(commonParamRoles, childParamRoles);
			qrWorkflow.getChildQualificationReports().add(qReport);
			final WorkflowReportCommons wkfReportData = new WorkflowReportCommons();
			wkfReportData.setQualificationReport(qReport);
			wkfReportData.setWorkflowRoleCommons(childParamRoles);
			// Keyed by element id, so a later element with the same id replaces the earlier entry.
			qrWorkflow.getWorkflowBeanIdCommonsMap().put(workflowElementBean.getId(), wkfReportData);
		}
		qrWorkflow.setWorkflowParameterCommons(commonParamRoles);
		return qualifiesAsExecution;
	}

	/**
	 * Copies into a new list so this method leaves the bean's own collections unchanged.
	 */
	private Collection<WorkflowElementBean> collectWorkflowElements(final WorkflowBean wkfBean) {
		final Collection<WorkflowElementBean> workflowElements = new ArrayList<>();
		workflowElements.addAll(wkfBean.getWorkflowElements());
		workflowElements.addAll(wkfBean.getWorkflowInputs());
		workflowElements.addAll(wkfBean.getWorkflowOutputs());
		return workflowElements;
	}

	/**
	 * When no inconsistent, invalid or missing parameter is attributed to a role (all three NONE),
	 * the child allows LEVEL_04; otherwise it allows whatever level the algo report itself
	 * reached.
	 */
	private WorkflowRoleCommons qualifyAlgoElement(final Map<QualificationReport, QualificationClassification> qrToMaxLvlMap, final WorkflowBean wkfBean, final WorkflowElementBean workflowElementBean, final QualificationReport qReport) {
		
		final QualificationReportAlgo qrAlgo = (QualificationReportAlgo)qReport;
		final Collection<AlgoParameterValidationBean> validationBeans = qrAlgo.getParameterValidationResult().getValidations();
		final Collection<String> inWkfParamConIDs = findParameterConnectionIds(wkfBean, workflowElementBean);
		final WorkflowRoleCommons wrc = computeRoleCommons(workflowElementBean, qrAlgo.getQualificationEvaluationException(), validationBeans, inWkfParamConIDs);
		if( wrc.getLowestCommonDenominatorInconsistentParameters() == NONE && wrc.getLowestCommonDenominatorInvalidParameters() == NONE && wrc.getLowestCommonDenominatorMissingParameters() == NONE ) {
			qrToMaxLvlMap.put(qReport, LEVEL_04_QUALIFIES_PARAMETER_COMPLETENESS);
		} else {
			qrToMaxLvlMap.put(qReport, qReport.getExecutionQualification());
		}
		return wrc;
	}

	/**
	 * Only ClcUrl-typed parameters are inspected. The outcome starts at NOT_SET and each such
	 * parameter may overwrite it, so the last one with values or marked optional decides, while an
	 * empty mandatory one leaves it unchanged. Example: a first parameter with one existing URL
	 * sets SET, a second empty mandatory one keeps SET, so the result is permissible. Any URL
	 * found non-existing returns MISSING at once; an empty map, or one without ClcUrl parameters,
	 * yields NOT_SET.
	 */
	private MissingInputObjectsOutcome checkMissingInputObjects(final CLCServerApplicationSession appSession, final Map<String, AlgoParameterBean> algoBeanParameters) {
		final MissingInputObjectsOutcome res;
		final Collection<AlgoParameterBean> values = algoBeanParameters.values();
		if( values.size() == 0 ) {
			res = MissingInputObjectsOutcome.NOT_SET;
		} else {
			MissingInputObjectsOutcome currentPermissibleOutcome = MissingInputObjectsOutcome.NOT_SET;
			for( final AlgoParameterBean aBean : values ) {
				if( aBean.getValueType() instanceof ValueTypeClcUrl ) {
					final List<Object> values2 = aBean.getValues();
					if( !values2.isEmpty()) {
						currentPermissibleOutcome = MissingInputObjectsOutcome.SET;
					}else if( ! aBean.isMandatory() ) {
						currentPermissibleOutcome = MissingInputObjectsOutcome.NOT_SET_NOT_MANDATORY;
					}
					final List<ClcUrlParameter> urlParams = new ArrayList<>(values2.size());
					for( final Object val : values2 ) {
						if( val instanceof ClcUrlParameter ) {
							urlParams.add((ClcUrlParameter) val);
						}else {
							// A value that is not a ClcUrlParameter aborts qualification; the
							// exception reaches evaluateWorkflow's catch.
							throw new IllegalArgumentException("Expected instances of " + ClcUrlParameter.class.getName() + ", got " + val + " of type " + val.getClass().getName());
						}
					}
					final List<ClcUrlParameter> missingi = createListOfNonExisting(urlParams, appSession);
					if( missingi.size() > 0 ) {
						return MissingInputObjectsOutcome.MISSING;
					}
				}
			}
			res = currentPermissibleOutcome;
		}
		return res;
	}

	/**
	 * Keys the validation by all of the input's parameters, not only those lacking values.
	 */
	private AlgoParameterValidationBean createMissingInputValidation(final Map<String, AlgoParameterBean> algoBeanParameters) {
		
		final AlgoParameterValidationBean validationBean = new AlgoParameterValidationBean();
		validationBean.setKeyIDs(algoBeanParameters.keySet());
		validationBean.setValidation("Input value is missing");
		validationBean.setValidationType(ParameterValidationType.Missing);
		return validationBean;
	}

	/**
	 * Collects the handler ids of connections that end at this element through a parameter
	 * channel; such parameters are fed by the workflow, so computeRoleCommons does not count them
	 * as missing. Targets are compared with equals on the element bean.
	 */
	private static Collection<String> findParameterConnectionIds(final WorkflowBean wkfBean, final WorkflowElementBean childWkf) {
		final Collection<String> inWkfParamConIDs = CreateList.of();
		for( final WorkflowConnectionBean wCB : wkfBean.getWorkflowConnections() ) {
			if( wCB.getTarget().equals(childWkf) ) {
				final WorkflowHandlerBean inputChannelReference = wCB.getInputChannelReference();
				if(inputChannelReference.getConnectedType().equals(ConnectedType.PARAMETER.toString()) ) {
					inWkfParamConIDs.add(inputChannelReference.getId());
				}
			}
		}
		return inWkfParamConIDs;
	}

	/**
	 * Keeps the highest-ordinal parameter role and the lowest-ordinal invalid and missing roles
	 * across children.
	 */
	private static void mergeRoleCommons(final WorkflowRoleCommons commons, final WorkflowRoleCommons child) {
		if( child.getHighestCommonDenominatorParameters().ordinal() > commons.getHighestCommonDenominatorParameters().ordinal() ) {
			commons.setHighestCommonDenominatorParameters(child.getHighestCommonDenominatorParameters());
		}
		if( child.getLowestCommonDenominatorInvalidParameters().ordinal() < commons.getLowestCommonDenominatorInvalidParameters().ordinal() ) {
			commons.setLowestCommonDenominatorInvalidParameters(child.getLowestCommonDenominatorInvalidParameters());
		}
		if( child.getLowestCommonDenominatorMissingParameters().ordinal() < commons.getLowestCommonDenominatorMissingParameters().ordinal() ) {
			commons.setLowestCommonDenominatorMissingParameters(child.getLowestCommonDenominatorMissingParameters());
		}
	}

	/**
	 * For each validation key, narrows the role of that validation's kind to the lowest ordinal
	 * among the keys' roles via pickRoleForKey, skipping missing keys fed by a parameter
	 * connection. A qualification evaluation exception starts the missing role at CREATOR instead
	 * of NONE. The highest role is the largest ordinal in the element's parameter-role map, never
	 * below CREATOR.
	 */
	private static WorkflowRoleCommons computeRoleCommons(final WorkflowElementBean wEBean, final ThinException qualEvalExc, final Collection<AlgoParameterValidationBean> validationBeans, final Collection<String> inWkfParamConIDs) {
		final WorkflowRoleCommons commons = new WorkflowRoleCommons();
		WorkflowRole missingRole = qualEvalExc != null ? WorkflowRole.CREATOR : WorkflowRole.NONE;
		WorkflowRole invalidRole = WorkflowRole.NONE;
		WorkflowRole inconsistentRole = WorkflowRole.NONE;
		final Map<String, WorkflowRole> parameterByRole = wEBean.getParameterByRole();
		for( final AlgoParameterValidationBean apvBean : validationBeans ) {
			for( final String keyID : apvBean.getKeyIDs() ) {
				switch(apvBean.getValidationType()) {
					case Inconsistency: inconsistentRole = pickRoleForKey(inconsistentRole, parameterByRole, keyID); break;
					case Invalid: invalidRole = pickRoleForKey(invalidRole, parameterByRole, keyID); break;
					case Missing:
						if( !inWkfParamConIDs.contains(keyID) ) {
							missingRole = pickRoleForKey(missingRole, parameterByRole, keyID);
						}
						break;
					default:
						break;
				}
			}
		}
		WorkflowRole highestRole = WorkflowRole.CREATOR;
		for( final Entry<String, WorkflowRole> entry : parameterByRole.entrySet() ) {
			final WorkflowRole role = entry.getValue();
			if( role.ordinal() > highestRole.ordinal() ) {
				highestRole = entry.getValue();
			}
		}
		commons.setHighestCommonDenominatorParameters(highestRole);
		commons.setLowestCommonDenominatorMissingParameters(missingRole);
		commons.setLowestCommonDenominatorInvalidParameters(invalidRole);
		commons.setLowestCommonDenominatorInconsistentParameters(inconsistentRole);
		return commons;
	}

	/**
	 * Returns CREATOR for a key with no role, whatever the current role is; otherwise the lower
	 * ordinal of the current and the key's role. Example: keys with roles of ordinals 3 and then 1
	 * give the ordinal-1 role, and a later unmapped key resets it to CREATOR.
	 */
	private static WorkflowRole pickRoleForKey(WorkflowRole inRole, final Map<String, WorkflowRole> parameterByRole, final String keyID) {
		final WorkflowRole workflowRole = parameterByRole.get(keyID);
		if( workflowRole == null ) {
			inRole = WorkflowRole.CREATOR;
		} else if( workflowRole.ordinal() < inRole.ordinal() ) {
			inRole = workflowRole;
		}
		return inRole;
	}
}
