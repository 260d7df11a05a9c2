/*
 * Reports a single value, the flexible bond count, under the header "Flexible bonds"; only ligands
 * supply that count, so any other molecule type yields 0.
 */
package com.zalvevio.structure.base.algorithms.molecularproperties;

import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;

import java.util.ArrayList;
import java.util.List;

public class FlexibleBondsDescriptor implements MolecularDescriptor {


    @Override
    public MoleculeData calculate(Molecule molecule) {

        int flexibleBonds = 0;

        // A non-ligand gets 0 rather than an error, so callers cannot tell it apart from a ligand
        // with no flexible bonds.
        if (molecule instanceof Ligand) {
            Ligand ligand = (Ligand) molecule;
            flexibleBonds = ligand.getFlexibleBondsCount();
        }

        List<Object> data = new ArrayList<Object>();
        data.add(flexibleBonds);

        List<String> headers = new ArrayList<String>();
        headers.add("Flexible bonds");

        return new MoleculeData(data, new DataHeader(headers));
    }
}
