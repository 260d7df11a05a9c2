package com.zalvevio.api.structure.base.utils;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.io.ResidueInfo;

import java.util.Locale;
import java.util.Set;

/**
 * Utility method for residues
 */
public final class ResidueUtils {
    private ResidueUtils() {
    }

    /**
     * Can we compute phi and psi for the current residue?
     *
     * @param previousResidue the previous residue
     * @param currentResidue  the current residue
     * @param nextResidue     the next residue
     * @return computation possible
     */
    public static boolean canCalculatePhiPsi(Residue previousResidue, Residue currentResidue, Residue nextResidue) {
        // The non-short-circuit & only compares references; && then stops before any getter runs
        // on a null residue. A true result is the precondition for calculatePhi and calculatePsi.
        return (previousResidue != null &
                (currentResidue != null &
                        nextResidue != null)
                && currentResidue.getBackboneN() != null &&
                currentResidue.getBackboneCA() != null &&
                currentResidue.getBackboneC() != null &&
                previousResidue.getBackboneC() != null &&
                nextResidue.getBackboneN() != null);
    }

    /**
     * Calculate PHI for this residue.
     *
     * @param previousResidue the previous residue.
     * @param currentResidue  the current residue.
     */
    public static double calculatePhi(Residue previousResidue, Residue currentResidue) {
        Atom prevC = previousResidue.getBackboneC();
        Atom currentN = currentResidue.getBackboneN();
        Atom currentCA = currentResidue.getBackboneCA();
        Atom currentC = currentResidue.getBackboneC();
        // Torsion C(prev)-N-CA-C, converted from radians to degrees.
        return 180.0 / Math.PI * AtomUtils.getSignedTorsionAngle(prevC, currentN, currentCA, currentC);
    }

    /**
     * Calculate Psi for the current residue.
     *
     * @param currentResidue the current residue.
     * @param nextResidue    the next residue.
     */
    public static double calculatePsi(Residue currentResidue, Residue nextResidue) {
        Atom currentN = currentResidue.getBackboneN();
        Atom currentCA = currentResidue.getBackboneCA();
        Atom currentC = currentResidue.getBackboneC();
        Atom nextN = nextResidue.getBackboneN();
        // The atoms run backwards along N, CA, C, next N; a dihedral is unchanged when its four
        // points are reversed.
        return 180.0 / Math.PI * AtomUtils.getSignedTorsionAngle(nextN, currentC, currentCA, currentN);
    }

    /**
     * Torsion CA(prev)-C(prev)-N-CA in degrees; no null check is made on the backbone atoms.
     */
    public static double calculateOmega(Residue previousResidue, Residue currentResidue) {
        Atom prevCA = previousResidue.getBackboneCA();
        Atom prevC = previousResidue.getBackboneC();
        Atom currentN = currentResidue.getBackboneN();
        Atom currentCA = currentResidue.getBackboneCA();
        return 180.0 / Math.PI * AtomUtils.getSignedTorsionAngle(prevCA, prevC, currentN, currentCA);
    }


    /**
     * True only for a hydrogen bonded to the residue's backbone CA or backbone N. The residue
     * needs a parent chain with a parent.
     */
    public static boolean isBackboneHydrogen(Atom atom, Residue residue) {
        if (atom.getElement() != Element.H) {
            return false;
        }
        if (!residue.getParentChain().getParent().hasBondBetween(atom, residue.getBackboneCA())) {
            if (!residue.getParentChain().getParent().hasBondBetween(atom, residue.getBackboneN())) {
                return false;
            }
        }
        return true;
    }

    public static Atom getCbeta(Residue r) {
        for (Atom a : r.getAtoms()) {
            // Names may carry padding, so they are trimmed; the first CB wins, and null means the
            // residue has none.
            if (a.getAtomName().trim().equals("CB")) {
                return a;
            }
        }
        return null;
    }

    /**
     * Is the residue missing atoms according to our known residues in ResidueInfo.
     * If the residue type is not in ResidueInfo we return false.
     */
    public static boolean isMissingAtoms(Residue r) {
        // Locale.ENGLISH keeps the uppercase key independent of the default locale, e.g. the
        // Turkish dotted and dotless i.
        ResidueInfo residueInfo = ResidueInfo.getResidueInfos().get(r.getThreeLetterString().toUpperCase(Locale.ENGLISH));
        if (residueInfo == null) {
            return false;
        }
        Set<String> missingAtoms = residueInfo.getAtomsNotInResidue(r.getAtoms());
        return !missingAtoms.isEmpty();
    }

}
