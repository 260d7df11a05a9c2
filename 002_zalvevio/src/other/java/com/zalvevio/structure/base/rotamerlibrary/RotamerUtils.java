package com.zalvevio.structure.base.rotamerlibrary;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.ResidueType;
import com.zalvevio.api.structure.base.math.MutableMatrix4;

/**
 * Static helpers for side chain angle counts and rotamer transformation.
 */
final class RotamerUtils {

    /**
     * Returns the number of side chain angles of the specified amino acid.
     * 
     * @param residueType The residue type to check.
     * @return The number of side chain angles.
     */
    public static int getSideChainAngleCount(ResidueType residueType) {
        // CUSTOM is rejected rather than given a default, since its angle count cannot be derived
        // from the type.
        if (residueType == ResidueType.CUSTOM) {
            throw new IllegalArgumentException("Number of side chain angles is unknown for non-standard amino acids");
        }

        if (residueType == ResidueType.ALA || residueType == ResidueType.GLY) {
            return 0;
        }

        if (residueType == ResidueType.CYS || residueType == ResidueType.SER || residueType == ResidueType.THR
                || residueType == ResidueType.VAL) {
            return 1;
        }

        if (residueType == ResidueType.GLN || residueType == ResidueType.GLU || residueType == ResidueType.MET) {
            return 3;
        }

        if (residueType == ResidueType.ARG || residueType == ResidueType.LYS) {
            return 4;
        } 
        // Every type not listed above falls through to 2, so a newly added enum constant also gets
        // 2 unless it is listed.
        return 2;
    }

    /**
     * Determines whether the specified amino acid has at least one side chain angle.
     * 
     * @param residueType The residue type to check.
     * @return true if the amino acid has any side chain angles.
     */
    static boolean hasSideChainAngles(ResidueType residueType) {
        // Agrees with getSideChainAngleCount(t) > 0 for the standard types, but returns false for
        // CUSTOM instead of throwing.
        return residueType != ResidueType.CUSTOM && residueType != ResidueType.ALA && residueType != ResidueType.GLY;
    }

    /**
     * Returns a rotamer that is the specified transformation of another rotamer. Only the positions of the rotamer
     * atoms are modified.
     * 
     * @param transformation A transformation matrix, specified in the same spatial coordinates
     * that the rotamer is expressed in.
     * @param rotamer The original rotamer.
     * @return A new rotamer with transformed atom positions.
     */
    static Rotamer transformRotamer(MutableMatrix4 transformation, Rotamer rotamer) {
        // Positions are set on the atoms of the copy; nothing is written through the rotamer
        // argument.
        Rotamer transformed = new Rotamer(rotamer);
        for (Atom a : transformed.getAtoms()) {
            a.setPosition(MutableMatrix4.multiply(transformation, a.getPosition()));
        }

        return transformed;
    }

}
