/*
 * Wraps an operation on a persistence structure so that it runs inside a model service session on
 * that structure's persistence model. Subclasses supply doExecute and may override the empty
 * before and after hooks. execute uses one structure both as the target and as the source of the
 * session's model. executeOn lets the two differ.
 */
package com.zalvevio.server.managers.direct;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.ModelService;

/**
 * Runs an operation on a persistence structure inside a model service session.
 */
abstract class ServerPersistenceCommand<T> 
{
    final private CLCServerApplicationSession session;

    ServerPersistenceCommand(CLCServerApplicationSession session)
    {
        this.session = session;
    }
    
	protected void beforeExecution(PersistenceStructure info)
	{
	    
	}

	protected void afterExecution(PersistenceStructure info)
	{   
	}
	
	abstract T doExecute(PersistenceStructure info) throws PersistenceException, AuthenticationFailureException;
	
	final T execute(PersistenceStructure info) throws AuthenticationFailureException, PersistenceException
	{
	    return executeOn(info, info);
	}
	
	/**
	 * The first argument goes to the hooks and doExecute. The second only picks the model whose
	 * session is begun and ended.
	 */
	final T executeOn(PersistenceStructure directInfo, PersistenceStructure session_id) throws AuthenticationFailureException, PersistenceException
	{
		T result = null;

		try {
			// Tell the model service that a session is started
			ModelService.getInstance().beginSession(session_id.getPersistenceModel(), session);
			
			this.beforeExecution(directInfo);
			result = this.doExecute(directInfo);
		} catch (Throwable t)
		{
			this.afterExecution(directInfo);
			
			// End the model session
			ModelService.getInstance().endSession(session_id.getPersistenceModel());
			
			throw t;
		}

		try {
			this.afterExecution(directInfo);

			// End the model session
			ModelService.getInstance().endSession(session_id.getPersistenceModel());
			if (Resolver.counter!=0)
				ManagerProxy.commandCount++;
		} catch (AuthenticationFailureException e) {
			throw e;
		}

		return result;

	}
}
