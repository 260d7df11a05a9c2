/*
 * References the BLAST output for one ORF of the query sequence, together with the ORF's region.
 * AutoAnnotationObject finds an output by comparing this region with equals. The shorter
 * constructors chain down to the five-argument one with an empty name and clearfolder set to true.
 * The region is stored in and restored from an OrfBlastOutputValue.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.autoannotation.OrfBlastOutputValue;

import java.io.ObjectStreamException;

public class OrfBlastOutput extends AbstractReferenceToBlastOutput {

    private static final long serialVersionUID = 9074735382318716753L;
    /**
     * Lookup key for getOrfBlastOutputReferenceByRegion, so changing it through setOrfRegion
     * changes which searches find this output.
     */
    private Region orfRegion;

    public OrfBlastOutput(BlastOutput bout, Region reg, String direcId, String aName, boolean clearfolder ) {
        super(direcId, bout, aName, clearfolder);
        orfRegion = reg;
    }

    public OrfBlastOutput(BlastOutput bout, Region reg, String direcId, String aName) {
        this(bout, reg, direcId, "", true);
    }
    
    public OrfBlastOutput(BlastOutput bout, Region reg, String direcId) {
        this(bout, reg, direcId, "");
    }

    /**
     * @return the orfRegion
     */
    public Region getOrfRegion() {
        return orfRegion;
    }

    /**
     * @param orfRegion the orfRegion to set
     */
    public void setOrfRegion(Region orfRegion) {
        this.orfRegion = orfRegion;
    }

    /**
     * orfRegion stays null until restoreState sets it.
     */
    @Deprecated
    public OrfBlastOutput() {
    // for restoring
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.api.clc.datatypes.autoannotation.SubSeqBlastOutput";
    }

    @Deprecated
    @Override
    public void restoreState(Object stateObj) throws ObjectStreamException {
        OrfBlastOutputValue value = (OrfBlastOutputValue) stateObj;
        super.restoreState( value );
        this.orfRegion = (Region) value.orfRegion;
    }

    /**
     * The stored form is the base reference state plus the region.
     */
    @Deprecated
    public Object writeReplace() throws ObjectStreamException {
        OrfBlastOutputValue tmp = new OrfBlastOutputValue();
        super.writeReplace( tmp );
        tmp.orfRegion = orfRegion;
        return tmp;
    }
}
