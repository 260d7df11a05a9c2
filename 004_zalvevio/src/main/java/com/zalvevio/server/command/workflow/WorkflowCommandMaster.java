/*
 * Runs a workflow as a server command whose id, name and version come from a replaceable command
 * template. createInstance gives a fresh instance the same application context and template
 * reference. createExecuteable accepts only workflow parameters: it stores the workflow's name,
 * builds a WorkflowProcess, and passes it to every workflow pre-processor add-on in the holder
 * before returning it. Qualifying a template is handed to a new WorkflowCommandQualifier on each
 * call.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.master.MasterCommandOutput;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandOutput;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.command.localaddon.LocalCommandAddOn;
import com.zalvevio.server.command.master.AbstractMasterCommand;
import com.zalvevio.server.command.master.MasterProxy;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.model.command.qualification.CommandReferenceQualifier;
import com.zalvevio.server.model.command.template.TemplateCommand;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletContext;

public class WorkflowCommandMaster extends AbstractMasterCommand implements TemplateCommand, CommandReferenceQualifier{
	public static final String BASED_UPON_ID = "com.zalvevio.server.command.workflow.WorkflowCommandMaster";
	public static final double BASED_UPON_VERSION = 1.0;
	public static final String BASED_UPON_NAME = "Server Execution of Workbench Workflows";	
	
	private ServerCommandReference commandTemplate;
	/**
	 * Overwritten by each createExecuteable call. getName returns it only while the template id
	 * equals BASED_UPON_ID, so under the default template the name is empty until a workflow has
	 * been executed.
	 */
	private String workflowName = "";

	public WorkflowCommandMaster() {
		// Installs the default template so getClassKey, getVersion and getName have a template to
		// read before setCommandTemplate is called.
		this.commandTemplate = createDefaultTemplete();
	}
	@Override
	public ServerCommand createInstance() {
		WorkflowCommandMaster newInstance = new WorkflowCommandMaster();
		newInstance.init(this.getApplicationContext());
		// The new instance gets this instance's template reference as it stands.
		newInstance.setCommandTemplate(this.commandTemplate);
		return newInstance;
	}

	@Override
	public String getName() {
		// Example: with the default template, getName gives the most recently executed workflow's
		// name, or "" before any run. A template with another id makes it return that template's
		// own name instead.
		if(isOwnClassKey()){
			return this.workflowName; 
		}
		return this.commandTemplate.getName();
	}
	private String getWorkflowName(WorkflowCommandParameters parameters) {
		return parameters.getWorkflowBean().getName();
	}	
	private boolean isOwnClassKey() {
		return this.getClassKey().equals(BASED_UPON_ID);
	}
	@Override
	public double getVersion() {
		return this.commandTemplate.getVersion();
	}

	@Override
	public String getClassKey() {
		return this.commandTemplate.getId();
	}
	@Override
	public ServerCommandReference getReference() {
		return this.commandTemplate;
	}
	@Override
	public ClcProcess createExecuteable(CLCServerProcessHolder holder, CLCServerApplicationSession session, ServletContext context, ServerCommandParameters parameters, MasterProxy master) throws ServerServiceException {
		if (parameters instanceof WorkflowCommandParameters) {
			WorkflowCommandParameters ps = (WorkflowCommandParameters) parameters;
			// Stored before the process is built, so getName already reports this workflow while
			// pre-processors run.
			workflowName = getWorkflowName(ps);
			WorkflowProcess proc = new WorkflowProcess(session, ps, master, this.getApplicationContext(), this);
			// Pre-processors see the process after construction and before the caller receives it.
			runPreProcessors(holder, proc);
			return proc;
		}
		// Any other parameter type is rejected. The message uses getName, which can be empty under
		// the default template if nothing has run yet.
		throw new ServerServiceException("Cannot execute " + getName() + " without " + WorkflowCommandParameters.class.getSimpleName());
	}
	private void runPreProcessors(CLCServerProcessHolder holder,
			WorkflowProcess proc) {
		Collection preprocessors = holder.getLocalCommandAddOns();
		// A null add-on collection means there is nothing to run.
		if(preprocessors == null)return;
		Iterator iterator = preprocessors.iterator();
		while(iterator.hasNext()){
			LocalCommandAddOn addon = (LocalCommandAddOn)iterator.next();
			// Add-ons that are not workflow pre-processors are skipped. The rest run in the
			// collection's iteration order.
			if(addon instanceof LocalWorkflowPreProcessor){
				LocalWorkflowPreProcessor preprocessor = (LocalWorkflowPreProcessor)addon;
				preprocessor.preProcess(proc);
			}
		}
		
	}
	@Override
	public MasterCommandOutput createOutputObject() {
		return new WorkflowCommandOutput();
	}
	@Override
	protected ServerCommandParameters createParameters() {
		return new WorkflowCommandParameters();
	}
	@Override
	public void setCommandTemplate(ServerCommandReference commandTemplate) {
		this.commandTemplate = commandTemplate;		
	}
	@Override
	public ServerCommandReference createDefaultTemplete() {
		ServerCommandReference defaultTemplate = new ServerCommandReference();
		// Fresh output and parameter objects give the template workflow-typed shapes for callers
		// to read.
		defaultTemplate.setCommandOutputType(createOutputObject());
		defaultTemplate.setCommandParameters(createParameters());
		defaultTemplate.setId(BASED_UPON_ID);
		defaultTemplate.setName(BASED_UPON_NAME);
		defaultTemplate.setVersion(BASED_UPON_VERSION);
		return defaultTemplate;
	}
	@Override
	public String getTemplateCommandIdBasedUpon() {
		return BASED_UPON_ID;
	}
	@Override
	public QualificationReport qualify(CLCServerApplicationSession session, ServerCommandReference commandTemplate) {
		// A new qualifier is made for each call, so no qualifier state carries over between calls.
		WorkflowCommandQualifier qualifier = new WorkflowCommandQualifier();
		return qualifier.qualify(session, commandTemplate);
	}	
}
