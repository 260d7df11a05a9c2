/*
 * Flat holder of public fields for a fragment's cut positions, end enzymes, overhangs and stubs,
 * with no logic.
 */
package com.zalvevio.data.bioinformatics.sequences.restriction;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of RestrictionFragment: its writeReplace fills these fields and its restoreState reads them back.
 */
public class RestrictionFragmentValue extends AbstractValue {

    /**
     * Java serialization matches saved data by this id, so changing it breaks reading of earlier
     * saved fragments.
     */
    private static final long serialVersionUID = 1L;

    public SequenceCutter associatedCutter;
    public Object cutterTrouble;
    public RestrictionHit hitCutPos;
    public String leftEndEnzyme;
    /**
     * Minimum and maximum cut positions are separate plain ints, and any order between them is up
     * to the code that fills them.
     */
    public int maxCutPos;
    public boolean maxCutPosIsOnPlusStrand;
    public int minCutPos;
    public boolean moreTrouble;
    public String overhangBL;
    /**
     * The four overhang strings and four stub strings share the suffixes TL, TR, BL and BR, so
     * each overhang has a stub with the matching suffix.
     */
    public String overhangBR;
    public String overhangTL;
    public String overhangTR;
    public int regionEnd;
    public int regionStart;
    public String rightEndEnzyme;
    public String stubBL;
    public String stubBR;
    public String stubTL;
    public String stubTR;
}
