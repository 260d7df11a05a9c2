/*
 * Counts a molecule's atoms by element into seven columns: H, C, N, O, P, S and Other atoms; every
 * element not among the first six falls into the last.
 */
package com.zalvevio.structure.base.algorithms.molecularproperties;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;

import java.util.ArrayList;
import java.util.List;

public class ElementCountCalculator implements MoleculeDataCalculator {
   /**
    * The if-chain gives each atom to exactly one count, so the seven values sum to the number of
    * atoms from getAtoms. Values and headers are added in the same order, so index i of one
    * matches index i of the other. For example, atoms C, C, O and six H give [6, 2, 0, 1, 0, 0,
    * 0].
    */
   public MoleculeData computeData(Molecule ligand) {
      int hCount = 0;
      int cCount = 0;
      int nCount = 0;
      int oCount = 0;
      int pCount = 0;
      int sCount = 0;
      int otherCount = 0;

      for(Atom atom : ligand.getAtoms()) {
         if (atom.getElement().isH()) {
            ++hCount;
         } else if (atom.getElement().isC()) {
            ++cCount;
         } else if (atom.getElement().isN()) {
            ++nCount;
         } else if (atom.getElement().isO()) {
            ++oCount;
         } else if (atom.getElement().isP()) {
            ++pCount;
         } else if (atom.getElement().isS()) {
            ++sCount;
         } else {
            ++otherCount;
         }
      }

      List<Object> data = new ArrayList();
      data.add(hCount);
      data.add(cCount);
      data.add(nCount);
      data.add(oCount);
      data.add(pCount);
      data.add(sCount);
      data.add(otherCount);
      List<String> headers = new ArrayList();
      headers.add("H");
      headers.add("C");
      headers.add("N");
      headers.add("O");
      headers.add("P");
      headers.add("S");
      headers.add("Other atoms");
      return new MoleculeData(data, new DataHeader(headers));
   }
}
