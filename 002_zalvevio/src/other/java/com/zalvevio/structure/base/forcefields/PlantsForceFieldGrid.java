/*
 * Precomputes, on a regular grid over a bounding box, the summed energy that the target atoms give
 * a probe atom of each of four classes, so a ligand atom's energy becomes one interpolated lookup.
 * The constructor stores the atom classes and then fills the grid, adding each heavy atom's
 * contribution to every cell within 6.2 along each axis. interpolatedValue then reads the channel
 * that matches the ligand atom's class. The values array holds one block per GridChannel, each
 * block the size of the whole grid.
 */
package com.zalvevio.structure.base.forcefields;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.grids.ForceFieldGrid;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.math.Vector3i;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.structure.base.forcefields.PlantsForceField.AtomClass;

import java.util.List;

/**
 * Precomputed PLANTS interaction grid for the target atoms.
 */
class PlantsForceFieldGrid extends ForceFieldGrid {
    
    /**
     * Parallel to the atom list: entry k is the class of atom k.
     */
    private List<AtomClass> atomClasses;    

    /** 
     * Creates an instance of PlantsForceFieldGrid.
     * 
     * @param bounds bounding box
     * @param spacing spacing
     * @param atoms atoms to use
     * @param atomClasses input atom classes
     * @param activity activity to use (to make cancelable)
     */
    public PlantsForceFieldGrid(final BoundingBox bounds, final double spacing, final List<Atom> atoms, final List<AtomClass> atomClasses, final Activity activity) {        
        // Requests one channel per GridChannel constant, which gives four channels.
        super(bounds, spacing, atoms, GridChannel.values().length);
        // The field must be set before fillGrid runs, because fillGrid reads it for every atom.
        this.atomClasses = atomClasses;
        assert atoms.size() == atomClasses.size();
        fillGrid(atoms, activity);
    }
    
    /**
     * Looks up value for a position and an atom type from the this grid. Interpolation is done between grid points.
     * @param a the atom
     * @param type the atom class, one of {@code DONOR}, {@code ACCEPTOR}, {@code BOTH} or {@code NON_POLAR}; others give 0
     * @return the grid value at position  {@code atom.getPosition()}.
     */
    public double interpolatedValue(final Atom a, final AtomClass type) { 
        double energy = 0;
        // The channel named after the ligand atom's class already holds the summed target energy
        // for such an atom, so no per-target-atom work happens here.
        if (type == AtomClass.ACCEPTOR) {
            energy = this.getInterpolatedValueAt(a.getPosition(), GridChannel.Acceptor.ordinal());
        }
        else if (type == AtomClass.DONOR) {
            energy = this.getInterpolatedValueAt(a.getPosition(), GridChannel.Donor.ordinal());
        }
        else if (type == AtomClass.BOTH) {
            energy = this.getInterpolatedValueAt(a.getPosition(), GridChannel.Both.ordinal());
        }
        else if (type == AtomClass.NON_POLAR) {
            energy = this.getInterpolatedValueAt(a.getPosition(), GridChannel.NonPolar.ordinal());
        }
        else {
            // METAL and any other class give 0 plus a warning, so they add nothing to a ligand
            // score.
            Logger.warn("Unassigned atom type found. Plants atom type: " + type);            
        }
        
        return energy;
    }    
    
    private void fillGrid(final List<Atom> atoms, final Activity activity) {
        // Cells up to 6.2 away along each axis are touched. This range is a cube, not a sphere, so
        // corner cells up to about 10.7 away also receive contributions.
        final double cutoff = 6.2;
        final int N = atoms.size();
        // Progress is reported every N/20 atoms. For example, 100 atoms give p = 5 and updates at
        // 5, 10, and so on. With fewer than 20 atoms p is 0, and only the final value 1 is
        // reported.
        final int p = N / 20;
        Vector3 cutoffVector = new Vector3(cutoff, cutoff, cutoff);        
        for (int i = 0; i < atoms.size(); ++i) {
            // A stop request returns at once, leaving the grid partly filled and the progress
            // below 1.
            if (activity.shouldStop()) {
                return;
            }
            // Non-heavy atoms contribute nothing.
            if (!atoms.get(i).getElement().isHeavy()) {
                continue;
            }            
            final Vector3 pos = atoms.get(i).getPosition();
            // Clamping keeps the cell range inside the grid for atoms near or beyond the box edge.
            // The boolean differs between the lower and the upper corner.
            final Vector3i mini = positionToCellClamped(pos.subtractBy(cutoffVector), false);
            final Vector3i maxi = positionToCellClamped(pos.addBy(cutoffVector), true);
            if (p > 0 && i % p == 0 && i > 0) {
                activity.setProgress((double)i / (double)N);
            }
            for (int x=mini.getX(); x<=maxi.getX(); ++x) {
                for (int y=mini.getY(); y<=maxi.getY(); ++y) {
                    for (int z=mini.getZ(); z<=maxi.getZ(); ++z) {
                        addAtomContribution(x, y, z, atoms.get(i), atomClasses.get(i));
                    }
                }
            }
                                
        }
        activity.setProgress(1);
    }

