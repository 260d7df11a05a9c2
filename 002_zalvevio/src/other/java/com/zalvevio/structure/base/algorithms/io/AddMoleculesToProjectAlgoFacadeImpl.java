/*
 * Creates AddMoleculesToProjectAlgo instances and checks input before adding: validateAddingInput
 * returns a warning text whenever the input array holds any object, and null when the array is
 * empty. currentlySelected is not consulted.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.algorithms.io.AddMoleculesToProjectAlgoFacade;

public class AddMoleculesToProjectAlgoFacadeImpl extends
		AddMoleculesToProjectAlgoFacade {

	public static final int UNOBFUSCATED = 0;

	
	
	public Algo createAddMoleculeToProjectAlgo(ApplicationContext applicationContext) {	
		return new AddMoleculesToProjectAlgo(applicationContext);
	}

	public String validateAddingInput(ClcObject[] clcObjectInputs,ClcObject currentlySelected) {
		if (clcObjectInputs.length > 0) {
			return "Only one Molecule Project should be selected";
		}
		return null;
	}

}
