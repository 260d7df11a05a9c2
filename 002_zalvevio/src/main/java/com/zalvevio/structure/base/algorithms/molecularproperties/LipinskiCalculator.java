/*
 * Computes Lipinski rule-of-five data for a molecule: hydrogen donors, hydrogen acceptors, LogP
 * from LogPCalculator, and how many of four limits are exceeded. computeData derives the three
 * measures first, passes them to countLipinskiViolations, and returns four columns in a fixed
 * order.
 */
package com.zalvevio.structure.base.algorithms.molecularproperties;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;
import com.zalvevio.structure.base.algorithms.LogPCalculator;

import java.util.ArrayList;
import java.util.List;

public class LipinskiCalculator implements MoleculeDataCalculator {
   /**
    * Sums the hydrogen neighbours of all N and O atoms, so an OH contributes 1 and an NH2
    * contributes 2.
    */
   public static int countHydrogenDonors(Molecule ligand) {
      int hbondCount = 0;

      for(Atom atom : ligand.getAtoms()) {
         if (atom.isN() || atom.isO()) {
            int val = ligand.getHydrogenNeighboursCountCached(atom);
            hbondCount += val;
         }
      }

      return hbondCount;
   }

   /**
    * Counts every N and O atom as one acceptor, whether or not it carries hydrogens.
    */
   public static int countHydrogenAcceptors(Molecule ligand) {
      int hbondCount = 0;

      for(Atom atom : ligand.getAtoms()) {
         if (atom.isN() || atom.isO()) {
            ++hbondCount;
         }
      }

      return hbondCount;
   }

   public MoleculeData computeData(Molecule molecule) {
      int hydrogenDonors = countHydrogenDonors(molecule);
      int hydrogenAcceptors = countHydrogenAcceptors(molecule);
      double logP = LogPCalculator.calculateLogP(molecule);
      int lipinskiViolations = this.countLipinskiViolations(molecule, logP, hydrogenDonors, hydrogenAcceptors);
      List<Object> data = new ArrayList();
      data.add(lipinskiViolations);
      data.add(hydrogenDonors);
      data.add(hydrogenAcceptors);
      data.add(logP);
      List<String> headers = new ArrayList();
      headers.add("Lipinski violations");
      headers.add("Hydrogen donors");
      headers.add("Hydrogen acceptors");
      headers.add("LogP");
      return new MoleculeData(data, new DataHeader(headers));
   }

   /**
    * Each limit is strict: molecular weight over 500, LogP over 5, donors over 5 and acceptors
    * over 10, so a value exactly at a limit is not a violation. Example: weight 520, LogP 4.2, 6
    * donors and 9 acceptors give 2 violations.
    */
   private int countLipinskiViolations(Molecule ligand, double logP, int hydrogenDonors, int hydrogenAcceptors) {
      int numLipinskiViolations = 0;
      if (ligand.getMolecularWeight() > (double)500.0F) {
         ++numLipinskiViolations;
      }

      if (logP > (double)5.0F) {
         ++numLipinskiViolations;
      }

      if (hydrogenDonors > 5) {
         ++numLipinskiViolations;
      }

      if (hydrogenAcceptors > 10) {
         ++numLipinskiViolations;
      }

      return numLipinskiViolations;
   }
}
