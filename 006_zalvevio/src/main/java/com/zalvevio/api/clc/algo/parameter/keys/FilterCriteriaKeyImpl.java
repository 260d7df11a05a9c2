/*
 * Stores a FilterCriteriaSetup as a plain string parameter: putSetup writes the setup's textual
 * form, getSetup parses the stored string back, and validation runs the same parse to reject
 * strings that do not yield a setup.
 */
package com.zalvevio.api.clc.algo.parameter.keys;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractStringKey;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.util.filter.FilterCriteriaSetup;

public final class FilterCriteriaKeyImpl extends AbstractStringKey implements FilterCriteriaKey {

	/**
	 * Protected, so code outside the package gets instances through FilterCriteriaKeyBuilder.done
	 * rather than by calling this constructor.
	 */
	protected FilterCriteriaKeyImpl(FilterCriteriaKeyBuilder builder) {
		super(builder);
	}

	@Override
	public void putSetup(FilterCriteriaSetup setup) {
		final String textualRepresentation = setup.toTextualRepresentation();
		put(textualRepresentation);
	}

	@Override
	public FilterCriteriaSetup getSetup() {
		final String textualRepresentation = get();
		return FilterCriteriaSetup.createFromTextualRepresentation(textualRepresentation);
	}

	@Override
	protected void validateNotNull(final String textualRepresentation, ParameterValidationHandler handler, ApplicationContext context) {
		// A null parse result means the text could not be read, and it is posted as an invalid
		// parameter; no other check is made here.
		final FilterCriteriaSetup setup = FilterCriteriaSetup.createFromTextualRepresentation(textualRepresentation);
		if (setup == null) {
			handler.postInvalidParameter("is an invalid textual representation", this);
		}
	}
}
