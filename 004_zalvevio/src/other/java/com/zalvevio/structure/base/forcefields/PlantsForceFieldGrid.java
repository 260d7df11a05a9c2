/*
 * Precomputes, for each cell of a regular grid, what a ligand atom of each PLANTS type would feel
 * from all heavy target atoms, storing one channel per ligand type in the inherited flat values
 * array. The constructor stores the target types and fills the grid immediately: each heavy target
 * atom adds its potentials to every cell in a clamped cube around it. Scoring then reads one
 * channel, chosen by the ligand atom's type, at the atom's position through interpolation.
 */
package com.zalvevio.structure.base.forcefields;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.grids.ForceFieldGrid;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.math.Vector3i;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.structure.base.forcefields.AtomParameterizer.AtomParameters;

import java.util.List;

/** 
 * A force field grid holding one PLANTS potential channel per ligand atom type.
 */
class PlantsForceFieldGrid extends ForceFieldGrid {

  /**
   * Ordinals fix channel offsets in values: NonPolar 0, Donor 1, Acceptor 2, Both 3.
   */
  enum GridChannel {
    NonPolar, Donor, Acceptor, Both;
  }

  private List<AtomParameters> atomTypes;


  /**
   *
   * @param boundingBox The box the grid should cover.
   * @param gridSpacing The grid spacing.
   * @param atoms The atoms of the target.
   * @param atomTypes PLANTS specific atom parameters for the atoms for the target.
   * @param activity The activity used for progress reporting and cancellation.
   */
  public PlantsForceFieldGrid(BoundingBox boundingBox, double gridSpacing, List<Atom> atoms, List<AtomParameters> atomTypes, Activity activity) {
    super(boundingBox, gridSpacing, atoms, GridChannel.values().length);
    // Must be assigned before fillGrid, which reads atomTypes by the same index as atoms.
    this.atomTypes = atomTypes;
    assert atoms.size() == (atomTypes.size());
    fillGrid(atoms, activity);
  }





  public double interpolatedScore(Atom atom, AtomParameters parameters) {
    double eval = 0.0;
    if (parameters == AtomParameters.ACCEPTOR) {
      eval = getInterpolatedValueAt(atom.getPosition(), GridChannel.Acceptor.ordinal());
    } else if (parameters == AtomParameters.DONOR) {
      eval = getInterpolatedValueAt(atom.getPosition(), GridChannel.Donor.ordinal());
    } else if (parameters == AtomParameters.BOTH) {
      eval = getInterpolatedValueAt(atom.getPosition(), GridChannel.Both.ordinal());
    } else if (parameters == AtomParameters.NON_POLAR) {
      eval = getInterpolatedValueAt(atom.getPosition(), GridChannel.NonPolar.ordinal());
    } else {
      // METAL and any other type land here, log a warning and add 0 to the score.
      Logger.warn("Unassigned atom type found. Plants atom type: " + parameters);
    }
    return eval;
  }

  private void fillGrid(List<Atom> atoms, Activity activity) {
    // The cutoff spans a cube on each axis, not a sphere, so corner cells up to about 10.7 away
    // also receive contributions.
    double cutoff = 6.2;
    int progress;
    // Progress is reported about every twentieth of the atoms; the minimum of 1 keeps the modulo
    // from dividing by zero when there are fewer than 20 atoms.
    progress = Math.max(1, atoms.size() / 20);
    for (int i = 0; i < atoms.size(); i++) {
      // On a stop request the fill ends early, leaving later atoms unadded and progress not set to
      // 1.0.
      if (activity.shouldStop()) {
        return;
      }
      if (!atoms.get(i).getElement().isHeavy()) {
        continue;
      }
      Vector3 position = atoms.get(i).getPosition();
      // Both corners are clamped to the grid, so atoms near or beyond the box edge only touch the
      // cells inside it.
      Vector3i lowerDiff = positionToCellClamped(position.subtractBy(new Vector3(cutoff, cutoff, cutoff)), false);
      Vector3i upperDiff = positionToCellClamped(position.addBy(new Vector3(cutoff, cutoff, cutoff)), true);

      if ((i % progress == 0) && (i > 0)) {
        activity.setProgress((double) i / atoms.size());
      }

      for (int x = lowerDiff.getX(); x <= upperDiff.getX(); x++) {
        for (int y = lowerDiff.getY(); y <= upperDiff.getY(); y++) {
          for (int z = lowerDiff.getZ(); z <= upperDiff.getZ(); z++) {
            addAtomContribution(x, y, z, atoms.get(i), atomTypes.get(i));
          }
        }
      }
    }
    activity.setProgress(1.0);
  }

