/*
 * Scores a ligand pose with the PLANTS PLP function, using a precomputed target grid instead of
 * atom-pair sums. The constructor gathers each heavy atom of the target protein chains, nucleic
 * acids, waters and cofactors with its atom class, then builds a PlantsForceFieldGrid over the
 * docking volume. calcScore adds the grid-interpolated energy of the ligand's heavy atoms to a
 * conformation score. That score is made of the center or ligand penalties, the internal pair
 * penalty and half the torsion penalty. It uses the classes and terms of a PlantsLigandCachedInfo
 * built for the same ligand.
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
import java.util.List;

/**
 * PlP Grid-based PLANTS force field implementation.
 */
public final class PlantsPlpGridForceField extends PlantsForceField {
    
    /**
     * Becomes true only once the grid is built. A memory failure leaves it false and leaves grid
     * null.
     */
    private boolean gridReady;
    private final boolean enforceChecks = false;
    private PlantsForceFieldGrid grid;
    /**
     * Cell edge length passed to the grid; for a fixed box, the cell count grows with the inverse
     * cube of the spacing.
     */
    private final double gridSpacing;
    
    /**
     * Creates an instance of the PlantsPlpGridForceField.
     * 
     * @param activity activity to use
     * @param setup docking setup to use
     * @param gridSpacing grid spacing
     */
    public PlantsPlpGridForceField(Activity activity, BindingSiteSetup setup, final double gridSpacing) {
        super(activity, setup);
        gridReady = false;
        grid = null;
        this.gridSpacing = gridSpacing;        
        this.initGrid();
    }
    
    /** Initialize grid. */
    private void initGrid() {        
        assert !gridReady;
        // Atoms are appended to the inherited targetAtoms and targetClasses in lockstep, which
        // keeps both lists the same length as the grid asserts. Nothing here clears them, which is
        // what the single-call assert above guards.
        for (ProteinChain pc: dockingSetup.getTargetProteinChains()) {
            final Protein protein = pc.getProtein();
            for (Atom a : pc.getChain().getAtomsCached()) {
                if (a.getElement().isHeavy()) {
                    targetAtoms.add(a);
                    final AtomClass ac = atomClassOf(protein, a);
                    targetClasses.add(ac);
                }
            }
        }
        for (Molecule nuc : dockingSetup.getTargetNucleicAcids()) {
            for (Atom a : nuc.getAtoms()) {
                if (a.getElement().isHeavy()) {
                    targetAtoms.add(a);
                    final AtomClass ac = atomClassOf(nuc, a);
                    targetClasses.add(ac);
                }
            }
        }
        // Water heavy atoms are always classed BOTH, without looking at the molecule.
        for (Molecule mol: dockingSetup.getTargetWatermolecules()) {
            for (Atom a: mol.getAtoms()) {
                if (a.getElement().isHeavy()) {
                    targetAtoms.add(a);
                    final AtomClass ac = AtomClass.BOTH;
                    targetClasses.add(ac);
                }
            }
            
        }
        for (Molecule mol : dockingSetup.getTargetCofactors()) {
            for (Atom a : mol.getAtoms()) {
                if (a.getElement().isHeavy()) {
                    targetAtoms.add(a);
                    final AtomClass ac = atomClassOf(mol, a);
                    targetClasses.add(ac);
                }
            }
        }       
        // The grid box is centered on the docking volume and sized from its radius.
        BoundingBox bounds = BoundingBox.create(dockingSetup.getDockingVolume().getCenter(), dockingSetup.getDockingVolume().getRadius());
        try {
            grid = new PlantsForceFieldGrid(bounds, gridSpacing, targetAtoms, targetClasses, activity);
        }
        catch (OutOfMemoryError e) {                                  
            Logger.clcWarn("Not enough memory to create force field grid.");
            return;            
        }
        catch (NegativeArraySizeException exception) {
            Logger.clcWarn("Not enough memory to create force field grid.");
            return;            
        }
        gridReady = true;        
    }    
    
