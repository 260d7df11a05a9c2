package com.zalvevio.data.bioinformatics.structure.macromolecule;

import com.zalvevio.data.AbstractValue;
import java.awt.Color;
import java.util.HashMap;

/**
 * Saved state of NodeAppearance: its writeReplace fills these fields and its restoreState reads them back.
 */
public class NodeAppearanceValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Color atomColor;
    public int atomOpacity;
    public int atomSize;
    public int atomSizeBy;
    public Color bondColor;
    public int bondOpacity;
    public int bondSize;
    public Color cartoonColor;
    public int cartoonOpacity;
    public HashMap displayOptions;
    public Color modelColor;
    public int modelOpacity;
    public Boolean modelRandomCols;
    public int modelToDisplay;
}
