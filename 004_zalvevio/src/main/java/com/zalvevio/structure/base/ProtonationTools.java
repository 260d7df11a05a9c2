package com.zalvevio.structure.base;

import com.zalvevio.api.structure.base.BondOrderModification;
import com.zalvevio.api.structure.base.HybridizationModification;
import com.zalvevio.api.structure.base.HydrogensModification;
import com.zalvevio.api.structure.base.MoleculeModification;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType.HybridizationType;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Bond.BondType;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.io.ProtonationInfo;
import com.zalvevio.api.structure.base.io.ResidueInfo;
import com.zalvevio.api.structure.base.io.ResidueInfo.AtomInfo;
import com.zalvevio.api.structure.base.io.ResidueInfo.BondInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ProtonationTools {

  private ProtonationTools() {
  }

  /**
   * Result order is matching templates first, then the "Unknown protonation" entry if none
   * matched, then the remaining templates. A template atom missing from the residue throws.
   */
  public static List<ProtonationInfo> getResidueProtonations(Protein protein, Residue residue)
      throws ResidueMatchException {

    final String key = residue.getThreeLetterString().toUpperCase(Locale.ENGLISH);
    final ResidueInfo residueInfo = (ResidueInfo) ResidueInfo.getResidueInfos().get(key);
    final List<ProtonationInfo> infos = residueInfo.getProtonationInfos();

    final Set<ProtonationInfo> result = new LinkedHashSet<>();
    boolean anyTemplateMatched = false;
    for (ProtonationInfo info : infos) {
      if (matchesAtomHydrogens(protein, residue, info.getAtomInfo())) {
        result.add(info);
        anyTemplateMatched = true;
      }
    }
    if (!anyTemplateMatched) {
      result.add(new ProtonationInfo("Unknown protonation", "N/A", "Unknown protonation"));
    }
    // The LinkedHashSet keeps entries already added at their first position, so matched templates
    // stay in front. This relies on ProtonationInfo equality.
    for (ProtonationInfo info : infos) {
      result.add(info);
    }

    return new ArrayList<>(result);
  }

  /**
   * Returns false, rather than throwing, for an unknown residue type or a side chain atom absent
   * from the template.
   */
  public static boolean isStandardProtonation(Residue residue) {
    final String key = residue.getThreeLetterString().toUpperCase(Locale.ENGLISH);
    final ResidueInfo residueInfo = (ResidueInfo) ResidueInfo.getResidueInfos().get(key);
    if (residueInfo == null) {
      return false;
    }
    try {
      final Protein protein = residue.getParentChain().getParent();
      return matchesHeavyAtomHydrogens(protein, residue, residueInfo.getAtomInfos());
    } catch (ResidueMatchException e) {
      return false;
    }
  }

  /**
   * @param protein Protein
   * @param residue Residue
   * @param atomInfos List<AtomInfo>
   * @return True if all the heavy side chain atoms in residue match the hydrogen count described in atomInfos,
   * False otherwise.
   * @throws ResidueMatchException if a heavy side chain atom of the residue is not present in atomInfos
   */
  private static boolean matchesHeavyAtomHydrogens(Protein protein, Residue residue, List<AtomInfo> atomInfos)
      throws ResidueMatchException {
    // The residue's atoms drive this loop, so extra template atoms are ignored, but a residue atom
    // absent from the template throws.
    for (Atom atom : residue.getHeavySideChainAtoms()) {
      boolean matched = false;
      for (AtomInfo atomInfo : atomInfos) {
        if (atom.getAtomName().trim().equals(atomInfo.getPdbName())) {
          matched = true;
          // The first hydrogen count mismatch ends the check with false.
          if (atomInfo.getHydrogens() != protein.getHydrogenNeighboursCountCached(atom)) {
            return false;
          }
          break;
        }
      }
      if (!matched) {
        throw new ResidueMatchException(
            "Could not locate atom " + atom.getAtomName().trim() + " in residue: " + residue.getDisplayName());
      }
    }
    return true;
  }

  /**
   * @param protein Protein
   * @param residue Residue
   * @param atomInfos Atom info to compare hydrogen count with. Atoms present in the residue that is not present in the
   * atom info is ignored
   * @return True if all the atoms in residue present in the protonation that also is present in the atomInfos list
   * matches the hydrogen count, False otherwise.
   * @throws ResidueMatchException thrown if an atom of the atomInfos list is not present as a heavy atom in the
   * residue
   */
  private static boolean matchesAtomHydrogens(Protein protein, Residue residue, List<AtomInfo> atomInfos)
      throws ResidueMatchException {
    // The template's atoms drive this loop. Residue atoms not named in the template are ignored,
    // and hydrogens never count as a name match.
    for (AtomInfo atomInfo : atomInfos) {
      boolean matched = false;
      for (Atom atom : residue.getAtoms()) {
        if (!atom.isH() && atom.getAtomName().trim().equals(atomInfo.getPdbName())) {
          matched = true;
          if (atomInfo.getHydrogens() != protein.getHydrogenNeighboursCountCached(atom)) {
            return false;
          }
          break;
        }
      }
      if (!matched) {
        throw new ResidueMatchException(
            "Could not locate atom " + atomInfo.getPdbName() + " in residue: " + residue.getDisplayName());
      }
    }
    return true;
  }

  /**
   * @param protein input protein
   * @param residue input residue
   * @param protonationInfo input protonation info
   * @return list of modifications making the residue correspond to the protonation info
   * @throws ResidueMatchException if there are differences between the information given in ProtonationInfo and the
   * atoms in residue that cannot be solved
   */
  public static List<? extends MoleculeModification> getModifications(Project project, Protein protein, Residue residue,
      ProtonationInfo protonationInfo) throws ResidueMatchException {
    // Modifications are only collected here, not applied. Per atom the order is hybridization,
    // then hydrogens, then bond orders. An empty list means the residue already matches.
    final List<MoleculeModification> result = new ArrayList<>();

    List<AtomInfo> atomInfos = protonationInfo.getAtomInfo();
    List<BondInfo> bondInfo = protonationInfo.getBondInfo();

    // Any template atom missing from the residue throws before bonds are examined, so no partial
    // list is returned.
    for (AtomInfo atomInfo : atomInfos) {
      Atom atom = findHeavyAtom(residue, atomInfo.getPdbName());
      if (atom != null) {
        // Check hybridization
        final HybridizationType protInfoHt = atomInfo.getHybridizationType();
        final HybridizationType atomHt = atom.getHybridization();
        if (protInfoHt != atomHt) {
          result.add(new HybridizationModification(project, protein, atom, protInfoHt));
        }
        // Check H
        int protAtomH = atomInfo.getHydrogens();
        int hydrogenNeighboursCount = protein.getHydrogenNeighboursCountCached(atom);
        if (protAtomH != hydrogenNeighboursCount) {
          result.add(new HydrogensModification(project, protein, atom, protAtomH));
        }
      } else {
        throw new ResidueMatchException(
            "Could not locate atom " + atomInfo.getPdbName() + " in residue: " + residue.getDisplayName());
      }
    }

    for (BondInfo bondInfoEntry : bondInfo) {
      final Atom fromAtom = findHeavyAtom(residue, bondInfoEntry.getFromAtom());
      if (fromAtom == null) {
        throw new ResidueMatchException(
            "Could not locate atom " + bondInfoEntry.getFromAtom() + " in residue: " + residue.getDisplayName());
      }
      final Atom toAtom = findHeavyAtom(residue, bondInfoEntry.getToAtom());
      if (toAtom == null) {
        throw new ResidueMatchException(
            "Could not locate atom " + bondInfoEntry.getToAtom() + " in residue: " + residue.getDisplayName());
      }

      // Locate the bond
      Bond bond = null;
      // The bond is searched only among fromAtom's cached bonds, and the first one containing
      // toAtom is used.
      for (Bond b : protein.getBondsCached(fromAtom)) {
        if (b.contains(toAtom)) {
          bond = b;
          break;
        }
      }
      if (bond == null) {
        throw new ResidueMatchException("Could not locate bond between atoms " + bondInfoEntry.getToAtom() + " and "
            + bondInfoEntry.getFromAtom() + " in residue: " + residue.getDisplayName());
      }

      final BondType bondType = bondInfoEntry.getAsBondType();
      if (bond.getBondType() != bondType) {
        result.add(new BondOrderModification(project, protein, bond, bondType));
      }
    }

    return result;
  }

  /**
   * Returns the first non-hydrogen atom whose trimmed name equals atomName, or null if none does.
   */
  private static Atom findHeavyAtom(Residue residue, String atomName) {
    for (Atom atom : residue.getAtoms()) {
      if (!atom.isH() && atom.getAtomName().trim().equals(atomName)) {
        return atom;
      }
    }
    return null;
  }

  public static class ResidueMatchException extends Exception {

    private static final long serialVersionUID = 1L;

    public ResidueMatchException(String message) {
      super(message);
    }
  }
}
