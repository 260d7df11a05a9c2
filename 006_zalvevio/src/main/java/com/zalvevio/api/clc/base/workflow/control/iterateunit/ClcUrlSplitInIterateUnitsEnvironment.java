/*
 * Resolves the object name and the loaded object for split inputs that carry a URL bean, leaving
 * the application context and the other environment methods to subclasses. Both public methods
 * first unwrap the URL bean through one private check. Loading then goes through the globally
 * obtained parameter factory with this environment's application context.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactory;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.datatypes.ClcObject;

public abstract class ClcUrlSplitInIterateUnitsEnvironment<I extends IterateUnitsSplitInput> implements IterateUnitsSplitterFacade.SplitInIterateUnitsEnvironment<I> {

	@Override
	public String getObjectName(I input) {
		ClcUrlBean clcUrl = getClcUrlOrFail(input);

		return clcUrl.getName();
	}

	@Override
	public ClcObject getClcObject(I input) throws IterateUnitsSplitterFacade.SplitInIterateUnitsEnvironment.GetClcObjectException {
		ClcUrlBean clcUrl = getClcUrlOrFail(input);

		ParameterFactory pf = ParameterFactoryManager.getParameterFactory();
		try {
			ClcObject clcObject = pf.getClcObjectFromUrl(clcUrl, this.getApplicationContext());
			return clcObject;
		} catch (PersistenceException | InvalidClcUrlException | AuthenticationFailureException e) {
			// Persistence, URL and authentication failures become one checked exception whose
			// message names the URL and keeps the cause.
			throw new IterateUnitsSplitterFacade.SplitInIterateUnitsEnvironment.GetClcObjectException("Failed to load " + clcUrl, e);
		}
	}

	private ClcUrlBean getClcUrlOrFail(I input) {
		if (input instanceof ClcUrlIterateUnitsSplitInput) {
			return ((ClcUrlIterateUnitsSplitInput) input).getClcUrlBean();
		}

		// Any other input type counts as a programming error, so an unchecked exception is thrown
		// instead of the checked load exception.
		throw new IllegalArgumentException("Got input of class " + input.getClass().getName() + " that does not implement " + ClcUrlIterateUnitsSplitInput.class.getName() + "; this should have been caught further up e.g. by supplying connection-based iterate units");
	}
}
