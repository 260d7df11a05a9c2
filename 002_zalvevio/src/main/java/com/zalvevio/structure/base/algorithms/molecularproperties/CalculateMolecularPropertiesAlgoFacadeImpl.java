/*
 * Creates the molecular-properties algorithm for a given application context and checks added
 * inputs, returning an error message when a molecule table with no molecules is added and an empty
 * string for anything else.
 */
package com.zalvevio.structure.base.algorithms.molecularproperties;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.algorithms.molecularproperties.CalculateMolecularPropertiesAlgoFacade;
import com.zalvevio.api.structure.base.datatypes.MoleculeTable;

public class CalculateMolecularPropertiesAlgoFacadeImpl extends CalculateMolecularPropertiesAlgoFacade {

        public static final int UNOBFUSCATED = 0;

        @Override
        public Algo createAlgo(ApplicationContext context) {
                return new CalculateMolecularPropertiesAlgo(context);
        }

        public String validateAddingInput(ClcObject[] otherInputs, ClcObject newInput)
        {
                if (newInput instanceof MoleculeTable && ((MoleculeTable)newInput).getMoleculeCount() == 0)
                        return "Molecule table contains no molecules";
                return "";
        }
}
