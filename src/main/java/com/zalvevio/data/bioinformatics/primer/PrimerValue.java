/*
 * Carries no logic, only public fields that writeReplace fills and restoreState reads. Adding,
 * renaming or retyping a field changes the saved form, and AlignmentPrimerValue inherits all of
 * these fields into its own saved state.
 */
package com.zalvevio.data.bioinformatics.primer;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.twodimensions.RnaSecondaryStructure;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of Primer: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PrimerValue extends AbstractValue {

    /**
     * Java deserialization rejects saved data whose stream carries a different value here.
     */
    private static final long serialVersionUID = 1L;

    public int endPostition;
    public double gcContent;
    public boolean isForward;
    public boolean isGcClamp3end;
    public boolean isGcClamp5end;
    public double meltTemp;
    public String name;
    public RnaSecondaryStructure secondaryStructure;
    public int secondaryStructureScore;
    public int selfAnneal;
    public String selfAnnealAlignment;
    public int selfEndAnneal;
    public String seqString;
    public int startPosition;
    public byte[] symbols;
    public String templateId;
    public String type;
}
