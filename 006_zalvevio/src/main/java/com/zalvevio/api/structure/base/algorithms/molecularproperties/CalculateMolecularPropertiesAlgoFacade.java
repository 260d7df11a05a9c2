/*
 * Gives callers one shared instance of an abstract facade whose concrete class is loaded by name
 * through reflection when this class is initialized. Callers take it from getInstance and then
 * call createAlgo or validateAddingInput on it.
 */
package com.zalvevio.api.structure.base.algorithms.molecularproperties;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;

public abstract class CalculateMolecularPropertiesAlgoFacade
{
	private static final CalculateMolecularPropertiesAlgoFacade INSTANCE = createInstance();

	private static CalculateMolecularPropertiesAlgoFacade createInstance()
	{
		try
		{
			return (CalculateMolecularPropertiesAlgoFacade)Class.forName("com.zalvevio.structure.base.algorithms.molecularproperties.CalculateMolecularPropertiesAlgoFacadeImpl")
				.getDeclaredConstructor().newInstance();
		}
		catch ( ReflectiveOperationException exception )
		{
			ClcLogger.Core.error( "Problem instantiating 'com.zalvevio.structure.base.algorithms.molecularproperties.CalculateMolecularPropertiesAlgoFacadeImpl'", exception );
			// The failure is only logged, so getInstance returns null for as long as this class
			// stays loaded.
			return null;
		}
	}

	public static final CalculateMolecularPropertiesAlgoFacade getInstance()
	{
		return INSTANCE;
	}

	public abstract Algo createAlgo( final ApplicationContext applicationContext );
	public abstract String validateAddingInput( final ClcObject[] inputObjects, final ClcObject inputObject );
}
