/*
 * Decides whether a workflow command satisfies the workflow-specific criteria of a
 * CommandQueryWorkflow, given the qualification report the server produced for it. The public
 * validates method first checks that the report and the parameters are of the workflow kinds. The
 * private overload then applies the criteria in a fixed order: no input, output channel types,
 * required element command ids, required parameter value types, and finally the parameter
 * validation errors. The first unmet criterion records a discard cause in the shared
 * CommandQueryResult, only when the query asks for discarded entries, and returns false. The
 * validator keeps no state between calls.
 */
package com.zalvevio.api.clientserver.command.query;

import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.client.thin.interpretation.QualificationInterpreter;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean;
import com.zalvevio.client.thin.model.command.query.AlgoParameterValidationQuery;
import com.zalvevio.client.thin.model.command.query.CommandQuery;
import com.zalvevio.client.thin.model.command.query.CommandQueryResult;
import com.zalvevio.client.thin.model.command.query.CommandQueryResultDiscarded;
import com.zalvevio.client.thin.model.command.query.CommandQueryWorkflow;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.client.thin.model.qualification.QualificationReportAlgo;
import com.zalvevio.client.thin.model.qualification.QualificationReportWorkflow;
import com.zalvevio.client.thin.model.qualification.ServerCommandIdentifier;
import com.zalvevio.client.thin.model.qualification.WorkflowReportCommons;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandQueryWorkflowValidator {
	
	
	public CommandQueryWorkflowValidator() {
		super();
	}

	public boolean validates(ServerCommandReference ref, QualificationReport qualificationReport, CommandQueryWorkflow wfqry, CommandQueryResult result) {
		final ServerCommandParameters params = ref.getCommandParameters();
		// Both type checks are needed before the casts below; a failure of either records a single
		// combined cause and returns false.
		if (!((qualificationReport instanceof QualificationReportWorkflow) && (params instanceof WorkflowCommandParameters)) ) {
			addTo(wfqry, result, ref, "QualificationReport not of type QualificationReportWorkflow or ServerCommandParameters not instanceof WorkflowCommandParameters");
			return false;
		}
		final QualificationReportWorkflow qualificationReportWorkflow = (QualificationReportWorkflow) qualificationReport;
		final WorkflowCommandParameters wfRefParams = (WorkflowCommandParameters) params;
		return validates(qualificationReportWorkflow, ref, wfRefParams, wfqry, result);
	}
	
	/**
	 * Same discard recording as in CommandQueryApiImpl: nothing is added unless the query asks for
	 * discarded entries.
	 */
	private void addTo(CommandQuery query, CommandQueryResult result, ServerCommandReference serverCommandRef, String discardCause) {
		if (query.isIncludeCommandQueryResultDiscarded()) {
			ServerCommandIdentifier serverCommandId = new ServerCommandIdentifier(serverCommandRef);
			CommandQueryResultDiscarded discarded = new CommandQueryResultDiscarded(serverCommandId, discardCause);
			result.getCommandQueryResultDiscarded().add(discarded);
		}
	}

	private boolean validates(QualificationReportWorkflow qualificationReport, ServerCommandReference serverCommandRef, WorkflowCommandParameters params, CommandQueryWorkflow wfqry, CommandQueryResult result) {
		/* 
		 * Discard workflows that have an input when the query asks for workflows with no input.
		 */
		final boolean withNoInput = wfqry.isWithNoInput();
		if ((withNoInput) && hasInput(params)) {
			addTo(wfqry, result, serverCommandRef, "Has Input");
			return false;
		}

		final List<String> withOutputChannelsOfType = wfqry.getWithOutputChannelsOfType();
		if (!hasWorkflowOutputTypes(params, withOutputChannelsOfType)) {
			addTo(wfqry, result, serverCommandRef, "Without OutputChannelsOfType " + withOutputChannelsOfType);
			return false;
		}
		
		/*
		 * Every command id asked for by the query must belong to an element of the workflow.
		 */
		final String missingCommandIds = missingElementsWithCommandIds(wfqry, params);
		// An empty string means every requested id was found; otherwise the string lists the
		// missing ids, each preceded by a space.
		if (missingCommandIds.length() > 0) {
			addTo(wfqry, result, serverCommandRef, "Missing ElementsWithCommandId:" + missingCommandIds);
			return false;
		}
		
		if (!containsParametersOfValueTypes(wfqry, params, serverCommandRef, result)) {
			// error is added to result in containsParametersOfValueTypes 
			return false;
		}
		// Errors are gathered once for the role the query names. The loop below removes each error
		// it matches, so afterwards the list holds only errors that no validation query accounted
		// for.
		List<AlgoParameterValidationBean> invalidErrors = getAllValidationErrors(qualificationReport, wfqry.getWithParametersValidInRole());
		for (AlgoParameterValidationQuery validationQry : (List<AlgoParameterValidationQuery>) wfqry.getWithParametersOfValidation()) {
			final Class<? extends AlgoParameterValueType> valueTypeClz = validationQry.getParameterOfValueType().getClass();
			// The query's value type is again a sample instance, and the first workflow parameter
			// whose value type is an instance of its class is used. A null entry, meaning no such
			// parameter exists, yields a null validation bean and so a pass.
			final Map.Entry<String,AlgoParameterBean> paramEntry = locateParameterByValueType(params, valueTypeClz);
			final AlgoParameterValidationBean validationBean = getValidationFor(invalidErrors, paramEntry);
			if (!validates(validationBean, validationQry)) {
				addTo(wfqry, result, serverCommandRef, "Does not validate for : " + validationQry + ", with validation " + validationBean);
				return false;
			}
			if (validationBean != null) {
				invalidErrors.remove(validationBean);
			}
		}
		// Exclusive mode rejects the workflow if any gathered error was not matched above. For
		// example, with two errors and one validation query that matches one of them, one error
		// remains and the workflow is discarded.
		if (wfqry.isWithParametersOfValidationExclusively()) {
			if (!invalidErrors.isEmpty()) {
				addTo(wfqry, result, serverCommandRef, "isWithParametersOfValidationExclusively " + invalidErrors.toString());
				return false;				
			}
		}
		return true;
	}

	/**
	 * <p>Return true if every type in the types argument is provided by at least one workflow output
	 * connection of the supplied {@link WorkflowCommandParameters}.
	 * @param params the {@link WorkflowCommandParameters}
	 * @param types the types to check
	 * @return true if complies false otherwise
	 */
	private boolean hasWorkflowOutputTypes(WorkflowCommandParameters params, final List<String> types) {
		// Starts from all requested types and removes each one that an output connection provides,
		// so an empty types list passes. For example, requested types A and B with outputs that
		// provide only A leave B behind, and the result is false.
		final Set<String> missingTypeStrs =  new HashSet<>(types);
		for (WorkflowConnectionBean c : (Iterable<WorkflowConnectionBean>) params.getWorkflowBean().getWorkflowConnections()) {
			if (c.isWorkflowOutput()) {
				for (String t : (List<String>) c.getOutputChannelReference().getTypes()) {
					missingTypeStrs.remove(t);
				}
			}
		}
		return missingTypeStrs.isEmpty();
	}
	
	private Set<String> getCommandElementIds(WorkflowCommandParameters params) {
		final Set<String> names = new HashSet<String>(); 
		// Duplicate command ids across elements collapse into one entry of the set.
		for (WorkflowElementBean e : (Iterable<WorkflowElementBean>) params.getWorkflowBean().getWorkflowElements()) {
			names.add(e.getCommandId());
		}
		return names;
	}

	private String missingElementsWithCommandIds(CommandQueryWorkflow wfqry, WorkflowCommandParameters params) {
		final List<String> withElementsWithCommandIds = wfqry.getWithElementsWithCommandId();
		final Set<String> existing = getCommandElementIds(params);
		StringBuilder sb = new StringBuilder();
		for (String s : withElementsWithCommandIds) {
			if (!existing.contains(s)) {
				sb.append(" ").append(s);
			}
		}
		return sb.toString();
	}

	/**
	 * A workflow counts as having input only when it has exactly one workflow input; with zero
	 * inputs the no-input filter lets it through.
	 */
	private boolean hasInput(WorkflowCommandParameters params) {
		return params.getWorkflowBean().getWorkflowInputs().size() == 1;
	}

	private boolean validates(AlgoParameterValidationBean bean, AlgoParameterValidationQuery validationQry) {
		if (bean == null) {
			// no validation errors, again true whatever the criteria.
			return true; 
		}
		// Otherwise the error passes when the query accepts any validation type or names exactly
		// the error's validation type.
		if (validationQry.isParameterOfValidationTypeAny()) {
			return true;
		}
		if (validationQry.getParameterOfValidationType().equals(bean.getValidationType())) {
			return true;
		}
		return false;
	}

	private AlgoParameterValidationBean getValidationFor(List<AlgoParameterValidationBean> invalidErrors, Map.Entry<String, AlgoParameterBean> paramEntry) {
		if (paramEntry == null) {
			return null;
		}
		// Returns the first error in list order whose key ids contain the parameter's key; any
		// later matching errors stay in the list.
		for (AlgoParameterValidationBean errorBean : invalidErrors) {
			if (errorBean.getKeyIDs().contains(paramEntry.getKey())) {
				return errorBean;
			}
		}
		return null;
	}

	private List<AlgoParameterValidationBean> getAllValidationErrors(QualificationReportWorkflow qualificationReportWorkflow, WorkflowRole role) {
		List<AlgoParameterValidationBean> beans = new ArrayList<>();
		final Map<?, WorkflowReportCommons> commons = qualificationReportWorkflow.getWorkflowBeanIdCommonsMap();
		// Only elements whose parameters are not valid for the requested role contribute errors.
		for (WorkflowReportCommons e : commons.values()) {
			final boolean parametersAreValidForRole = QualificationInterpreter.parametersAreValidForRole(e.getWorkflowRoleCommons(), role);
			if (parametersAreValidForRole) {
				continue;
			}
			final QualificationReport qualificationReport = e.getQualificationReport();
			if (qualificationReport instanceof QualificationReportAlgo) {
				QualificationReportAlgo qrAlgo = (QualificationReportAlgo) qualificationReport;
				beans.addAll(qrAlgo.getParameterValidationResult().getValidations());
			} else {
				// any other report, e.g. a nested workflow, is kept whole as a single error
				beans.add(new ValidationErrorHolder(qualificationReport));
			}
		}
		return beans;
	}
	
	/**
	 * Wraps a non-algo qualification report so it can sit in the error list. Equality and hash
	 * code add the wrapped report to the superclass's, and toString prints the report, so the
	 * report text appears in the exclusive-mode discard cause.
	 */
	private static class ValidationErrorHolder extends AlgoParameterValidationBean {

		private static final long serialVersionUID = 7344709052897749165L;
		
		private QualificationReport qualificationReport;
		
		public ValidationErrorHolder(QualificationReport qualificationReport) {
			super();
			this.qualificationReport = qualificationReport;
		}

		@Override
		public String toString() {
			return qualificationReport.toString();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + ((qualificationReport == null) ? 0 : qualificationReport.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!super.equals(obj)) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			ValidationErrorHolder other = (ValidationErrorHolder) obj;
			if (qualificationReport == null) {
				if (other.qualificationReport != null) {
					return false;
				}
			} else if (!qualificationReport.equals(other.qualificationReport)) {
				return false;
			}
			return true;
		}
		
		
	} // end class ValidationErrorHolder
	
	/**
	 * Checks whether any element of the workflow has a parameter whose value type is an instance of the given class.
	 * @param params the WorkflowCommandParameters to extract the value types from.
	 * @param valueType the class to match possible values
	 * @return true if such a parameter exists, false otherwise.
	 */
	private boolean parameterOfValueTypeExists(WorkflowCommandParameters params, Class<? extends AlgoParameterValueType> valueType) {
		return locateParameterByValueType(params, valueType)  != null;
	}

	private Map.Entry<String, AlgoParameterBean> locateParameterByValueType(WorkflowCommandParameters params, Class<? extends AlgoParameterValueType> clz) {
		// Search order is element order, then the iteration order of each element's parameter map,
		// so when several parameters match, the first one found wins.
		for (WorkflowElementBean p : (Iterable<WorkflowElementBean>) params.getWorkflowBean().getWorkflowElements()) {
			final Map<String, AlgoParameterBean> parameterBeans = getAlgoParameterBeans(p);
			for (Map.Entry<String, AlgoParameterBean> b : parameterBeans.entrySet()) {
				Object valueObj = b.getValue().getValueType();
				if (clz.isInstance(valueObj)) {
					return b;
				}
			}
		}
		return null;
	}
	
	private boolean containsParametersOfValueTypes(CommandQueryWorkflow commandQueryWorkflow, WorkflowCommandParameters params, ServerCommandReference serverCommandRef, CommandQueryResult result) {
		final List<AlgoParameterValueType> parametersOfValueType = commandQueryWorkflow.getWithParametersOfValueType();
		// Every requested value type must be present; the first missing one records its class name
		// as the cause and stops the check. An empty request list passes.
		for (AlgoParameterValueType queryOfType : parametersOfValueType) {
			final Class<? extends AlgoParameterValueType> class1 = queryOfType.getClass();
			if (!parameterOfValueTypeExists(params, class1)) {
				addTo(commandQueryWorkflow, result, serverCommandRef, "Missing WithParametersOfValueType: " + class1.getName());
				return false;				
			}
		}
		return true;
	}

	private Map<String, AlgoParameterBean> getAlgoParameterBeans(WorkflowElementBean p) {
		// Assumes each element's parameters are external parameters and that the referenced
		// command carries algo parameters; any other type makes these casts throw
		// ClassCastException.
		final WorkflowElementBeanParameterExternal elementBeanParameters = (WorkflowElementBeanParameterExternal) p.getParameters();
		final ServerCommandReference serverCommandRef = elementBeanParameters.getWorkflowCommandReference();
		// An element without a command reference contributes an empty map, so it never matches a
		// value type.
		if (serverCommandRef != null) {
			final ServerCommandParameters serverCommandParams = serverCommandRef.getCommandParameters();
			final ServerCommandAlgoParameters algoCmdParams = (ServerCommandAlgoParameters) serverCommandParams;
			final Map<String, AlgoParameterBean> parameterBeans = algoCmdParams.getAlgoBeanParameters();
			return parameterBeans;
		}
		return CreateMap.of();
	}
	
	
}
