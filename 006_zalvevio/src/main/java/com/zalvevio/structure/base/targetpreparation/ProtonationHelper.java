/*
 * Compares the hydrogen counts on a residue's heavy atoms with protonation templates from
 * ResidueInfo, and builds molecule modifications that switch a residue to a chosen template.
 * getProtonationStatesFor lists the matching states first; isDefaultProtonation checks the side
 * chain against the residue's default atom infos. getNeededMoleculeModifications returns
 * hybridization, hydrogen-count and bond-order changes without applying them. Atoms are matched by
 * trimmed PDB name, skipping hydrogen atoms, and MissingAtomsException signals a template atom or
 * bond that is absent from the residue.
 */
package com.zalvevio.structure.base.targetpreparation;

import com.zalvevio.api.structure.base.BondOrderModification;
import com.zalvevio.api.structure.base.HybridizationModification;
import com.zalvevio.api.structure.base.HydrogensModification;
import com.zalvevio.api.structure.base.MoleculeModification;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.io.ProtonationInfo;
import com.zalvevio.api.structure.base.io.ResidueInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ProtonationHelper {

  private ProtonationHelper() {
    // Prevent instantiation
  }

  // Different protonation states of the same residue
  // have the following properties:
  // # Atoms, bonds and valence of hydrogen atoms is identical
  //  (but hydrogens may appear/disappear)
  // # Heavy atoms differ only by electrostatic charge


  public static List<ProtonationInfo> getProtonationStatesFor(Protein p, Residue r) throws MissingAtomsException {
    // Find residue info as well as protonation states
    ResidueInfo ri = ResidueInfo.getResidueInfos().get(r.getThreeLetterString().toUpperCase(Locale.ENGLISH));
    // Templates are keyed by the upper-cased three-letter code. A residue with no entry leaves ri
    // null, and this call then fails.
    List<ProtonationInfo> protonationInfos = ri.getProtonationInfos();

    // Extract compatible protonation states
    // Note: At least one match should always be present
    Set<ProtonationInfo> orderedStates = new LinkedHashSet<ProtonationInfo>();
    boolean foundMatch = false;
    // A MissingAtomsException from any template aborts the whole listing, because it is not caught
    // here.
    for (ProtonationInfo pi : protonationInfos) {
      List<ResidueInfo.AtomInfo> atomInfos = pi.getAtomInfo();
      if (isCompatible(p, r, atomInfos)) {
        orderedStates.add(pi);
        foundMatch = true;
      }
    }
    // Add at least one state
    if (!foundMatch) {
      // The placeholder goes first when no template fits, so the first entry still describes the
      // residue's current state.
      orderedStates.add(new ProtonationInfo("Unknown protonation", "N/A", "Unknown protonation"));
    }
    // Add all remaining states
    for (ProtonationInfo pi : protonationInfos) {
      // The LinkedHashSet ignores states that are already present, so compatible states stay in
      // front in template order and each appears once. For example, templates [A, B, C] with only
      // B compatible give [B, A, C].
      orderedStates.add(pi);
    }
    
    // Return as a list, keeping the order
    return new ArrayList<ProtonationInfo>(orderedStates);
  }
  
  /**
   * Returns false when the residue type has no info, when a side-chain heavy atom's hydrogen count
   * differs from the default, or when a side-chain atom is not in the template.
   */
  public static boolean isDefaultProtonation(Residue r) {
    ResidueInfo residueInfo = ResidueInfo.getResidueInfos().get(r.getThreeLetterString().toUpperCase(Locale.ENGLISH));
    if (residueInfo == null) {
      // Currently not supported
      return false;
    } else {
      // Proper check
      try {
        
        return isCompatibleSideChain(r.getParentChain().getParent(), r, residueInfo.getAtomInfos());
        
      } catch (MissingAtomsException e) {
        // Assume that if atoms are missing, protonation cannot be determined
        return false;
      }
    }
  }

  /**
   * Walks the residue's heavy side-chain atoms and looks each one up in the template. Template
   * atoms that are absent from the residue are therefore not required here, unlike in
   * isCompatible.
   */
  private static boolean isCompatibleSideChain(Protein p, Residue r, List<ResidueInfo.AtomInfo> atomInfos)
      throws MissingAtomsException {
    for (Atom a : r.getHeavySideChainAtoms()) {
      boolean found = false;
      for (ResidueInfo.AtomInfo ai : atomInfos) {
        if (!a.getAtomName().trim().equals(ai.getPdbName())) {
          continue;
        }
        found = true;
        if (ai.getHydrogens() != p.getHydrogenNeighboursCountCached(a)) {
          return false;
        }
        break;
      }
      if (!found) {
        throw new MissingAtomsException("Could not locate atom " + a.getAtomName().trim() + " in residue: " + r.getDisplayName());
      }
    }
    return true;
  }

  /**
   * Walks the template and requires each named atom to exist as a non-hydrogen atom of the
   * residue. It returns false at the first hydrogen-count mismatch, and throws if an atom is
   * absent before any mismatch is found.
   */
  private static boolean isCompatible(Protein p, Residue r, List<ResidueInfo.AtomInfo> atomInfos) throws MissingAtomsException {
    for (ResidueInfo.AtomInfo ai : atomInfos) {
      boolean found = false;
      for (Atom a : r.getAtoms()) {
        if (a.isH() || !a.getAtomName().trim().equals(ai.getPdbName())) {
          continue;
        }
        found = true;
        if (ai.getHydrogens() != p.getHydrogenNeighboursCountCached(a)) {
          return false;
        }
        break;
      }
      if (!found) {
        throw new MissingAtomsException("Could not locate atom " + ai.getPdbName() + " in residue: " + r.getDisplayName());
      }
    }
    return true;
  }

  /**
   * Returns the first non-hydrogen atom with this trimmed name, or null if there is none.
   */
  private static Atom findPDBAtom(Residue r, String pdbAtomName) {
    for (Atom a : r.getAtoms()) {
      if (a.isH() || !a.getAtomName().trim().equals(pdbAtomName)) {
        continue;
      }
      return a;
    }
    return null;
  }

  /**
   * The modifications are only built here; the caller must redo() them. All atoms are checked
   * before any bond, and any missing atom or bond throws, so no partial list is returned. A
   * residue already in state pi yields an empty list.
   */
  public static List<? extends MoleculeModification> getNeededMoleculeModifications(Project p,
                                                                                    Protein pr,
                                                                                    Residue r,
                                                                                    ProtonationInfo pi) throws MissingAtomsException {
    List<MoleculeModification> mods = new ArrayList<MoleculeModification>();
    List<ResidueInfo.AtomInfo> atomInfos = pi.getAtomInfo();
    List<ResidueInfo.BondInfo> bondInfos = pi.getBondInfo();
    for (ResidueInfo.AtomInfo ai : atomInfos) {
      Atom atom = findPDBAtom(r, ai.getPdbName());
      if (atom != null) {
        BasicAtomType.HybridizationType ht = ai.getHybridizationType();
        if (ht != atom.getHybridization()) {
          MoleculeModification hybridizationModification = new HybridizationModification(p, pr, atom, ht);
          mods.add(hybridizationModification);
        }
        if (ai.getHydrogens() != pr.getHydrogenNeighboursCountCached(atom)) {
          MoleculeModification hydrogensModification = new HydrogensModification(p, pr, atom, ai.getHydrogens());
          mods.add(hydrogensModification);
        }
      } else {
        throw new MissingAtomsException("Could not locate atom " + ai.getPdbName() + " in residue: " + r.getDisplayName());
      }
    }
    for (ResidueInfo.BondInfo bi : bondInfos) {
      Atom from = findPDBAtom(r, bi.getFromAtom());
      if (from == null) {
        throw new MissingAtomsException("Could not locate atom " + bi.getFromAtom() + " in residue: " + r.getDisplayName());
      }
      Atom to = findPDBAtom(r, bi.getToAtom());
      if (to == null) {
        throw new MissingAtomsException("Could not locate atom " + bi.getToAtom() + " in residue: " + r.getDisplayName());
      }
      Bond b = null;
      // The bond is found by scanning the bonds of from for one that also contains to.
      for (Bond bb : pr.getBondsCached(from)) {
        if (bb.contains(to)) {
          b = bb;
          break;
        }
      }
      if (b == null) {
        throw new MissingAtomsException("Could not locate bond between atoms " + bi.getToAtom() + " and " + bi.getFromAtom() + " in residue: " + r.getDisplayName());
      }
      Bond.BondType bt = bi.getAsBondType();
      // Only a bond whose type differs from the template produces a modification.
      if (b.getBondType() != bt) {
        MoleculeModification bondModification = new BondOrderModification(p, pr, b, bt);
        mods.add(bondModification);
      }
    }
    
    return mods;
  }
  
  public static class MissingAtomsException extends Exception {
    private static final long serialVersionUID = 1L;

    public MissingAtomsException(String message) {
      super(message);
    }
  }
}
