/*
 * A persistence result handler tied to a ModelService whose success and exception callbacks are
 * both empty, so any outcome it receives is ignored.
 */
package com.zalvevio.server.services;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.VoidResultHandler;

class ModelService$1 extends VoidResultHandler
{
    final ModelService modelService;

	protected void handleResult() {
		}

	protected void handleException(PersistenceException persistenceexception) {
		
	}

	ModelService$1(ModelService modelservice)
	{
		super();
		modelService = modelservice;
	}
}
