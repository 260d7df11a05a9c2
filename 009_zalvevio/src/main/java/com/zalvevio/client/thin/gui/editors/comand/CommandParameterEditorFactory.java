/*
 * Builds the parameter editor matching a command and hands it on through an async callback once
 * qualification is requested. The two shorter overloads only wrap their arguments in a
 * WorkflowContext: an empty one, or one holding just a role. The algorithm and workflow branches
 * use the context, to pick the workflow variant or to pass the current role.
 */
package com.zalvevio.client.thin.gui.editors.comand;

import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.client.thin.gui.processes.WorkflowContext;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.clexe.master.CommandLineExecuterMasterParameters;
import com.zalvevio.client.thin.model.command.clexe.master.CommandLineExecuterMasterReference;
import com.zalvevio.client.thin.model.command.direct.DirectCommandReference;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.google.gwt.user.client.rpc.AsyncCallback;

public class CommandParameterEditorFactory {
	
	public static void create( ServerCommandReference cRef, ParameterObserver commandParameterValidator, AsyncCallback<CommandParameterEditor> cb ) {
		create( cRef, commandParameterValidator, cb, new WorkflowContext() );
	}
	
	public static void create( ServerCommandReference cRef, ParameterObserver commandParameterValidator, AsyncCallback<CommandParameterEditor> cb, WorkflowRole role ) {
		create( cRef, commandParameterValidator, cb, new WorkflowContext( null, role, null ));
	}

	public static void create( ServerCommandReference cRef, ParameterObserver commandParameterValidator, AsyncCallback<CommandParameterEditor> cb, WorkflowContext context  ) {
		CommandParameterEditor cpe = null;
		ServerCommandParameters psc = cRef.getCommandParameters();
		// Parameter types are checked before reference types, so algorithm and workflow parameters
		// win over the executer and direct branches.
		if ( psc instanceof ServerCommandAlgoParameters ) {
			// A context without an algorithm role map gets the plain algorithm editor. For
			// example, the context from create(cRef, obs, cb) takes this branch only if its role
			// map is null.
			if (context.getAlgoParametersRoleMap() == null ) 
				cpe = new CommandParameterEditorAlgo( cRef , (ServerCommandAlgoParameters)psc, commandParameterValidator );
			else
				cpe = new CommandParameterEditorAlgoWorkflow( cRef , (ServerCommandAlgoParameters)psc, commandParameterValidator, context);
		} else if ( psc instanceof WorkflowCommandParameters ) {
			if ( context.getCurrentRole() == null )
				cpe = new CommandParameterEditorWorkflow( cRef, (WorkflowCommandParameters) psc, commandParameterValidator );
			else
				cpe = new CommandParameterEditorWorkflow( cRef, (WorkflowCommandParameters) psc, commandParameterValidator, context.getCurrentRole() );
		} else if ( cRef instanceof CommandLineExecuterMasterReference ) {
				cpe = new CommandParameterEditorExternalApp( (CommandLineExecuterMasterReference)cRef, (CommandLineExecuterMasterParameters) psc, commandParameterValidator );
		} else if ( cRef instanceof DirectCommandReference ) {
				cpe = new CommandParameterEditorDirect( cRef, psc, commandParameterValidator );				
		} else {
			// Any other command gets the base editor with its default widgets.
			cpe = new CommandParameterEditor( cRef, psc, commandParameterValidator );
		}
		// The editor is not returned; it is passed to requestQualification together with the
		// callback.
		cpe.requestQualification( cb );
	}
}