    private void addAtomContribution(final int x, final int y, final int z, final Atom a, final AtomClass aType) {
        Vector3 gridPos = getPositionOfIndex(x, y, z);
        // Channel c of cell i is stored at values[i + c * plane], where plane is the total cell
        // count.
        final int i = cellToIndex(x, y, z), plane = dimensions.getX() * dimensions.getY() * dimensions.getZ();
        final double r2 = a.getPosition().subtractBy(gridPos).sqrLength();
        final int donor = GridChannel.Donor.ordinal(), acceptor = GridChannel.Acceptor.ordinal(), 
                  both = GridChannel.Both.ordinal(), nonpolar = GridChannel.NonPolar.ordinal();
        // Each target class adds to all four channels. For example, a DONOR atom adds
        // primaryEnergy to Donor, secondaryEnergy to Acceptor and Both, and apolarEnergy to
        // NonPolar.
        if (aType == AtomClass.DONOR) {
            values[i + donor*plane] += PlantsForceField.primaryEnergy(r2);
            values[i + acceptor*plane] += PlantsForceField.secondaryEnergy(r2);
            values[i + both*plane] += PlantsForceField.secondaryEnergy(r2);
            // NonPolar has ordinal 0, so i + nonpolar addresses the same slot as i + nonpolar *
            // plane.
            values[i + nonpolar] += PlantsForceField.apolarEnergy(r2);
        }        
        else if (aType == AtomClass.ACCEPTOR) {
            values[i + donor*plane] += PlantsForceField.secondaryEnergy(r2);
            values[i + acceptor*plane] += PlantsForceField.primaryEnergy(r2);
            values[i + both*plane] += PlantsForceField.secondaryEnergy(r2);
            values[i + nonpolar] += PlantsForceField.apolarEnergy(r2);
        }
        else if (aType == AtomClass.BOTH) {
            values[i + donor*plane] += PlantsForceField.secondaryEnergy(r2);
            values[i + acceptor*plane] += PlantsForceField.secondaryEnergy(r2);
            values[i + both*plane] += PlantsForceField.secondaryEnergy(r2);
            values[i + nonpolar] += PlantsForceField.apolarEnergy(r2);
        }
        else if (aType == AtomClass.NON_POLAR) {
            values[i + donor*plane] += PlantsForceField.apolarEnergy(r2);
            values[i + acceptor*plane] += PlantsForceField.apolarEnergy(r2);
            values[i + both*plane] += PlantsForceField.apolarEnergy(r2);
            // NON_POLAR is the only class that uses apolarPairEnergy, and only for the NonPolar
            // channel.
            values[i + nonpolar] += PlantsForceField.apolarPairEnergy(r2);
        }  
        else if (aType == AtomClass.METAL) {
            // METAL adds primaryEnergy to Donor and metalEnergy to Acceptor and Both.
            values[i + donor*plane] += PlantsForceField.primaryEnergy(r2);
            values[i + acceptor*plane] += PlantsForceField.metalEnergy(r2);
            values[i + both*plane] += PlantsForceField.metalEnergy(r2);
            values[i + nonpolar] += PlantsForceField.apolarEnergy(r2);
        }
        else {            
            // An unknown class leaves the cell unchanged apart from the warning.
            Logger.warn("Plants ForceField Grid.calcEntry. Unknown/unsupported atom type found!");
        }
    }  
    
    /** Grid Channels. */
    static enum GridChannel  {
        /**NonPolar.*/
        NonPolar, 
        /**Donor.*/
        Donor,
        /**Acceptor.*/
        Acceptor,
        /**Both.*/
        Both;
    }
}
