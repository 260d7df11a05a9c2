package com.zalvevio.api.clc.report.builder;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tracks builders that have been started but not yet finished or discarded. A builder that is
 * still registered makes its container's finish step throw.
 */
class BuilderRegistry<B> {
	/**
	 * Keeps registration order, so the error message lists unfinished builders in the order they
	 * were started.
	 */
	private final Set<B> openBuilders = new LinkedHashSet<B>();

	/**
	 * Registers a builder.
	 * 
	 * @param builder The builder to be registered.
	 */
	public void register(B builder)
	{
		// At most one registration of each ...
		if (openBuilders.contains(builder))
		{
			// Each builder registers once, from its own constructor, so a second registration
			// means misuse.
			throw new ReportBuilderException("Duplicate registration of builder " + builder);
		}

		openBuilders.add(builder);
	}

	/**
	 * Deregisters a builder.
	 * 
	 * @param builder The builder to be deregistered.
	 */
	public void deregister(B builder)
	{
		if (!openBuilders.contains(builder))
		{
			// Finishing or discarding the same builder twice ends up here.
			throw new ReportBuilderException("No registration of builder " + builder);
		}

		openBuilders.remove(builder);
	}

	/**
	 * Checks that no builder is registered.
	 */
	public void checkNoPendingBuilders()
	{
		// Run before a container builds its element or report; any builder still open makes it
		// fail.
		if (openBuilders.size() > 0)
		{
			throw new ReportBuilderException("Unfinished builders: " + openBuilders);
		}
	}
}
