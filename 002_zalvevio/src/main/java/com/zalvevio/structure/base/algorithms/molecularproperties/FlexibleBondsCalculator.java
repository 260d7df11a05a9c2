/*
 * Produces a single Flexible bonds column holding the molecule's flexible-bond count.
 */
package com.zalvevio.structure.base.algorithms.molecularproperties;

import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;

import java.util.ArrayList;
import java.util.List;

public class FlexibleBondsCalculator implements MoleculeDataCalculator {
   /**
    * A molecule that is not a Ligand gets 0 instead of an error, so the column is present for
    * every molecule passed in.
    */
   public MoleculeData computeData(Molecule molecule) {
      int flexibleBondCount = 0;
      if (molecule instanceof Ligand) {
         Ligand ligand = (Ligand)molecule;
         flexibleBondCount = ligand.getFlexibleBondsCount();
      }

      List<Object> data = new ArrayList();
      data.add(flexibleBondCount);
      List<String> headers = new ArrayList();
      headers.add("Flexible bonds");
      return new MoleculeData(data, new DataHeader(headers));
   }
}
