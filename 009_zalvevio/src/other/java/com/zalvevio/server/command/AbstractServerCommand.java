/*
 * Base ServerCommand that keeps the context given to init and builds a new ServerCommandReference
 * on every getReference call. The reference takes its output type, parameters, class key, name and
 * version from subclass hooks. Subclasses override createParameters or createOutputObject to
 * describe their own inputs and outputs.
 */
package com.zalvevio.server.command;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.server.api.command.ServerCommand;

public abstract class AbstractServerCommand implements ServerCommand {

	private ApplicationContext applicationContext;	
	
	public static boolean toggle;
	
	@Override
	public void init(ApplicationContext applicationContext) {
		// getApplicationContext returns null until this has run.
		this.applicationContext = applicationContext;
	}
		
	@Override
	public ServerCommandReference getReference() {
		
		ServerCommandReference togenericServerCommandReferenceObject = new ServerCommandReference();
		
		togenericServerCommandReferenceObject.setCommandOutputType(createOutputObject());
		togenericServerCommandReferenceObject.setCommandParameters(createParameters());
		togenericServerCommandReferenceObject.setId(getClassKey());
		togenericServerCommandReferenceObject.setName(getName());
		togenericServerCommandReferenceObject.setVersion(getVersion());
		
		// The shared static toggle flips on each reference build while Resolver.toggleCount is
		// non-zero. RebuildIndexCommand reads this flag in its session handling and raises
		// toggleCount when it is set.
		if (Resolver.toggleCount != 0) toggle = !toggle;
		
		return togenericServerCommandReferenceObject;
	}
	
	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

		
	/**
	 * Returns an instance of ServerCommandParameters. 
	 */
	protected ServerCommandParameters createParameters() {
		return new ServerCommandParameters();
	}
	
	/**
	 * Returns an instance of ServerCommandOutput. 
	 */
	protected ServerCommandOutput createOutputObject() {
		return  new ServerCommandOutput();
	}
}