    @Override
    public double calcScore(final ForceFieldCachedInfo ligInfo, final Ligand ligand) {
        return calcScore(ligInfo, ligand, null);
    }
    
    @Override
    public double calcScore(final ForceFieldCachedInfo ligInfo, final Ligand ligand, final List<ForceFieldTermDescriptor> ffTerms) {
        // This check runs only when JVM assertions are enabled.
        assert gridReady;
        // ligInfo must be a PlantsLigandCachedInfo; any other subtype makes this cast throw
        // ClassCastException.
        final PlantsLigandCachedInfo ligCache = (PlantsLigandCachedInfo) ligInfo;
        double targetResult = 0;
        double conformationResult = 0;
        targetResult = targetLigandScore(ligCache, ligand);
        if (ffTerms != null) {
            // This entry is added before conformationScore adds its own, so ffTerms receives them
            // in the order getNamesOfForceFieldTerms lists them.
            ffTerms.add(new ForceFieldTermDescriptor("Target-ligand interaction score", targetResult));
        }
        conformationResult = conformationScore(ligCache, ligand, ffTerms);
        return targetResult + conformationResult;
    }

    @Override
    public String getDisplayName() {
        return "PLANTS-PLP-GRID";
    }
    
    @Override
    public List<String> getNamesOfForceFieldTerms() {
        final List<String> names = new ArrayList<>();
        names.add("Target-ligand interaction score");
        names.add("Ligand conformation penalty");
        return names;
    }

    /**
     * Calculates the interaction score between the target and the ligand.
     *
     * @param ligInfo Ligand cached info
     * @param ligand  Ligand
     * @return total score
     */
    private double targetLigandScore(final PlantsLigandCachedInfo ligInfo, final Ligand ligand) {
        double energy = 0;
        // Class index i must match ligand atom i, so ligInfo has to come from this ligand's atom
        // order. Only heavy atoms are looked up.
        for (int i = 0; i < ligand.getAtoms().size(); i++) {
            final Atom atom = ligand.getAtoms().get(i);
            if (atom.getElement().isHeavy()) {
                energy += grid.interpolatedValue(atom, ligInfo.getAtomClasses().get(i));
            }
        }
        return energy;
    }

    /**
     * Calculates the complete conformation energy of a ligand.
     * Includes the center or ligand penalty, the pair penalty and the torsion penalty.
     * @param ligInfo Ligand cached info
     * @param ligand Ligand
     * @param ffTerms if not null, receives the sum of the pair and torsion penalties.
     * @return total score
     */
    private double conformationScore(final PlantsLigandCachedInfo ligInfo, final Ligand ligand, final List<ForceFieldTermDescriptor> ffTerms) {
        double penaltyScore = 0;
        double pairPenaltyEnergy = 0;
        double torsionPenaltyEnergy = 0;
        double totalScore = 0;

        // center terms (described as a penalty in PLANTS)
        if (useCenterTerms) {
            // The index is -1 when the cache did not compute a center, and it is passed on
            // unchanged.
            final int centerIndex = ligInfo.getCententIndex();
            penaltyScore += centerPenaltyEnergy(ligand, centerIndex);
            penaltyScore += centerPenalty(ligand);
        } else {
            penaltyScore += ligandPenalty(ligand);
        }
        // Internal ligand pair penalty
        pairPenaltyEnergy = pairPenalty(ligand, ligInfo.getPairTerms());
        // Torsion penalty
        torsionPenaltyEnergy = 0.5 * torsionPenalty(ligand, ligInfo.getTorsionTerms());
        // Example: a pair penalty of 1.0, a raw torsion penalty of 4.0 (halved to 2.0) and a
        // penaltyScore of 0.3 report 3.0 in the descriptor but return 3.3.
        totalScore = torsionPenaltyEnergy + pairPenaltyEnergy;
        if (ffTerms != null) {
            ffTerms.add(new ForceFieldTermDescriptor("Ligand conformation penalty", totalScore));
        }
        return pairPenaltyEnergy + torsionPenaltyEnergy + penaltyScore;
    }
}
