/*
 * Partial split environment for inputs addressed by a ClcUrlBean. It names an input by the bean's
 * name and loads its object through the shared ParameterFactory in the subclass's application
 * context. The accessor, the context and copying with a predetermined definition are left to
 * subclasses. Both implemented methods first require the input to be a
 * ClcUrlIterateUnitsSplitInput.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactory;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.datatypes.ClcObject;

public abstract class ClcUrlSplitInIterateUnitsEnvironment<I extends IterateUnitsSplitInput>
		implements IterateUnitsSplitterFacade.SplitInIterateUnitsEnvironment<I>
{

	@Override
	public String getObjectName(final I input)
	{
		final ClcUrlBean clcUrlBean = this.getClcUrlOrFail(input);
		return clcUrlBean.getName();
	}

	@Override
	public ClcObject getClcObject(final I input) throws GetClcObjectException
	{
		// preconditions
		final ClcUrlBean clcUrlOrFail = this.getClcUrlOrFail(input);
		final ParameterFactory parameterFactory = ParameterFactoryManager.getParameterFactory();
		// actual job
		final ClcObject clcObjectFromUrl;
		try
		{
			// Persistence, URL and authentication failures are wrapped in the checked
			// GetClcObjectException, with the bean in the message and the original exception as
			// cause.
			clcObjectFromUrl = parameterFactory.getClcObjectFromUrl(clcUrlOrFail, this.getApplicationContext());
		}
		catch (final PersistenceException | InvalidClcUrlException | AuthenticationFailureException e)
		{
			throw new IterateUnitsSplitterFacade.SplitInIterateUnitsEnvironment.GetClcObjectException("Failed to load " + clcUrlOrFail, e);
		}
		return clcObjectFromUrl;
	}

	private ClcUrlBean getClcUrlOrFail(final I input)
	{
		final ClcUrlBean result;
		// A non-matching input raises an unchecked IllegalArgumentException. A null input fails
		// instanceof and then throws NullPointerException from getClass.
		if (input instanceof ClcUrlIterateUnitsSplitInput)
		{
			result = ((ClcUrlIterateUnitsSplitInput) input).getClcUrlBean();
		}
		else
		{
			throw new IllegalArgumentException("Got input of class " + input.getClass().getName() + " that does not implement " + ClcUrlIterateUnitsSplitInput.class.getName() + "; this should have been caught further up e.g. by supplying connection-based iterate units");
		}
		return result;
	}

}
