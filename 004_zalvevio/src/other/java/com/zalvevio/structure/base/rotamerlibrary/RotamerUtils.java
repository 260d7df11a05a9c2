/*
 * Static helpers for rotamer handling: the number of chi angles for each residue type, whether a
 * type has a side chain to build, and applying a 4×4 transform to a copied rotamer.
 */
package com.zalvevio.structure.base.rotamerlibrary;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.ResidueType;
import com.zalvevio.api.structure.base.math.MutableMatrix4;

final class RotamerUtils {

    /**
     * CUSTOM throws; ALA and GLY give 0; CYS, SER, THR and VAL give 1; GLN, GLU and MET give 3;
     * ARG and LYS give 4. Every type not listed falls through to 2.
     */
    public static int countChiAngles(ResidueType rt) {
        if (rt == ResidueType.CUSTOM) {
            throw new IllegalArgumentException("Number of side chain angles is unknown for non-standard amino acids");
        }
        if (rt == ResidueType.ALA) {
            return 0;
        } else if (rt == ResidueType.CYS) {
            return 1;
        } else if (rt == ResidueType.GLY) {
            return 0;
        } else if (rt == ResidueType.SER) {
            return 1;
        } else if (rt == ResidueType.THR) {
            return 1;
        } else if (rt == ResidueType.VAL) {
            return 1;
        } else if (rt == ResidueType.GLN) {
            return 3;
        } else if (rt == ResidueType.GLU) {
            return 3;
        } else if (rt == ResidueType.MET) {
            return 3;
        } else if (rt == ResidueType.ARG) {
            return 4;
        } else if (rt == ResidueType.LYS) {
            return 4;
        }
        return 2;
    }

    /**
     * ALA counts as having no side chain here, which matches its zero chi angles, even though it
     * has a Cbeta.
     */
    static boolean hasSideChain(ResidueType rt) {
        if (rt == ResidueType.CUSTOM) {
            return false;
        } else if (rt == ResidueType.ALA) {
            return false;
        } else if (rt == ResidueType.GLY) {
            return false;
        }
        else {
            return true;
        }

    }

    /**
     * Works on a new Rotamer built from rp and moves each of its atoms by the matrix.
     */
    static Rotamer transform(MutableMatrix4 matrix, Rotamer rp) {
        Rotamer copy = new Rotamer(rp);
        for (Atom a : copy.getAtoms()) {
            a.setPosition(MutableMatrix4.multiply(matrix, a.getPosition()));
        }

        return copy;
    }
}
