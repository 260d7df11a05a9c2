/*
 * Variant of the algorithm editor used inside a workflow, holding a WorkflowContext. Before
 * building the dialog editor it copies parameter meta information from the cached reference into
 * this reference's parameters. It then passes the context to the editor. The parameter button is
 * enabled only when the qualification report gives the current role editable parameters.
 */
package com.zalvevio.client.thin.gui.editors.comand;

import com.zalvevio.client.thin.gui.editors.comand.algo.AlgoParameterEditor;
import com.zalvevio.client.thin.gui.processes.WorkflowContext;
import com.zalvevio.client.thin.helper.ServiceFacade;
import com.zalvevio.client.thin.interpretation.QualificationInterpreter;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoReference;
import com.zalvevio.client.thin.transformation.WorkflowBeanParameterTransformer;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.Widget;

public class CommandParameterEditorAlgoWorkflow extends CommandParameterEditorAlgo {

	private WorkflowContext workflowContext;

	CommandParameterEditorAlgoWorkflow(ServerCommandReference cRef,
			ServerCommandAlgoParameters psc,
			ParameterObserver commandParameterValidator,
			WorkflowContext workflowContext) {
		super(cRef, psc, commandParameterValidator);
		this.workflowContext = workflowContext;
	}
	
	@Override
	protected AlgoParameterEditor createEditor() {
		ServerCommandAlgoReference cref = (ServerCommandAlgoReference) this.getCommandReference();
		// Looks up the cached reference by id and transfers meta information from its parameters
		// into this reference's parameters. The editor then works on this reference.
		ServerCommandReference refFromCache = ServiceFacade.getFacade().getCachedReference( cref.getId() );

		WorkflowBeanParameterTransformer and = new WorkflowBeanParameterTransformer();
		and.transferParameterMetaInformation( 
				(ServerCommandAlgoParameters) refFromCache.getCommandParameters(), 
				(ServerCommandAlgoParameters) cref.getCommandParameters() );
		
		return new AlgoParameterEditor(  cref, workflowContext );		
	}
	
	@Override
	public Widget getWidgetParameter() {
		Widget wp = super.getWidgetParameter();
		// Only a FocusWidget can be disabled. When the report grants the current role no editable
		// parameters, the button stays visible but cannot be clicked.
		if ( wp instanceof FocusWidget ) {
			boolean canExecute = QualificationInterpreter.hasEditableParams( workflowContext.getqReportResult(), workflowContext.getCurrentRole() );
			( (FocusWidget) wp ).setEnabled( canExecute);	
		}
		return wp;
	}
}
