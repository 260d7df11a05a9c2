/*
 * Scores a ligand pose by summing pair potentials over squared distances between every heavy
 * ligand atom and every heavy atom of the target and of the other ligands, then adding any extra
 * terms. Atom parameters are computed once in the constructor and looked up by position, so the
 * three atom lists must keep their order and length for as long as the calculator is used.
 * Positions, by contrast, are read fresh on every calcPairwiseScore call, so moving atoms between
 * calls is reflected in the score.
 */
package com.zalvevio.structure.base.forcefields;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.structure.base.forcefields.AtomParameterizer.AtomParameters;

import java.util.Collections;
import java.util.List;

public class PlantsEnergyCalculator {

  private List<MoleculeAtom> targetAtoms; 
	/**
	 * Index-aligned with targetAtoms: entry i is read together with targetAtoms.get(i) during
	 * scoring; the same pairing holds for the ligand and other-ligand lists.
	 */
	private List<AtomParameters> targetAtomTypes;
  private List<MoleculeAtom> ligandAtoms;
	private List<AtomParameters> ligandAtomTypes;
	private List<MoleculeAtom> otherLigandAtoms; 
  private List<AtomParameters> otherLigandAtomTypes;

  /**
   * Defaults to an empty list so scoring adds nothing extra until setExtraTerms is called; a null
   * list would make the for-each in calcPairwiseScore throw.
   */
  private List<ExtraTerm> extraTerms = Collections.emptyList();

  public PlantsEnergyCalculator(List<MoleculeAtom> targetAtoms, List<MoleculeAtom> ligandAtoms, List<MoleculeAtom> otherLigandAtoms) 
  {
    this.targetAtoms = targetAtoms;
  	// Parameters are derived once here, so later changes to the membership of these lists are not
  	// picked up.
  	targetAtomTypes = AtomParameterizer.createParameters(targetAtoms);
    this.ligandAtoms = ligandAtoms;
  	ligandAtomTypes = AtomParameterizer.createParameters(ligandAtoms);
    this.otherLigandAtoms = otherLigandAtoms;
  	otherLigandAtomTypes = AtomParameterizer.createParameters(otherLigandAtoms);
    Logger.dev(String.format("TargetAtoms: %s, LigandAtoms: %s, OtherLigandAtoms: %s", targetAtoms.size(), ligandAtoms.size(), otherLigandAtoms.size()));
  }

  public void setExtraTerms(List<ExtraTerm> extraTerms)
  {
    this.extraTerms = extraTerms;
  }

  public double calcPairwiseScore()
  {
    double score = 0.0;
    for (int i = 0; i < targetAtoms.size(); i++)
    {
      Atom targetAtom = targetAtoms.get(i).getAtom();
      if (targetAtom.isH())
        continue;

      for (int j = 0; j < ligandAtoms.size(); j++)
      {
        Atom ligandAtom = ligandAtoms.get(j).getAtom();
        if (ligandAtom.isH())
          continue;
        // The squared distance goes straight to the pair potential; no square root is taken.
        double distance2 = Vector3.sqrLength(targetAtom.getPosition(), ligandAtom.getPosition());
        score += PairPotentials.forPair(targetAtomTypes.get(i), ligandAtomTypes.get(j)).potential(distance2);
      }
    }

    // Same double loop as above, pairing other-ligand atoms with the scored ligand's atoms;
    // other-ligand atoms are never paired with target atoms or with each other.
    for (int i = 0; i < otherLigandAtoms.size(); i++)
    {
      Atom otherLigandAtom = otherLigandAtoms.get(i).getAtom();
      if (otherLigandAtom.isH())
        continue;

      for (int j = 0; j < ligandAtoms.size(); j++)
      {
        Atom ligandAtom = ligandAtoms.get(j).getAtom();
        if (ligandAtom.isH())
          continue;
        double distance2 = Vector3.sqrLength(otherLigandAtom.getPosition(), ligandAtom.getPosition());
        score += PairPotentials.forPair(otherLigandAtomTypes.get(i), ligandAtomTypes.get(j)).potential(distance2);
      }
    }

    // Extra terms receive the full ligand atom list, hydrogens included, and their total is added
    // after the pairwise sum.
    double extraScore = 0.0;
    for (ExtraTerm extraTerm : extraTerms)
    {
      extraScore += extraTerm.evaluate(ligandAtoms);
    }

    return score + extraScore;
  }


}
