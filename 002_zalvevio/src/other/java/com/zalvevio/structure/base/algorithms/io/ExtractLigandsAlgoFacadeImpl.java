/*
 * Creates ExtractLigands algorithms for an application context and checks a selection before it is
 * added: a currently selected Project without ligands yields a message saying it will be ignored.
 * Any other selection, including null, yields null.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.algorithms.io.ExtractLigandsAlgoFacade;
import com.zalvevio.api.structure.base.datatypes.Project;

public class ExtractLigandsAlgoFacadeImpl extends ExtractLigandsAlgoFacade {

	public static final int UNOBFUSCATED = 0;
	
	public Algo createExtractLigandsAlgo(ApplicationContext applicationContext) {	 
		return new ExtractLigands(applicationContext);
	}

	public String validateAddingInput(ClcObject[] clcObjectInputs, ClcObject currentlySelected) {
		if (currentlySelected instanceof Project && ((Project) currentlySelected).getLigands().isEmpty()) {
			return "Molecule Projects containing no ligands are ignored!";
		}
		return null;
	}

}
