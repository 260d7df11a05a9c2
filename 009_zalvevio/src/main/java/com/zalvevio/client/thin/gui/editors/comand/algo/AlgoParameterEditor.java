/*
 * Builds a scrolling editor for an algorithm's parameters, with one AlgoParameterBeanEditor per
 * parameter key, and validates them by asking the process service to qualify the algorithm
 * reference. The returned per-key validation results are routed through editorMap to the editors,
 * and the combined validation state is passed to an optional EditorObserver. Requests are
 * serialized: validate() during VALIDATING only sets pendingValidation, and postValidation replays
 * one deferred request. A non-modal dialog with a busy panel stays visible for each request.
 */
package com.zalvevio.client.thin.gui.editors.comand.algo;

import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.client.thin.gui.editors.EditorObserver;
import com.zalvevio.client.thin.gui.editors.EditorObserverable;
import com.zalvevio.client.thin.gui.images.BusyPanel;
import com.zalvevio.client.thin.gui.processes.WorkflowContext;
import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoReference;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBeans;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.ParameterValidationType;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.client.thin.model.qualification.QualificationReportAlgo;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlgoParameterEditor extends VerticalPanel implements Validator, EditorObserverable {

	private ServerCommandAlgoReference algoReference;

	/**
	 * Routes validation results by parameter key to the editor built for that key.
	 */
	private HashMap<String, Validated> editorMap;

	private EditorObserver.ValidationState validationState;

	/**
	 * Collapses any number of validate() calls made during a request into a single rerun.
	 */
	private boolean pendingValidation;

	private DialogBox validationMsg;

	private BusyPanel validationPanel;

	/**
	 * init clears this and only a caller can set it after construction, so the observer misses the
	 * state changes made during the first validation.
	 */
	private EditorObserver observer;

	private static final String[] TEXTS = { decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode("") };

	/**
	 * Reverses the character masking of the text constants.
	 */
	private static String decode(final String masked) {
		// Each char is XORed with a mask chosen by position modulo 5; applying the same masks
		// again restores the input.
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 81;
					break;
				case 1:
					mask = 15;
					break;
				case 2:
					mask = 125;
					break;
				case 3:
					mask = 6;
					break;
				default:
					mask = 124;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public AlgoParameterEditor(final ServerCommandAlgoReference algoReference) {
		init(algoReference, null);
	}

	public AlgoParameterEditor(final ServerCommandAlgoReference algoReference, final WorkflowContext context) {
		init(algoReference, context);
	}

	/**
	 * Builds one editor per algorithm parameter: editable mandatory ones first, then editable optional ones,
	 * then the non-editable ones below a section label.
	 *
	 * @param algoReference
	 * @param context
	 */
	private void init(final ServerCommandAlgoReference algoReference, final WorkflowContext context) {
		// With no context both values are null, so each ParameterRoleActor is disabled and reports
		// itself editable, and every parameter is sorted only by whether it is mandatory.
		Map<String, WorkflowRole> parameterRolesOrNull = context == null ? null : context.getAlgoParametersRoleMap();
		WorkflowRole currentRole = context == null ? null : context.getCurrentRole();
		observer = null;
		this.algoReference = algoReference;
		changeState(EditorObserver.ValidationState.VALIDATED_OK);
		pendingValidation = false;
		validationPanel = new BusyPanel(TEXTS[4]);
		validationPanel.setBusy(true);
		validationMsg = new DialogBox(true);
		validationMsg.setWidget(validationPanel);
		validationMsg.setModal(false);
		validationMsg.setStyleName(TEXTS[3]);
		editorMap = new HashMap<String, Validated>();
		final ServerCommandAlgoParameters params = (ServerCommandAlgoParameters) algoReference.getCommandParameters();
		Map<String, AlgoParameterBean> beanParameters = params.getAlgoBeanParameters();
		Set<Map.Entry<String, AlgoParameterBean>> entrySet = beanParameters.entrySet();
		VerticalPanel algoPanel = new VerticalPanel();
		algoPanel.setWidth(TEXTS[8]);
		ScrollPanel scrollPanel = new ScrollPanel(algoPanel);
		// The height is half the browser client height measured once at build time, with TEXTS[2]
		// appended.
		scrollPanel.setHeight(0.5 * Window.getClientHeight() + TEXTS[2]);
		scrollPanel.setWidth(TEXTS[7]);
		add(scrollPanel);
		List<AlgoParameterBeanEditor> mandatory = new LinkedList<AlgoParameterBeanEditor>();
		List<AlgoParameterBeanEditor> optional = new LinkedList<AlgoParameterBeanEditor>();
		List<AlgoParameterBeanEditor> all = new LinkedList<AlgoParameterBeanEditor>();
		for (Map.Entry<String, AlgoParameterBean> entry : entrySet) {
			AlgoParameterBean algoParameterBean = entry.getValue();
			ParameterRoleActor parameterRoleActor = new ParameterRoleActor(entry.getKey(), parameterRolesOrNull, currentRole);
			AlgoParameterBeanEditor editor = new AlgoParameterBeanEditor(algoParameterBean, parameterRoleActor, this);
			editorMap.put(entry.getKey(), editor);
			// Editors the current role may not edit are held back, so they appear after the
			// section label, below the mandatory and optional ones.
			if (!parameterRoleActor.isEditable())
				all.add(editor); // postponed for adding on the end.
			else if (algoParameterBean.isMandatory())
				mandatory.add(editor);
			else
				optional.add(editor);
		}
		for (AlgoParameterBeanEditor algoParameterEditor : mandatory)
			algoPanel.add(algoParameterEditor);
		for (AlgoParameterBeanEditor algoParameterEditor : optional)
			algoPanel.add(algoParameterEditor);
		VerticalPanel typePanel = new VerticalPanel();
		typePanel.setStyleName(TEXTS[0]);
		typePanel.addStyleName(TEXTS[6]);
		// The section label text depends on whether a parameter role map was supplied.
		typePanel.add(new Label(parameterRolesOrNull == null ? TEXTS[1] : TEXTS[5]));
		algoPanel.add(typePanel);
		for (AlgoParameterBeanEditor algoParameterEditor : all)
			algoPanel.add(algoParameterEditor);
		// The state is VALIDATED_OK here, so the first qualification request is sent at once
		// during construction.
		validate();
	}

	@Override
	public void validate() {
		if (validationState.equals(EditorObserver.ValidationState.VALIDATING))
			pendingValidation = true;
		else
			doValidate();
	}

	private void doValidate() {
		preValidation();
		String sessionID = LoginManager.getManager().getSessionID();
		// The report arrives asynchronously; apply sets the final state and hides the dialog,
		// while failure only reports the error and runs postValidation.
		ServiceLocator.getProcessService().qualify(sessionID, algoReference, new AsyncCallback<QualificationReport>() {

			@Override
			public void onSuccess(final QualificationReport result) {
				apply(result);
			}

			@Override
			public void onFailure(final Throwable t) {
				ExceptionHelper.dealWithThrowable(t);
				postValidation();
			}
		});
	}

	/**
	 * Applies each validation result of the report to the editors of the keys it names and sets the combined
	 * validation state: all ok, or not ok.
	 */
	protected void apply(final QualificationReport qReport) {
		QualificationReportAlgo parameters = (QualificationReportAlgo) qReport;
		AlgoParameterValidationBeans validationResults = parameters.getParameterValidationResult();
		boolean ok = true;
		for (AlgoParameterValidationBean validationBean : validationResults.getValidations()) {
			for (String key : validationBean.getKeyIDs()) {
				// The non-short-circuit &= calls validate for every key, so each editor's message
				// is updated. For example, a Missing result on an unlocked editor (true) combined
				// with any other result type (false) yields false, and the state becomes
				// VALIDATED_ERROR.
				ok &= validate(validationBean, key, validationBean.getValidationType());
			}
		}
		if (ok)
			changeState(EditorObserver.ValidationState.VALIDATED_OK);
		else
			changeState(EditorObserver.ValidationState.VALIDATED_ERROR);
		postValidation();
	}

	/**
	 * Keys with no editor are ignored and count as ok. A Missing result is an error only when the
	 * parameter is locked and clears the message otherwise, while any other type shows the bean's
	 * message as an error. Editors not named in the report keep their previous message.
	 */
	private boolean validate(final AlgoParameterValidationBean validationBean, final String key, final ParameterValidationType validationType) {
		boolean ok = true;
		if (editorMap.containsKey(key)) {
			Validated validatedEditor = editorMap.get(key);
			if (validationType.equals(ParameterValidationType.Missing)) {
				if (validatedEditor.getParameterRoleActor().isLocked()) {
					validatedEditor.setValidationError(TEXTS[9]);
					ok = false;
				} else
					validatedEditor.setValidationError("");
			} else {
				validatedEditor.setValidationError(validationBean.getValidation());
				ok = false;
			}
		}
		return ok;
	}

	private void preValidation() {
		// The state is set to VALIDATING before the dialog appears, so validate() calls from here
		// until postValidation are deferred.
		changeState(EditorObserver.ValidationState.VALIDATING);
		validationMsg.center();
		validationMsg.show();
	}

	private void postValidation() {
		validationMsg.hide();
		// The flag is cleared before validate() runs, so a deferred request triggers at most one
		// rerun.
		if (pendingValidation) {
			pendingValidation = false;
			validate();
		}
	}

	private void changeState(final EditorObserver.ValidationState validationState) {
		this.validationState = validationState;
		// The observer is notified on every call, even when the state does not change.
		if (observer != null)
			observer.editorValidationStateChange(validationState);
	}

	@Override
	public void setObserver(final EditorObserver observer) {
		this.observer = observer;
	}

}
