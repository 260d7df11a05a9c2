package com.zalvevio.structure.base.rotamerlibrary;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.ResidueType;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.Vector3;

/**
 * Utilities for rotamers.
 *
 */
final class RotamerUtils {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private RotamerUtils() {
    }

    /**
     * Return the number of chi angles of a residue.
     * @throws IllegalArgumentException if rt is CUSTOM - the number of side chain angles is unknown for non-standard
     * amino acids.
     */
    public static int getNumberOfChiAngles(ResidueType rt) {
        if (rt == ResidueType.CUSTOM) {
            throw new IllegalArgumentException("Number of side chain angles is unknown for non-standard amino acids");
        }
        if (rt == ResidueType.ALA || rt == ResidueType.GLY) {
            return 0;
        }
        // Cys, Ser, Thr and Val have one chi angle. Any other type not named below has two, for
        // example His, Leu or Trp.
        int numberOfChiAngles = 1;
        if (rt != ResidueType.CYS && rt != ResidueType.SER && rt != ResidueType.THR && rt != ResidueType.VAL) {
            numberOfChiAngles = 2;
            if (rt == ResidueType.GLN || rt == ResidueType.GLU || rt == ResidueType.MET) {
                numberOfChiAngles = 3;
            }

            // Checked after the three-angle case, so Arg and Lys end at 4.
            if (rt == ResidueType.ARG || rt == ResidueType.LYS) {
                numberOfChiAngles = 4;
            }
        }
        return numberOfChiAngles;
    }

    /**
     * Return whether the residue type has a rotamer.
     */
    static boolean isRotameric(ResidueType rt) {
        return rt != ResidueType.CUSTOM && rt != ResidueType.ALA && rt != ResidueType.GLY;
    }

    /**
     * Apply a rotation and translation to every atom of a copy of the given rotamer.
     */
    static Rotamer rotateAndTranslate(MutableMatrix4 rotationAndTranslation, Rotamer rotamer) {
        // Positions are set on the atoms of this new Rotamer, and that Rotamer is returned.
        Rotamer rotatedRotamer = new Rotamer(rotamer);
        for (Atom a : rotatedRotamer.getAtoms()) {
            // A single 4x4 multiply applies both the rotation and the translation.
            Vector3 newPosition = MutableMatrix4.multiply(rotationAndTranslation, a.getPosition());
            a.setPosition(newPosition);
        }
        return rotatedRotamer;
    }
}
