/*
 * Scores a docked ligand as the sum of an interaction energy read from a precomputed target grid
 * and intramolecular ligand penalties. The constructor gathers heavy atoms from protein chains,
 * nucleic acids, waters and cofactors into the inherited atoms and atomParameters lists, keeping
 * them index-aligned, then builds a PlantsForceFieldGrid over a box around the docking volume. At
 * scoring time each heavy ligand atom looks up an interpolated grid value by its type, taken from
 * a PlantsLigandInfo that must have been built for the same ligand.
 */
package com.zalvevio.structure.base.forcefields;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BindingSiteSetup;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.ProteinChain;
import com.zalvevio.api.structure.base.forcefields.ForceFieldCachedInfo;
import com.zalvevio.api.structure.base.forcefields.ForceFieldTermDescriptor;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * PLANTS PLP force field that evaluates target-ligand interactions on a precomputed grid.
 */
public final class PlantsPlpGridForceField extends AtomParameterizer {

  private boolean gridBuilt = false;
  private final boolean debugEnabled = false;
  private PlantsForceFieldGrid grid = null;

  private final double gridSpacing;

  public PlantsPlpGridForceField(Activity activity, BindingSiteSetup dockingSetup, double gridSpacing) {
    super(activity, dockingSetup);
    this.gridSpacing = gridSpacing;
    // The grid is built once here; the assert in buildGrid guards against a second build.
    buildGrid();
  }


  private void buildGrid() {
    assert !gridBuilt;
    for (ProteinChain pc : dockingSetup.getTargetProteinChains()) {
      Protein protein = pc.getProtein();
      for (Atom atom : pc.getChain().getAtomsCached()) {
        if (!atom.getElement().isHeavy()) {
          continue;
        }
        // atoms and atomParameters are appended together so entry i of one matches entry i of the
        // other, which the grid constructor asserts.
        atoms.add(atom);
        AtomParameters parameters = getAtomParameters(protein, atom);
        atomParameters.add(parameters);
      }
    }
    for (Molecule cofactor : dockingSetup.getTargetNucleicAcids()) {
      for (Atom atom : cofactor.getAtoms()) {
        if (!atom.getElement().isHeavy()) {
          continue;
        }
        atoms.add(atom);
        AtomParameters parameters = getAtomParameters(cofactor, atom);
        atomParameters.add(parameters);
      }
    }
    Iterator waterIterator = dockingSetup.getTargetWatermolecules().iterator();
    while (waterIterator.hasNext()) {
      Molecule water = (Molecule) waterIterator.next();
      for (Atom atom : water.getAtoms()) {
        if (!atom.getElement().isHeavy()) {
          continue;
        }
        atoms.add(atom);
        // Water oxygens and other heavy water atoms are typed BOTH directly instead of being
        // parameterized.
        AtomParameters parameters = AtomParameters.BOTH;
        atomParameters.add(parameters);
      }
    }
    for (Molecule cofactor : dockingSetup.getTargetCofactors()) {
      for (Atom atom : cofactor.getAtoms()) {
        if (!atom.getElement().isHeavy()) {
          continue;
        }
        atoms.add(atom);
        AtomParameters parameters = getAtomParameters(cofactor, atom);
        atomParameters.add(parameters);
      }
    }
    // The grid box is centered on the docking volume and sized from its radius, so target atoms
    // outside it can only affect cells within their cutoff reach.
    BoundingBox gridBox = BoundingBox.create(dockingSetup.getDockingVolume().getCenter(),
        dockingSetup.getDockingVolume().getRadius());
    // On either error a warning is logged and the method returns with grid still null and
    // gridBuilt false, the state asserted in calcScore.
    try {
      grid = new PlantsForceFieldGrid(gridBox, gridSpacing, atoms, atomParameters, activity);
    } catch (OutOfMemoryError ignored) {
      Logger.clcWarn("Not enough memory to create force field grid.");
      return;
    } catch (NegativeArraySizeException ignored) {
      Logger.clcWarn("Not enough memory to create force field grid.");
      return;
	  }
    gridBuilt = true;
  }



  public double calcScore(ForceFieldCachedInfo cachedInfo, Ligand ligand) {
    return calcScore(cachedInfo, ligand, null);
  }


  public double calcScore(ForceFieldCachedInfo cachedInfo, Ligand ligand, List<ForceFieldTermDescriptor> explain) {
    assert gridBuilt;
    // The cached info must be a PlantsLigandInfo created for this ligand, since its atom types and
    // terms are read by atom index.
    PlantsLigandInfo info = (PlantsLigandInfo) cachedInfo;
    double score = 0.0;
    double tScore = calcTargetLigandScore(info, ligand);
    if (explain != null) {
      explain.add(new ForceFieldTermDescriptor("Target-ligand interaction score", tScore));
    }
    score += tScore;
    score += calcScoreTerms(info, ligand, explain);
    return score;
  }


  public String getDisplayName() {
    return "PLANTS-PLP-GRID";
  }

  /**
   * These labels match the descriptor names added to explain in calcScore and calcScoreTerms.
   */
  public List<String> getNamesOfForceFieldTerms() {
    List<String> list = new ArrayList<String>();
    list.add("Target-ligand interaction score");
    list.add("Ligand conformation penalty");

    return list;
  }

  private double calcTargetLigandScore(PlantsLigandInfo info, Ligand ligand) {
    double energy = 0.0;
    // Index i selects the ligand atom's type from info, so info must have been built from a ligand
    // with the same atom order; non-heavy atoms contribute nothing.
    for (int i = 0; i < ligand.getAtoms().size(); i++) {
      Atom atom = ligand.getAtoms().get(i);
      if (!atom.getElement().isHeavy()) {
        continue;
      }
      energy += this.grid.interpolatedScore(atom, info.getAtomTypes().get(i));
    }
    return energy;

  }


  private double calcScoreTerms(PlantsLigandInfo info, Ligand ligand, List<ForceFieldTermDescriptor> explain) {
    double score = 0.0;

    // The branch adds either the topological and center terms or the rotor term, never both.
    if (useTopologicalCenter) {
      score += calcTopologicalTerm(ligand, info.getTopologicalCenterIndex());
      score += calcCenterTerm(ligand);
    } else {
      score += calcRotorTerm(ligand);
    }
    double pair = calcPairPenalty(ligand, info.getPairTerms());
    double torsion = calcTorsionPenalty(ligand, info.getTorsionTerms());
    // The torsion penalty is halved; the explain entry records only pair plus half torsion, so the
    // rotor, topological or center terms are in the returned score but not in that descriptor.
    score += pair + 0.5 * torsion;
    if (explain != null) {
      explain.add(new ForceFieldTermDescriptor("Ligand conformation penalty", 0.5 * torsion + pair));
    }

    return score;
  }


}
