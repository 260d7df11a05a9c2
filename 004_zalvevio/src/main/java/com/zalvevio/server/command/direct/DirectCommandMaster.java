/*
 * Acts as the registered template for direct commands. It holds a command reference, by default a
 * generic direct-command reference, hands out new instances through createInstance, and turns
 * DirectCommandParameters into a DirectCommandProcess that runs the requested method. Name,
 * version and class key are read from whichever reference is current, so they follow
 * setCommandTemplate. Resource requirements and audit log preferences are delegated to a
 * ResourceRequirementDirectCached that each instance owns, which caches reflective lookups on the
 * implementing class named in the parameters.
 */
package com.zalvevio.server.command.direct;

import com.zalvevio.api.base.algorithm.resource.ResourceRequirement;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.direct.DirectCommandOutput;
import com.zalvevio.client.thin.model.command.direct.DirectCommandParameters;
import com.zalvevio.client.thin.model.command.direct.DirectCommandReference;
import com.zalvevio.client.thin.model.qualification.QualificationClassification;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.server.api.command.HasResourceRequirements;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.command.AbstractServerCommand;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.model.command.MasterCommand;
import com.zalvevio.server.model.command.execution.AuditLogPreference;
import com.zalvevio.server.model.command.execution.HasLogContext;
import com.zalvevio.server.model.command.qualification.CommandReferenceQualifier;
import com.zalvevio.server.model.command.template.TemplateCommand;

import javax.servlet.ServletContext;

public class DirectCommandMaster extends AbstractServerCommand implements MasterCommand, TemplateCommand, CommandReferenceQualifier,
HasResourceRequirements,HasLogContext {

	/**
	 * Starts as the default template and is replaced by setCommandTemplate; getName, getVersion,
	 * getClassKey and getAuditLogPreference all read from whatever reference is held here.
	 */
	private ServerCommandReference commandReference;
	/**
	 * Each instance builds its own cache, so instances made by createInstance start with nothing
	 * cached.
	 */
	private ResourceRequirementDirectCached resourceRequirementCache;


   public DirectCommandMaster() {
     commandReference = createDefaultTemplete();
     resourceRequirementCache = new ResourceRequirementDirectCached();
   }

  @Override
  public ServerCommand createInstance() {
    DirectCommandMaster ret = new DirectCommandMaster();
    ret.init(this.getApplicationContext());
    // The new instance first built its own default reference; this replaces it with this master's
    // reference object itself, so both share one reference rather than copies.
    ret.setCommandTemplate(commandReference);
    return ret;
  }

	@Override
	public String getName() {
		return commandReference.getName();
	}

	@Override
	public double getVersion() {
		return commandReference.getVersion();
	}

	@Override
	public String getClassKey() {
		return  commandReference.getId();
	}

	@Override
	public ServerCommandReference getReference() {
		return commandReference;
	}



	@Override
	public void setCommandTemplate(ServerCommandReference template) {
		this.commandReference = template;
	}

	@Override
	public String getTemplateCommandIdBasedUpon() {
		// Returns the same id that createDefaultTemplete assigns to the default reference.
		return "com.zalvevio.server.command.direct.DirectCommandMaster";
	}

	@Override
	public DirectCommandReference createDefaultTemplete() {
		DirectCommandReference ret = new DirectCommandReference();
		ret.setId("com.zalvevio.server.command.direct.DirectCommandMaster");
		ret.setName("Template for direct commands");
		ret.setVersion(1.0);
		ret.setCommandOutputType(new DirectCommandOutput());
		ret.setCommandParameters(new DirectCommandParameters());
		return ret;
	}

	@Override
	public ClcProcess createExecuteable(CLCServerProcessHolder holder,
			CLCServerApplicationSession applicationSession,
			ServletContext servletContext, ServerCommandParameters parameters)
					throws ServerServiceException {
		if( parameters instanceof DirectCommandParameters){
			// The output must be placed in the holder before the process is built, because
			// DirectCommandProcess.run casts the holder's output to DirectCommandOutput.
			holder.setProcessOutput(new DirectCommandOutput());
			return new DirectCommandProcess(applicationSession, servletContext, this.getApplicationContext(),
					(DirectCommandParameters) parameters, holder, this);
		}else{
			// Any other parameter type, and null (for which instanceof is false), is rejected here
			// instead of starting a process.
			throw new ServerServiceException("Cannot execute DirectCommand without DirectCommandParameters");
		}
	}

	@Override
	public QualificationReport qualify(CLCServerApplicationSession applicationSession, ServerCommandReference reference) {
		QualificationReport ret = new QualificationReport();
		// Neither the session nor the reference is inspected: every call reports level 02 with the
		// same fixed explanation.
		ret.setExecutionQualification(QualificationClassification.LEVEL_02_QUALIFIES_COMMANDS);
		ret.setNonExecutionQualificationExplanation("Direct command is installed, but parameters are not checked");
		return ret;
	}

	@Override
	public ResourceRequirement getResourceRequirements(ServerCommandParameters parameters) {
	  return resourceRequirementCache.getResourceRequirements(parameters);
	}

	@Override
	public AuditLogPreference getAuditLogPreference() {
	  return resourceRequirementCache.getAuditLogPreference(commandReference);
	}

}
