package com.zalvevio.api.structure.viewer.editors;

import com.zalvevio.api.structure.base.datatypes.Molecule;

/**
 * Rules for setting the default drawing styles for Molecules.
 */
public final class DefaultDrawingStyles {
    /**
     * These instances are shared by every caller. DrawingStyle has no setter, so they cannot be
     * changed through a returned reference.
     */
    private static DrawingStyle waterStyle = new DrawingStyle(DrawingStyle.Style.BALL_AND_STICK);
    private static DrawingStyle proteinStyle = new DrawingStyle(DrawingStyle.Style.WIREFRAME);
    private static DrawingStyle ligandStyle = new DrawingStyle(DrawingStyle.Style.BALL_AND_STICK);
    private static DrawingStyle nucleicAcidStyle = new DrawingStyle(DrawingStyle.Style.WIREFRAME);
    private static DrawingStyle cofactorStyle = new DrawingStyle(DrawingStyle.Style.BALL_AND_STICK);
    private static DrawingStyle poseStyle = new DrawingStyle(DrawingStyle.Style.BALL_AND_STICK);
    private static DrawingStyle bindingSiteStyle = new DrawingStyle(DrawingStyle.Style.WIREFRAME);
    private static DrawingStyle molecularSurfaceStyle = new DrawingStyle(DrawingStyle.Style.SOLID);

    private DefaultDrawingStyles() {
    }

    /**
     * Get the default drawing style for a molecule based on its category.
     *
     * @param mol the molecule
     * @return the default style, or null if the molecule is null
     */
    public static DrawingStyle getStyle(Molecule mol) {
        if (mol == null)
            return null;
        // A null category throws NullPointerException here.
        switch (mol.getCategory()) {
            case WATER:
                return waterStyle;
            case POSE:
                return poseStyle;
            case PROTEIN:
                return proteinStyle;
            case NUCLEIC_ACID:
                return nucleicAcidStyle;
            case LIGAND:
                return ligandStyle;
            case COFACTOR:
                return cofactorStyle;
            // Uncategorised molecules share the pose style.
            case NOT_IN_CATEGORY:
                return poseStyle;
        }
        // Any category without a case above also gets the pose style, never null.
        return poseStyle;
    }

    /**
     * Get the default drawing style for a binding pocket
     */
    public static DrawingStyle getBindingPocketStyle() {
        return bindingSiteStyle;
    }

    /**
     * Get the default drawing style for a molecular surface.
     */
    public static DrawingStyle getMolecularSurfaceStyle() {
        return molecularSurfaceStyle;
    }
}
