/*
 * Global registry of migration contributors keyed by class name and kept in registration order, so
 * it holds at most one contributor per class.
 */
package com.zalvevio.api.clc.base.workflow.migrate;

import com.zalvevio.api.base.logging.ClcLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

public class WorkflowMigrateContributorRegistry
{
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkflowMigrateContributorRegistry.class);
	private static final Map<String, WorkflowMigrateContributor> CONTRIBUTORS = new LinkedHashMap<>();
	
	public static synchronized void register(final WorkflowMigrateContributor contributor)
	{
		final String className = contributor.getClass().getName();
		// A second registration of the same class logs a warning and then replaces the first,
		// keeping that class's original position in the map.
		if (CONTRIBUTORS.containsKey(className))
		{
			LOGGER.warn("Got duplicate registration of " + className);
		}
		CONTRIBUTORS.put(className, contributor);
	}
	
	public static void deregister(final WorkflowMigrateContributor contributor)
	{
		CONTRIBUTORS.remove(contributor.getClass().getName());
	}
	
	public static void clear()
	{
		CONTRIBUTORS.clear();
	}
	
	public static Collection<WorkflowMigrateContributor> getContributors()
	{
		// A read-only view backed by the map, so later registrations and removals show through it.
		return Collections.unmodifiableCollection(CONTRIBUTORS.values());
	}
}
