/*
 * Stores one cutter's pattern, cut positions and descriptive text as public fields, with no logic.
 */
package com.zalvevio.data.bioinformatics.sequences.restriction;

import com.zalvevio.data.AbstractValue;
import java.util.ArrayList;

/**
 * Saved state of SequenceCutter: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SequenceCutterValue extends AbstractValue {

    /**
     * Java serialization matches saved data by this id, so keep it fixed.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Cut positions are kept per strand as int arrays, and numCuts is a separate field, so this
     * class does not tie the count to the array lengths.
     */
    public int[] cutsOnMinusStrand;
    public int[] cutsOnPlusStrand;
    public boolean isPalindromic;
    public String isos;
    /**
     * The methylation fields come in pairs marked _5 and _3, each pair holding one int base and
     * one String type.
     */
    public int methylationBase_3;
    public int methylationBase_5;
    public String methylationType_3;
    public String methylationType_5;
    public String name;
    public int numCuts;
    public String organism;
    public String overhang;
    public String pattern;
    public int popularity;
    public String reference;
    public String source;
    public String starActivity;
    public String starActivityReferences;
    /**
     * A raw ArrayList with no element type, so any code that reads it must cast each element.
     */
    public ArrayList suppliers;
}
