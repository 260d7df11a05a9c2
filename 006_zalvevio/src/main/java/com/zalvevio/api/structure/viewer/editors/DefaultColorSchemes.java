/*
 * Maps a Molecule's category to its default ColorScheme: poses get CARBON_ID, while every other
 * listed category gets ELEMENT.
 */
package com.zalvevio.api.structure.viewer.editors;

import com.zalvevio.api.structure.base.datatypes.Molecule;

/**
 * Rules for setting the default color scheme for a Molecule.
 */
public class DefaultColorSchemes {

    public ColorScheme getColorScheme(Molecule m) {
        // A null molecule yields null instead of a scheme.
        if (m == null)
            return null;

        switch (m.getCategory()) {
            case WATER:
                return ColorScheme.ELEMENT;
            case PROTEIN:
                return ColorScheme.ELEMENT;
            case POSE:
                return ColorScheme.CARBON_ID;
            case NUCLEIC_ACID:
                return ColorScheme.ELEMENT;
            case LIGAND:
                return ColorScheme.ELEMENT;
            case COFACTOR:
                return ColorScheme.ELEMENT;
            case NOT_IN_CATEGORY:
                return ColorScheme.ELEMENT;
        }

        // Reached only when the category matches none of the cases above, so callers then receive
        // null.
        return null;
    }
}
