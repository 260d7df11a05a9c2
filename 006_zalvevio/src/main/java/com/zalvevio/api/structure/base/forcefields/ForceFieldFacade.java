/*
 * Hands out one shared facade, created by reflection when the class is initialized, that builds
 * plain or grid force fields for a binding-site setup.
 */
package com.zalvevio.api.structure.base.forcefields;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.structure.base.datatypes.BindingSiteSetup;

public abstract class ForceFieldFacade
{
	private static final ForceFieldFacade INSTANCE = createInstance();

	private static ForceFieldFacade createInstance()
	{
		ForceFieldFacade instance = null;

		try
		{
			// The implementation is loaded by name at runtime, so it needs a public no-argument
			// constructor.
			instance = (ForceFieldFacade) Class.forName("com.zalvevio.structure.base.forcefields.ForceFieldFacadeImpl").newInstance();
		}
		catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex)
		{
			// Failures are only logged, so INSTANCE stays null and getInstance returns null from
			// then on.
			ClcLogger.Core.error("Problem instantiating 'com.zalvevio.structure.base.forcefields.ForceFieldFacadeImpl'", ex);
		}

		return instance;
	}

	public static final ForceFieldFacade getInstance()
	{
		return INSTANCE;
	}

	public abstract ForceField createPlantsForceField(final BindingSiteSetup setup, final Activity activity);

	public abstract ForceField createPlantsGridForceField(final BindingSiteSetup setup, final Activity activity);
}
