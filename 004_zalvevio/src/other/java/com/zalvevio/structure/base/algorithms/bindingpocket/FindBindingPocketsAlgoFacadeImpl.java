/*
 * Creates the binding-pocket algorithm and vets each object added as its input. An object is
 * rejected with a message when its project holds no protein.
 */
package com.zalvevio.structure.base.algorithms.bindingpocket;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.algorithms.bindingpocket.FindBindingPocketsAlgoFacade;
import com.zalvevio.api.structure.base.datatypes.Project;

public class FindBindingPocketsAlgoFacadeImpl extends FindBindingPocketsAlgoFacade
{
	public static final int UNOBFUSCATED = 0;

	@Override
	public Algo createFindBindingPocketsAlgo(ApplicationContext context)
	{
		return new FindBindingPocketsAlgo(context);
	}

	@Override
	public String validateAddingInput(ClcObject[] objects, ClcObject object)
	{
		// The cast assumes every added object is a Project; returning null accepts it, while a
		// returned string is the rejection message.
		Project project = (Project) object;
		if (!project.hasProtein())
		{
			return "Molecule project contains no protein";
		}
		return null;
	}
}
