/*
 * Reports a molecule's flexible bond count as a one-column data row headed "Flexible bonds", so
 * rows from any molecule share the same header.
 */
package com.zalvevio.structure.base.algorithms;

import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;

import java.util.ArrayList;
import java.util.List;

public class FlexibleBondsDescriptor implements MoleculeDescriptor {
    @Override
    public MoleculeData describe(Molecule molecule) {
        int flexibleBondCount = 0;
        // Only a Ligand supplies a count; any other Molecule reports 0.
        if (molecule instanceof Ligand) {
            Ligand ligand = (Ligand) molecule;
            flexibleBondCount = ligand.getFlexibleBondsCount();
        }

        List<Object> data = new ArrayList();
        data.add(flexibleBondCount);
        List<String> header = new ArrayList();
        header.add("Flexible bonds");
        return new MoleculeData(data, new DataHeader(header));
    }
}
