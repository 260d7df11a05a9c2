/*
 * Scores one ligand pose against its surroundings. Every heavy atom of the ligand is paired with
 * every heavy target atom and every heavy atom of the other ligands. Each pair's energy is read
 * from PlantsEnergyTable by the two atom classes and their squared distance, and the extra terms
 * are added on top. The constructor computes the atom classes once, index-aligned with each atom
 * list, so totalEnergy only reads positions.
 */
package com.zalvevio.structure.base.forcefields;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.structure.base.forcefields.PlantsForceField.AtomClass;

import java.util.Collections;
import java.util.List;

/**
 * PlantsPairwiseEnergy
 * 
 * Class that calculates the intermolecular score between a target and a ligand.
 *
 */
public class PlantsPairwiseEnergy {
    private List<MoleculeAtom> targetAtoms;
    private List<AtomClass> targetClasses;
    
    private List<MoleculeAtom> ligandAtoms;
    private List<AtomClass> ligandClasses;
    
    private List<MoleculeAtom> otherLigandAtoms;
    private List<AtomClass> otherLigandClasses;
    
    /**
     * Defaults to an empty list, so totalEnergy adds 0 until setExtraTerms is called.
     */
    private List<PlantsScoreTerm> extraTerms = Collections.emptyList();

    public PlantsPairwiseEnergy(List<MoleculeAtom> targetAtoms, List<MoleculeAtom> ligandAtoms, List<MoleculeAtom> otherLigandAtoms) {
        this.targetAtoms = targetAtoms;
        this.targetClasses = PlantsForceField.atomClassesOf(targetAtoms);
        this.ligandAtoms = ligandAtoms;
        this.ligandClasses = PlantsForceField.atomClassesOf(ligandAtoms);
        this.otherLigandAtoms = otherLigandAtoms;
        this.otherLigandClasses = PlantsForceField.atomClassesOf(otherLigandAtoms);
        
        Logger.dev(String.format("TargetAtoms: %s, LigandAtoms: %s, OtherLigandAtoms: %s", 
                targetAtoms.size(), ligandAtoms.size(), otherLigandAtoms.size()));
    }
    
    /**
     * Replaces the list rather than appending to it. The terms are evaluated in totalEnergy on the
     * ligand atoms only.
     */
    public void setExtraTerms(List<PlantsScoreTerm> extraTerms) {
        this.extraTerms = extraTerms;
    }
    
    /**
     * Calculates the overall energy: target-ligand and other ligand-ligand pair energies plus the extra terms.
     */
    public double totalEnergy() {
        double score = 0.0;
        
        // Cost is the product of the two heavy-atom counts, since hydrogens are skipped on both
        // sides.
        for (int pi = 0; pi < targetAtoms.size(); ++pi) {
            final Atom pa = targetAtoms.get(pi).getAtom();
            if (pa.isH()) {
                continue;
            }
            
            for (int li = 0; li < ligandAtoms.size(); ++li) {
                final Atom la = ligandAtoms.get(li).getAtom();
                if (la.isH()) {
                    continue;
                }
                final double r2 = Vector3.sqrLength(pa.getPosition(), la.getPosition());
                // The squared distance goes straight into getEnergy. The first table key is the
                // surrounding atom's class and the second is the ligand atom's class.
                score += PlantsEnergyTable.get(targetClasses.get(pi), ligandClasses.get(li)).getEnergy(r2); 
            }
        }
        // Other ligands are scored like target atoms here; pairs inside the scored ligand itself
        // are not counted.
        for (int li = 0; li < otherLigandAtoms.size(); ++li) {
            final Atom la = otherLigandAtoms.get(li).getAtom();
            if (la.isH()) {
                continue;
            }
            
            for (int fi = 0; fi < ligandAtoms.size(); ++fi) {
                final Atom lb = ligandAtoms.get(fi).getAtom();
                if (lb.isH()) {
                    continue;
                }
                final double r2 = Vector3.sqrLength(la.getPosition(), lb.getPosition());
                score += PlantsEnergyTable.get(otherLigandClasses.get(li), ligandClasses.get(fi)).getEnergy(r2);  
            }
        }
        double extra = 0.0;
        for (PlantsScoreTerm term : extraTerms) {
            extra += term.scoreAtoms(ligandAtoms);
        }
        return score + extra;
    }
}
