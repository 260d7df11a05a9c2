/*
 * Precomputes per-ligand scoring data: one PLANTS atom type per atom, Tripos types, torsion terms
 * for flexible bonds and intramolecular pair terms. createLigandInfo is the single entry point and
 * fixes the order, because pair terms read atomTypes and torsion terms read triposTypes by atom
 * index. Each build step clears its list first, so calling it again rebuilds everything for the
 * new ligand. Pair terms come from a level-by-level walk over heavy atoms from each start atom,
 * keeping pairs at least three bonds apart that have a flexible bond strictly inside the path
 * between them.
 */
package com.zalvevio.structure.base.forcefields;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.TriposAtomType;
import com.zalvevio.api.structure.base.forcefields.ForceFieldCachedInfo;
import com.zalvevio.api.structure.base.utils.LigandUtils;
import com.zalvevio.api.structure.base.utils.TorsionAtomIndices;
import com.zalvevio.structure.base.forcefields.AtomParameterizer.AtomParameters;
import com.zalvevio.structure.base.forcefields.AtomParameterizer.HBondClass;
import com.zalvevio.structure.base.forcefields.AtomParameterizer.PairTerm;
import com.zalvevio.structure.base.forcefields.AtomParameterizer.TorsionTerm;
import com.zalvevio.structure.base.forcefields.AtomParameterizer.TraversalEntry;
import com.zalvevio.structure.base.forcefields.TorsionParameters.TorsionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public final class PlantsLigandInfo extends ForceFieldCachedInfo {

  /**
   * Stays -1 unless useTopologicalCenter is true when createLigandInfo runs.
   */
  private int topologicalCenterIndex = -1;
  private List<AtomParameters> atomTypes = new ArrayList<AtomParameters>();
  private List<TriposAtomType> triposTypes = new ArrayList<TriposAtomType>();
  private List<TorsionTerm> torsionTerms = new ArrayList<TorsionTerm>();
  private List<PairTerm> pairTerms = new ArrayList<PairTerm>();


  private final boolean debugEnabled = false;
  private boolean useTopologicalCenter = false;

  public PlantsLigandInfo(){
    
  }

  public List<AtomParameters> getAtomTypes() {
    return atomTypes;
  }

  public List<TriposAtomType> getTriposTypes() {
    return triposTypes;
  }

  public int getTopologicalCenterIndex() {
    return topologicalCenterIndex;
  }

  List<TorsionTerm> getTorsionTerms() {
    return torsionTerms;
  }

  List<PairTerm> getPairTerms() {
    return pairTerms;
  }

  /**
   * Order matters: atom types must exist before buildPairTerms, and triposTypes must be assigned
   * before buildTorsionTerms indexes it by atom.
   */
  public void createLigandInfo(Ligand ligand) {
    fillAtomTypes(ligand);
    if (useTopologicalCenter)
      topologicalCenterIndex = LigandUtils.getTopologicalCenterIndex(ligand);
    triposTypes = TriposAtomType.assignTriposAtomTypes(ligand);
    buildTorsionTerms(ligand);
    buildPairTerms(ligand);
  }

  private void fillAtomTypes(Ligand ligand) {
    atomTypes.clear();
    for (Atom atom : ligand.getAtoms())
      atomTypes.add(AtomParameterizer.getAtomParameters(ligand, atom));
  }


  private void buildPairTerms(Ligand ligand) {
    pairTerms.clear();
    assert atomTypes.size() == ligand.getAtoms().size();
    // A ligand with no torsions gets no pair terms at all.
    if (ligand.getTorsionTree().getTorsionCount() == 0) {
      return;
    }
    double totalLength;
    double HbondClass1Class1Length = 6.25;
    double HbondClass1Class2Length = 6.25;
    double HbondClass2Class2Length = 7.5625;
    double nonPolarNonPolarLength = 6.25;
    double nonPolarClass1Length = 7.5625;
    double nonPolarClass2Length = 9.0;
    // Every heavy atom starts its own walk; hydrogens are never start atoms and are never entered
    // as neighbors.
    for (int startAtom = 0; startAtom < ligand.getAtoms().size(); startAtom++) {
      if (ligand.getAtoms().get(startAtom).getElement().isH())
        continue;
      // visited is reset for each start atom, so walks from different start atoms do not affect
      // each other.
      List<Boolean> visited = new ArrayList<Boolean>(Collections.<Boolean>nCopies(ligand.getAtoms().size(), false));
      Stack<TraversalEntry> workQueue = new Stack<TraversalEntry>();
      Stack<TraversalEntry> workQueueCopy;
      workQueue.add(new TraversalEntry(startAtom, 0, -1));
      int steps = 0;
      while (!workQueue.isEmpty()) {
        // The current level is moved into a copy and workQueue collects the next level, so each
        // outer pass handles one bond distance and steps equals that distance plus one (the start
        // atom is step 1).
        workQueueCopy = (Stack<TraversalEntry>) workQueue.clone();
        workQueue.clear();
        steps++;
        while (!workQueueCopy.isEmpty()) {
          TraversalEntry entry = workQueueCopy.pop();
          int atom = entry.atomIndex;
          int torsions = entry.flexCount;
          int previousAtom = entry.previousIndex;
          // steps > 3 keeps pairs three or more bonds apart, startAtom < atom records each
          // unordered pair once, and the visited check stops a second copy of the same atom,
          // reached by another path at this level, from adding a duplicate term.
          if ((steps > 3) && !visited.get(atom) && (torsions > 0) && (startAtom < atom)) {
            // torsions counts flexible bonds crossed, excluding the first bond out of the start
            // atom; subtracting the last bond if flexible leaves only interior ones. Example: path
            // A-B-C-D with only B-C flexible reaches D with 1 and keeps 1, so a term is added;
            // with only C-D flexible, D arrives with 1, drops to 0, and no term is made.
            int effectiveNumberOfTorsions = torsions;
            if (ligand.isBondFlexible(ligand.getBondBetween(ligand.getAtoms().get(previousAtom), ligand.getAtoms().get(atom)).getIndex())) {
              effectiveNumberOfTorsions--;
            }
            if (effectiveNumberOfTorsions > 0) {
              Atom at1 = ligand.getAtoms().get(startAtom);
              Atom at2 = ligand.getAtoms().get(atom);
              AtomParameters parameters1 = atomTypes.get(startAtom);
              AtomParameters parameters2 = atomTypes.get(atom);
              // Traced through both tests: F, Cl, Br and O/N typed ACCEPTOR end as CLASS12, O/N
              // typed DONOR or BOTH end as CLASS1, and every other atom stays CLASS3.
              HBondClass class1 = HBondClass.CLASS3;
              if (at1.getElement().isF() || at1.getElement().isCl() || at1.getElement().isBr() || ((at1.getElement().isO() || at1.getElement().isN()) && (parameters1 == AtomParameters.DONOR || parameters1 == AtomParameters.ACCEPTOR || parameters1 == AtomParameters.BOTH))) {
                class1 = HBondClass.CLASS1;
              }
              if (at1.getElement().isF() || at1.getElement().isCl() || at1.getElement().isBr() || ((at1.getElement().isO() || at1.getElement().isN()) && parameters1 == AtomParameters.ACCEPTOR)) {
                if (class1 == HBondClass.CLASS1) {
                  class1 = HBondClass.CLASS12;
                } else {
                  class1 = HBondClass.CLASS2;
                }
              }
              HBondClass class2 = HBondClass.CLASS3;
              if (at2.getElement().isF() || at2.getElement().isCl() || at2.getElement().isBr() || ((at2.getElement().isO() || at2.getElement().isN()) && (parameters2 == AtomParameters.DONOR || parameters2 == AtomParameters.ACCEPTOR || parameters2 == AtomParameters.BOTH))) {
                class2 = HBondClass.CLASS1;
              }
              if (at2.getElement().isF() || at2.getElement().isCl() || at2.getElement().isBr() || ((at2.getElement().isO() || at2.getElement().isN()) && parameters2 == AtomParameters.ACCEPTOR)) {
                if (class2 == HBondClass.CLASS1) {
                  class2 = HBondClass.CLASS12;
                } else {
                  class2 = HBondClass.CLASS2;
                }
              }
              // steps == 4 is a 1-4 pair. Two polar classes give 6.25 at any distance; a CLASS12
              // atom with a CLASS3 partner gives 6.25 at 1-4 and 7.5625 further out; all other
              // combinations give 7.5625 at 1-4 and 9.0 further out. Example: an ACCEPTOR oxygen
              // three bonds from a carbon gets 6.25.
              if (steps == 4) {
                if (((class1 == HBondClass.CLASS1) || (class1 == HBondClass.CLASS12)) && ((class2 == HBondClass.CLASS1) || (class2 == HBondClass.CLASS12))) {
                  totalLength = HbondClass1Class1Length;
                } else if ((((class1 == HBondClass.CLASS2) || (class1 == HBondClass.CLASS12)) && (class2 == HBondClass.CLASS3)) || ((class1 == HBondClass.CLASS3) && ((class2 == HBondClass.CLASS2) || (class2 == HBondClass.CLASS12)))) {
                  totalLength = HbondClass1Class2Length;
                } else {
                  totalLength = nonPolarClass1Length;
                }
              } else {
                if (((class1 == HBondClass.CLASS1) || (class1 == HBondClass.CLASS12)) && ((class2 == HBondClass.CLASS1) || (class2 == HBondClass.CLASS12))) {
                  totalLength = HbondClass1Class1Length;
                } else if ((((class1 == HBondClass.CLASS2) || (class1 == HBondClass.CLASS12)) && (class2 == HBondClass.CLASS3)) || ((class1 == HBondClass.CLASS3) && ((class2 == HBondClass.CLASS2) || (class2 == HBondClass.CLASS12)))) {
                  totalLength = HbondClass2Class2Length;
                } else {
                  totalLength = nonPolarClass2Length;
                }
              }
              pairTerms.add(new PairTerm(startAtom, atom, totalLength));
            }

          }
          // Atoms are marked visited when popped, not when pushed, so an atom can be queued twice
          // within one level.
          visited.set(atom, true);
          for (Bond bond : ligand.getBondsCached(ligand.getAtoms().get(atom))) {
            Atom neighborAtom = bond.bondedWith(ligand.getAtoms().get(atom));
            int neighbor = neighborAtom.getIndex();
            if (!visited.get(neighbor) && !neighborAtom.getElement().isH()) {
              int newTorsions = torsions;
              // Bonds leaving the start atom never raise the count, which is why only interior and
              // last bonds matter above.
              if (atom != startAtom && ligand.isBondFlexible(bond.getIndex()))
                newTorsions++;
              workQueue.add(new TraversalEntry(neighbor, newTorsions, atom));
            }
          }
        }
      }
    }
  }

  private void buildTorsionTerms(Ligand ligand) {
    torsionTerms.clear();
    // Each flexible bond can yield several atom quadruplets, each becoming its own torsion term.
    for (Bond bond : ligand.getTorsionTree().getFlexibleBonds(ligand)) {
      List<TorsionAtomIndices> quadruplets = LigandUtils.getTorsionAtomIndices(ligand, bond.getIndex(), false);
      for (int i = 0; i < quadruplets.size(); i++) {
        TriposAtomType atomType1 = triposTypes.get(quadruplets.get(i).getAtomIndex1());
        TriposAtomType atomType2 = triposTypes.get(quadruplets.get(i).getAtomIndex2());
        TriposAtomType atomType3 = triposTypes.get(quadruplets.get(i).getAtomIndex3());
        TriposAtomType atomType4 = triposTypes.get(quadruplets.get(i).getAtomIndex4());

        // With the topological-center flag off every quadruplet is kept; with it on, any
        // quadruplet containing a DUMMY or SO2 Tripos type is skipped.
        if (!useTopologicalCenter || (useTopologicalCenter && (atomType1 != TriposAtomType.DUMMY
            && atomType2 != TriposAtomType.DUMMY && atomType3 != TriposAtomType.DUMMY
            && atomType4 != TriposAtomType.DUMMY && atomType1 != TriposAtomType.SO2
            && atomType2 != TriposAtomType.SO2 && atomType3 != TriposAtomType.SO2
            && atomType4 != TriposAtomType.SO2))) {
          // Barrier and periodicity come from the four Tripos types and are stored with the
          // quadruplet's atom indices.
          TorsionResult result = TorsionParameters.findParameters(atomType1, atomType2, atomType3, atomType4);

          torsionTerms.add(new TorsionTerm(quadruplets.get(i).getAtomIndex1(), quadruplets.get(i).getAtomIndex2(), quadruplets.get(i).getAtomIndex3(), quadruplets.get(i).getAtomIndex4(), result.barrier, result.periodicity));
        }
      }
    }
  }

}
