/*
 * Edits the parameters of a workflow command. The workflow's input connection gives the source
 * type and description. Source and destination are read from and written to the
 * WorkflowCommandParameters. Each new qualification report rebuilds a panel with one row per
 * internal workflow element that carries an external command reference: a check image plus a child
 * editor that CommandParameterEditorFactory creates asynchronously. The counter `updating` holds
 * the number of child creations still outstanding, and the shared child observer ignores
 * notifications until it drops to zero.
 */
package com.zalvevio.client.thin.gui.editors.comand;

import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;
import com.zalvevio.api.clc.workflows.bean.WorkflowHandlerBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.client.thin.gui.images.CheckImage;
import com.zalvevio.client.thin.gui.processes.WorkflowContext;
import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.interpretation.QualificationInterpreter;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraints;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.client.thin.model.qualification.QualificationReportWorkflow;
import com.zalvevio.client.thin.model.qualification.WorkflowReportCommons;
import com.zalvevio.client.thin.model.qualification.WorkflowRoleCommons;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandParameterEditorWorkflow extends CommandParameterEditor {

	private String inputType;
	private String inputTypeDescription;

	private WorkflowCommandParameters workflowCommandParameters;

	private VerticalPanel parameterPanel;
	private WorkflowRole workflowRole;
	private ParameterObserver workflowChildCommandObserver;
	/**
	 * Number of child editor creations whose callback has not yet returned; set to the row count
	 * in updateParameterWidget and decremented once per callback.
	 */
	private int updating;
	/**
	 * Row count of the last rebuild; unlike updating it is not decremented as callbacks return.
	 */
	private int numberOfChildElements;

	/**
	 * Only getSourceDescription reads these, joining indices 2, 1 and 0.
	 */
	private static final String[] TEXTS = { decode(""), decode(""), decode("") };

	/**
	 * Reverses the character masking of the text constants.
	 */
	private static String decode(final String masked) {
		// The mask is chosen by position modulo 5, so the five-value key repeats along the string,
		// and XOR with the same mask undoes itself.
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 115;
					break;
				case 1:
					mask = 46;
					break;
				case 2:
					mask = 119;
					break;
				case 3:
					mask = 30;
					break;
				default:
					mask = 47;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	@SuppressWarnings("unused")
	CommandParameterEditorWorkflow(final ServerCommandReference reference, final WorkflowCommandParameters commandParameters, final ParameterObserver observer) {
		super(reference, commandParameters, observer);
		// With no role, updateParameterWidget marks every row valid and creates child editors
		// without a WorkflowContext.
		workflowRole = null;
	}

	public CommandParameterEditorWorkflow(final ServerCommandReference reference, final WorkflowCommandParameters commandParameters, final ParameterObserver observer, final WorkflowRole workflowRole) {
		super(reference, commandParameters, observer);
		this.workflowRole = workflowRole;
	}

	@Override
	protected void init() {
		// The overrides below read workflowCommandParameters, inputType and inputTypeDescription,
		// and all of them are assigned before super.init() runs.
		workflowCommandParameters = (WorkflowCommandParameters) getCommandParameters();
		parameterPanel = new VerticalPanel();
		parameterPanel.setSpacing(3);
		workflowChildCommandObserver = createObs();
		applyInputTypeAndDescription(workflowCommandParameters.getWorkflowBean());
		updating = 0;
		numberOfChildElements = 0;
		super.init();
	}

	private ParameterObserver createObs() {
		return new ParameterObserver() {
			@Override
			public void parametersUpdated(QualificationReport qReport) {
				// Notifications that arrive while child editors are still being created are
				// dropped, so reflectModel runs only after every creation callback has returned.
				if (updating == 0) {
					reflectModel();
				}
			}
		};
	}

	/**
	 * From all workflow connections in the specified bean, it finds the input and,
	 * applies its input-type to the property inputType, and its description to inputTypeDescription.
	 *
	 * @param workflowBean
	 */
	private void applyInputTypeAndDescription(final WorkflowBean workflowBean) {
		// Both fields are reset first, so a workflow with no input connection leaves them null;
		// getSourceDescription then omits the description part, and getSourceConstraints receives
		// a null type.
		inputType = null;
		inputTypeDescription = null;
		for (WorkflowConnectionBean bean : workflowBean.getWorkflowConnections()) {
			if (bean.isWorkflowInput()) {
				WorkflowHandlerBean inputChannelReference = bean.getInputChannelReference();
				inputType = inputChannelReference.getType();
				inputTypeDescription = inputChannelReference.getDescription();
				// Only the first input connection found is used.
				break;
			}
		}
	}

	@Override
	protected List<ClcUrlParameter> getSource() {
		return workflowCommandParameters.getServerWorkflowSource();
	}

	@Override
	protected void setSource(final List<ClcUrlParameter> sources) {
		workflowCommandParameters.setServerWorkflowSource(sources);
	}

	@Override
	protected ClcUrlParameter getDestination() {
		return workflowCommandParameters.getServerWorkflowDestination();
	}

	@Override
	protected void setDestination(final ClcUrlParameter destination) {
		workflowCommandParameters.setServerWorkflowDestination(destination);
	}

	@Override
	protected String getSourceDescription() {
		// Without a description only TEXTS[2] and TEXTS[0] are joined; otherwise TEXTS[1] and the
		// description go between them.
		return TEXTS[2]
				+ (inputTypeDescription == null ? "" : TEXTS[1] + inputTypeDescription)
				+ TEXTS[0];
	}

	@Override
	protected ClcObjectTypeConstraints getSourceConstraints() {
		return createSimpleFilter(inputType);
	}

	@Override
	public Widget getWidgetParameter() {
		return parameterPanel;
	}

	@Override
	protected void setQualificationReport(QualificationReport qReport) {
		super.setQualificationReport(qReport);
		updateParameterWidget(qReport);
	}

	private void updateParameterWidget(QualificationReport qReport) {
		parameterPanel.clear();
		// The report must be a QualificationReportWorkflow, or the cast throws ClassCastException.
		QualificationReportWorkflow qReportWorkflow = (QualificationReportWorkflow) qReport;
		Collection<WorkflowElementBean> workflowElements = workflowCommandParameters.getWorkflowBean().getWorkflowElements();
		createMap(qReportWorkflow);
		List<ConstructionElement> params = new ArrayList<ConstructionElement>();
		for (WorkflowElementBean bean : workflowElements) {
			WorkflowElementBeanParameter workflowElementBeanParameter = bean.getParameters();
			// Only internal elements whose parameters are external command references get a row;
			// an element whose reference is null is skipped as well.
			if (bean.isInternal() && workflowElementBeanParameter instanceof WorkflowElementBeanParameterExternal) {
				WorkflowElementBeanParameterExternal param = (WorkflowElementBeanParameterExternal) workflowElementBeanParameter;
				ServerCommandReference reference = param.getWorkflowCommandReference();
				if (reference == null) {
					continue;
				}
				// The element's commons are looked up by bean id, and its role commons feed the
				// WorkflowContext handed to the child editor.
				WorkflowReportCommons commons = (WorkflowReportCommons) qReportWorkflow.getWorkflowBeanIdCommonsMap().get(bean.getId());
				WorkflowRoleCommons commonsRole = commons.getWorkflowRoleCommons();
				WorkflowContext context = new WorkflowContext(bean.getParameterByRole(), workflowRole, commonsRole);
				params.add(new ConstructionElement(reference, context));
			}
		}
		// The counter is set before any creation starts, so each callback brings it one closer to
		// zero. For example, with 3 rows it goes 3, 2, 1, 0, and child notifications are honoured
		// only once the third callback returns.
		updating = params.size();
		numberOfChildElements = params.size();
		for (ConstructionElement p : params) {
			HorizontalPanel panel = new HorizontalPanel();
			panel.setSpacing(3);
			// A row is marked valid when there is no role, or when QualificationInterpreter
			// accepts the child's report result for this role.
			boolean paramAreOk = workflowRole == null || QualificationInterpreter.parametersAreValidForRole(p.context.getqReportResult(), workflowRole);
			CheckImage ok = new CheckImage(paramAreOk);
			panel.add(ok);
			parameterPanel.add(panel);
			if (workflowRole == null) {
				CommandParameterEditorFactory.create(p.reference, workflowChildCommandObserver, createCallBack(panel));
			} else {
				CommandParameterEditorFactory.create(p.reference, workflowChildCommandObserver, createCallBack(panel), p.context);
			}
		}
	}

	/**
	 * Holds the command reference and context collected in the first pass, so the row count is
	 * known before any asynchronous creation begins.
	 */
	private class ConstructionElement {

		ServerCommandReference reference;
		WorkflowContext context;

		public ConstructionElement(final ServerCommandReference reference, final WorkflowContext workflowContext) {
			this.reference = reference;
			this.context = workflowContext;
		}
	}

	/**
	 * The callback adds the child widget to its row next to the check image. Both success and
	 * failure decrement updating, so the counter still reaches zero when a creation fails.
	 */
	private AsyncCallback<CommandParameterEditor> createCallBack(final Panel addPanel) {
		return new AsyncCallback<CommandParameterEditor>() {
			@Override
			public void onSuccess(final CommandParameterEditor childParameterEditor) {
				addPanel.add(childParameterEditor.getWidgetParameter());
				updating--;
			}

			@Override
			public void onFailure(final Throwable t) {
				ExceptionHelper.dealWithThrowable(t);
				updating--;
			}
		};
	}

	public int getNumberOfChildElements() {
		return numberOfChildElements;
	}

	/**
	 * Maps each child report by the id of its qualified command; if two reports share an id, the
	 * later one wins.
	 */
	private Map<String, QualificationReport> createMap(final QualificationReportWorkflow qReport) {
		Map<String, QualificationReport> idMap = new HashMap<String, QualificationReport>();
		List<QualificationReport> childQualificationReports = qReport.getChildQualificationReports();
		for (QualificationReport subReport : childQualificationReports) {
			String id = subReport.getQualifiedCommand().id;
			idMap.put(id, subReport);
		}
		return idMap;
	}
}
