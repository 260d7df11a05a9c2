/*
 * Builds undoable protein edits that mutate one residue, re-optimize a set of side chains, or
 * place a chosen rotamer with a chosen protonation. Each entry point deep-copies the residue's
 * protein, maps the target chain and residues into the copy by list index, configures a
 * SideChainAdder on the copy, runs it, and then builds a PartialProteinModification from the
 * original chain and the altered copy chain. The index mapping depends on the deep copy keeping
 * the order of chains and residues.
 */
package com.zalvevio.structure.base.rotamerlibrary;

import com.zalvevio.api.structure.base.MoleculeModification;
import com.zalvevio.api.structure.base.PartialProteinModification;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.ResidueType;
import com.zalvevio.api.structure.base.io.ProtonationInfo;
import com.zalvevio.structure.base.targetpreparation.ProtonationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SideChainMutator {

  /**
   * Mutates r to rt with no extra chains and no extra atoms taken into account during
   * optimization.
   */
  public static PartialProteinModification createSingleResidueModification(Project project, Residue r, ResidueType rt) {
    return createSingleResidueModification(project,
                                           Collections.<Chain>emptyList(), // no further chains
                                           r,
                                           rt, 
                                           Collections.<MoleculeAtom>emptyList()); // no further atoms
  }
  
  public static PartialProteinModification createSingleResidueModification(Project project,
                                                                           List<Chain> chainList,
                                                                           Residue r,
                                                                           ResidueType rt,
                                                                           List<MoleculeAtom> visibleButNotChain) {
    Chain c = r.getParentChain();
    Protein p = c.getParent();
    // The optimizer edits only this copy. The modification built at the end is derived from how
    // the copy differs from the original.
    Protein proteinCopy = (Protein) p.createDeepCopy(); // work on a deep copy of the protein
    Chain chainCopy = getEquivalentChain(c, proteinCopy);
    // Setup must run after the copy exists, because it resolves the residue and the other chains
    // into the copy.
    SideChainAdder sa = setUpSideChainAdder(chainList, r, rt, visibleButNotChain, p, proteinCopy, chainCopy);

    // optimize the side chains of the protein copy
    sa.mutate();

    // make the actual modification based on the difference between the original protein and the modified protein
    PartialProteinModification pmm = PartialProteinModification.create(project, r.getParentChain(), chainCopy);
    return pmm;
  }


  /**
   * Re-optimizes the side chains of the given residues without changing their types. Returns null
   * for an empty set. Throws IllegalArgumentException if the residues lie on more than one chain;
   * for example, one residue on chain A and one on chain B is rejected.
   */
  public static PartialProteinModification minimizeResidues(Project project,
                                                              List<Chain> chainList,
                                                              Set<Residue> residuesToBeMinimized,
                                                              List<MoleculeAtom> visibleButNotChain) {
    // Callers get null here rather than an empty modification and must handle it.
    if (residuesToBeMinimized.isEmpty()) return null;
    Chain c = null;
    for (Residue r : residuesToBeMinimized) {
      if (c == null) {
        c = r.getParentChain();
      } else {
        if (r.getParentChain() != c) {
          throw new IllegalArgumentException("Minimized residues must reside on the same chain.");
        }
      }
    }
    // Any element works, since the loop above proved they all share chain c; it is used only for
    // its parent chain.
    Residue r = residuesToBeMinimized.iterator().next();

    Protein p = c.getParent();
    Protein proteinCopy = (Protein) p.createDeepCopy(); // work on a deep copy of the protein
    Chain chainCopy = getEquivalentChain(c, proteinCopy);
    
    SideChainAdder sa = setUpSideChainMinimizer(chainList, residuesToBeMinimized, visibleButNotChain, p, proteinCopy, chainCopy);

    // optimize the side chains of the protein copy
    sa.mutate();

    // make the actual modification based on the difference between the original protein and the modified protein
    PartialProteinModification pmm = PartialProteinModification.create(project, r.getParentChain(), chainCopy);
    return pmm;
  }

  /**
   * Places the given rotamer at r while keeping r's residue type. It then applies the protonation
   * state whose name equals protonationIdentifier, so the returned modification carries both the
   * geometry and the hydrogen changes.
   */
  static PartialProteinModification createSingleRotamerModification(Project project,
                                                                    List<Chain> chainList,
                                                                    Residue r,
                                                                    RotamerPotential rotamer,
                                                                    List<MoleculeAtom> visibleButNotChain,
                                                                    String protonationIdentifier) {
    Chain c = r.getParentChain();
    Protein p = c.getParent();
    Protein proteinCopy = (Protein) p.createDeepCopy(); // work on a deep copy of the protein
    Chain chainCopy = getEquivalentChain(c, proteinCopy);

    // Passing r's own type leaves the sequence unchanged, so the adder only places the rotamer and
    // does not mutate the residue.
    SideChainAdder sa = setUpSideChainAdder(chainList, r, r.getResidueType(), visibleButNotChain, p, proteinCopy, chainCopy);

    // modify the protein copy, placing the selected rotamer in the protein copy
    sa.mutateToSelectedRotamer(rotamer, true);

    // now select the correct protonation
    Residue residueCopy = getEquivalentResidue(r, chainCopy);

    // find the correct protonation info
    List<? extends MoleculeModification> protonationModifications = Collections.emptyList();
    // If no state has a matching name, or the residue lacks template atoms, the list stays empty.
    // The MissingAtomsException is swallowed, and the result then holds only the rotamer change.
    try {
      for (ProtonationInfo pi : ProtonationHelper.getProtonationStatesFor(proteinCopy, residueCopy)) {
        if (pi.getName().equals(protonationIdentifier)) {
          protonationModifications = ProtonationHelper.getNeededMoleculeModifications(project, proteinCopy, residueCopy, pi);
          break;
        }
      }
    } catch (ProtonationHelper.MissingAtomsException ex) {
      // ignore
    }

    // The modifications should immediately be applied to the target protein copy
    for (MoleculeModification mm : protonationModifications) {
      // Applying these to the copy before create() is what lets the difference against the
      // original include the protonation change.
      mm.redo();
    }

    // make the actual modification based on the difference between the original protein and the modified protein
    PartialProteinModification pmm = PartialProteinModification.create(project, r.getParentChain(), chainCopy);
    return pmm;
  }

  /**
   * In the target chain only residueCopy is marked for optimization, and the sequence has rt at
   * its index. Every other chain in the list is added with its current sequence and an empty
   * residue set. Atoms in visibleButNotChain are registered as interacting atoms.
   */
  private static SideChainAdder setUpSideChainAdder(List<Chain> chainList, Residue r, ResidueType rt, List<MoleculeAtom> visibleButNotChain, Protein p, Protein proteinCopy, Chain chainCopy) {
    Residue residueCopy = getEquivalentResidue(r, chainCopy);

    List<Chain> copiedChains = getEquivalentChainsExcludingModified(chainList, p, proteinCopy);

    Set<Residue> residueSet = new HashSet<Residue>();
    residueSet.add(residueCopy);
    List<ResidueType> sequence = new ResidueTypeList(chainCopy).getMutatedSequence(residueCopy, rt).getResidueTypeList();

    SideChainAdder sa = new SideChainAdder(false);
    sa.addChainForOptimization(chainCopy, sequence, residueSet);
    
    // do not change other non modified chains!
    for (Chain chain : copiedChains) {
      // The mapped list can contain chainCopy itself, because the target chain maps to the same
      // copy object. Skipping it by identity keeps the target chain from being added a second time
      // with no residues to change.
      if (chain != chainCopy) {
        sa.addChainForOptimization(chain, new ResidueTypeList(chain).getResidueTypeList(), Collections.<Residue>emptySet());
      }
    }

    // save all interacting non chain atoms (by using their original positions)
    sa.setUpInteractingAtoms(visibleButNotChain);

    return sa;
  }


  /**
   * Same shape as setUpSideChainAdder, but it keeps the chain's current sequence and marks every
   * mapped residue for optimization instead of one mutated residue.
   */
  private static SideChainAdder setUpSideChainMinimizer(List<Chain> chainList, Set<Residue> residuesToBeMinimized, List<MoleculeAtom> visibleButNotChain, Protein p, Protein proteinCopy, Chain chainCopy) {
    List<Chain> copiedChains = getEquivalentChainsExcludingModified(chainList, p, proteinCopy);

    Set<Residue> residueSet = new HashSet<Residue>();
    for (Residue r : residuesToBeMinimized) {
      Residue residueCopy = getEquivalentResidue(r, chainCopy);
      residueSet.add(residueCopy);
    }
    List<ResidueType> sequence = new ResidueTypeList(chainCopy).getResidueTypeList();

    SideChainAdder sa = new SideChainAdder(false);
    sa.addChainForOptimization(chainCopy, sequence, residueSet);
    
    // do not change other non modified chains!
    for (Chain chain : copiedChains) {
      if (chain != chainCopy) {
        sa.addChainForOptimization(chain, new ResidueTypeList(chain).getResidueTypeList(), Collections.<Residue>emptySet());
      }
    }

    // save all interacting non chain atoms (by using their original positions)
    sa.setUpInteractingAtoms(visibleButNotChain);

    return sa;
  }
  
  /**
   * Chains of the original protein are replaced by their counterparts in the copy, and chains from
   * anywhere else are kept as given. The result has the same size and order as chainList.
   */
  private static List<Chain> getEquivalentChainsExcludingModified(List<Chain> chainList, Protein proteinOriginal, Protein proteinCopy) {
    List<Chain> copiedChains = new ArrayList<Chain>();
    for (Chain chain : chainList) {
      if (proteinOriginal.getChains().contains(chain)) {
        copiedChains.add(getEquivalentChain(chain, proteinCopy));
      } else {
        copiedChains.add(chain);
      }
    }
    return copiedChains;
  }
  
  /**
   * The position of c in its parent selects the chain at the same position in the copy. If c is
   * not in its parent's list, indexOf returns -1 and get throws IndexOutOfBoundsException.
   */
  public static Chain getEquivalentChain(Chain c, Protein proteinCopy) {
    int chainIndex = c.getParent().getChains().indexOf(c);
    return proteinCopy.getChains().get(chainIndex);
  }

  /**
   * The residue is matched by its position in its own chain, so chainCopy must have the same
   * residue order as r's chain.
   */
  public static Residue getEquivalentResidue(Residue r, Chain chainCopy) {
    int resIndex = r.getParentChain().getResidues().indexOf(r);
    return chainCopy.getResidues().get(resIndex);
  }

  /**
   * Snapshot of a chain's residue types in residue order. getMutatedSequence replaces the stored
   * list and returns this, so calls can be chained.
   */
  private static class ResidueTypeList {
    private List<ResidueType> residueTypeList;
    private Chain c;

    private ResidueTypeList(Chain c) {
      this.c = c;
      residueTypeList = setResidueTypeList();
    }
    
    private List<ResidueType> setResidueTypeList() {
      List<ResidueType> newResidueTypeList = new ArrayList<ResidueType>();
      for (int i = 0; i < c.getResidues().size(); i++) {
        newResidueTypeList.add(c.getResidues().get(i).getResidueType());
      }
      return newResidueTypeList;
    }

    /**
     * Example: types [ALA, GLY, SER], r at index 1 and rt TRP give [ALA, TRP, SER]. If r is not in
     * c, changeIndex is -1 and the new list is an unchanged copy.
     */
    private ResidueTypeList getMutatedSequence(Residue r, ResidueType rt) {
      int changeIndex = c.getResidues().indexOf(r);
      List<ResidueType> newList = new ArrayList<ResidueType>();
      for (int i = 0; i < residueTypeList.size(); i++) {
        if (i == changeIndex) {
          newList.add(rt);
        } else {
          newList.add(residueTypeList.get(i));
        }
      }
      residueTypeList = newList;
      return this;
    }

    private List<ResidueType> getResidueTypeList() {
      return residueTypeList;
    }

  }
}