  /**
   * Adds the contribution of an atom to the potentials at a grid point.
   */
  private void addAtomContribution(int x, int y, int z, Atom atom, AtomParameters atomType) {
    Vector3 diff;
    double distance2;
    Vector3 position = getPositionOfIndex(x, y, z);
    int index = cellToIndex(x, y, z);
    // Channels are stored one after another, each chanSize long. Example: a 10x10x10 grid has
    // chanSize 1000, so cell 37 of the Acceptor channel is slot 37 + 2*1000 = 2037.
    int chanSize = dimensions.getX() * dimensions.getY() * dimensions.getZ();
    diff = atom.getPosition().subtractBy(position);
    distance2 = diff.sqrLength();
    int donor = GridChannel.Donor.ordinal();
    int acceptor = GridChannel.Acceptor.ordinal();
    int both = GridChannel.Both.ordinal();
    int nonPolar = GridChannel.NonPolar.ordinal();
    // Each branch writes what a ligand atom of each channel's type feels from this target atom: a
    // target DONOR adds donorPotential to the Donor channel, hbondPotential to Acceptor and Both,
    // and nonPolarPotential to NonPolar.
    if (atomType == AtomParameters.DONOR) {
      values[index + donor * chanSize] += AtomParameterizer.donorPotential(distance2);
      values[index + acceptor * chanSize] += AtomParameterizer.hbondPotential(distance2);
      values[index + both * chanSize] += AtomParameterizer.hbondPotential(distance2);
      // NonPolar has ordinal 0, so index + nonPolar is the cell's slot in the first channel.
      values[index + nonPolar] += AtomParameterizer.nonPolarPotential(distance2);
    } else if (atomType == AtomParameters.ACCEPTOR) {
      values[index + donor * chanSize] += AtomParameterizer.hbondPotential(distance2);
      values[index + acceptor * chanSize] += AtomParameterizer.donorPotential(distance2);
      values[index + both * chanSize] += AtomParameterizer.hbondPotential(distance2);
      values[index + nonPolar] += AtomParameterizer.nonPolarPotential(distance2);
    } else if (atomType == AtomParameters.BOTH) {
      values[index + donor * chanSize] += AtomParameterizer.hbondPotential(distance2);
      values[index + acceptor * chanSize] += AtomParameterizer.hbondPotential(distance2);
      values[index + both * chanSize] += AtomParameterizer.hbondPotential(distance2);
      values[index + nonPolar] += AtomParameterizer.nonPolarPotential(distance2);
    } else if (atomType == AtomParameters.NON_POLAR) {
      values[index + donor * chanSize] += AtomParameterizer.nonPolarPotential(distance2);
      values[index + acceptor * chanSize] += AtomParameterizer.nonPolarPotential(distance2);
      values[index + both * chanSize] += AtomParameterizer.nonPolarPotential(distance2);
      values[index + nonPolar] += AtomParameterizer.nonPolarCorePotential(distance2);
    } else if (atomType == AtomParameters.METAL) {
      values[index + donor * chanSize] += AtomParameterizer.donorPotential(distance2);
      values[index + acceptor * chanSize] += AtomParameterizer.metalPotential(distance2);
      values[index + both * chanSize] += AtomParameterizer.metalPotential(distance2);
      values[index + nonPolar] += AtomParameterizer.nonPolarPotential(distance2);
    } else {
      // Other target types leave all four channels unchanged for this cell.
      Logger.warn("Plants ForceField Grid.calcEntry. Unknown/unsupported atom type found!");
    }
  }



}
