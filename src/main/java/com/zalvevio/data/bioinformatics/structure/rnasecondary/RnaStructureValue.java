/*
 * Plain public fields carry an RNA structure's base pairs, energy elements, annotations, layouts
 * and metadata through serialization; the class has no logic, so any checks on these values happen
 * elsewhere.
 */
package com.zalvevio.data.bioinformatics.structure.rnasecondary;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.annotation.RnaStructureAnnotation;
import com.zalvevio.data.AbstractValue;
import java.awt.geom.AffineTransform;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Saved state of RnaStructure: its writeReplace fills these fields and its restoreState reads them back.
 */
public class RnaStructureValue extends AbstractValue {

    /**
     * Java serialization compares this number with the one stored in the stream, so changing it
     * makes values already written fail to load.
     */
    private static final long serialVersionUID = 1L;

    public List<RnaStructureAnnotation> annotations;
    public int[] basePairs;
    public List<RnaStructureElement> energyContributions;
    public Map<String, AffineTransform[]> layoutInfoMap;
    public String name;
    public double probability;
    public int serialNumber;
    public Date timeStamp;
}
