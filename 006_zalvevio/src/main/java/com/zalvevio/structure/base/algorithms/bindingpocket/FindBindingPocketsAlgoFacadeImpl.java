/*
 * Creates the binding pocket algorithm for the facade and screens each object before it is added
 * as input.
 */
package com.zalvevio.structure.base.algorithms.bindingpocket;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.algorithms.bindingpocket.FindBindingPocketsAlgoFacade;
import com.zalvevio.api.structure.base.datatypes.Project;

/**
 * Facade implementation for creating FindBindingPocketsAlgo
 */
public class FindBindingPocketsAlgoFacadeImpl extends FindBindingPocketsAlgoFacade {

    public FindBindingPocketsAlgoFacadeImpl() {
    }

    @Override
    public Algo createFindBindingPocketsAlgo(ApplicationContext context) {
        return new FindBindingPocketsAlgo(context);
    }

    @Override
    public String validateAddingInput(ClcObject[] currentInput, ClcObject objToAdd) {
        // Returning null accepts the object. A project without a protein returns the message
        // instead.
        if (! ((Project)objToAdd).hasProtein()) {
            return "Molecule project contains no protein";
        }
        return null;
    }
}
