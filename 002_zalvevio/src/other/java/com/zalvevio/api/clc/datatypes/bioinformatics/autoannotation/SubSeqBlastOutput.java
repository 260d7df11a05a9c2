/*
 * References the BLAST output for one subsequence of the query, identified by an integer offset.
 * AutoAnnotationObject uses that offset as an exact-match key when it looks up an output. getBo
 * resolves the reference held by the base class and casts it to BlastOutput. The shorter
 * constructors chain down to the five-argument one with an empty name and clearfolder set to true,
 * and the offset is stored in and restored from a SubSeqBlastOutputValue.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.data.bioinformatics.autoannotation.SubSeqBlastOutputValue;

import java.io.ObjectStreamException;

public class SubSeqBlastOutput extends AbstractReferenceToBlastOutput {

    private static final long serialVersionUID = 2878130804827107397L;
    /**
     * Lookup key for getSubSeqBlastOutputReferenceByOffset, which needs an exact match; changing
     * it through setOffset changes which searches find this output.
     */
    private int offset;

    public SubSeqBlastOutput(BlastOutput blastOutput, int aNewOffset, String direcId, String aName, boolean clearfolder) {
        super(direcId, blastOutput, aName, clearfolder);
        offset = aNewOffset;
    }

    public SubSeqBlastOutput(BlastOutput blastOutput, int aNewOffset, String direcId, String aName) {
        this(blastOutput, aNewOffset, direcId, "", true);
    }

    public SubSeqBlastOutput(BlastOutput blastOutput, int aNewOffset, String direcId) {
        this(blastOutput, aNewOffset, direcId, "");
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.api.clc.datatypes.autoannotation.SubSeqBlastOutput";
    }

    /**
     * Returns the referenced <code>BlastOutput</code>.
     *
     * @return the BlastOutput object referenced
     * @exception PersistenceException if the referenced object could not be obtained
     */
    @Override
    public BlastOutput getBo() throws PersistenceException {
        // Precondition: the object held by the reference must be a BlastOutput, otherwise the cast
        // throws ClassCastException.
        return (BlastOutput) super.getRefObject();
    }

    /**
     * @return the offset
     */
    public int getOffset() {
        return offset;
    }

    /**
     * @param offset the offset to set
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * The offset stays 0 until restoreState sets it.
     */
    @Deprecated
    public SubSeqBlastOutput() {
        // for restoring
    }

    @Deprecated
    @Override
    public void restoreState(Object stateObj) throws ObjectStreamException {
        SubSeqBlastOutputValue value = (SubSeqBlastOutputValue) stateObj;
        super.restoreState( value );
        // The offset is restored after the base state, from the value's stored field.
        this.offset = value.offset;
    }

    @Deprecated
    public Object writeReplace() throws ObjectStreamException {
        SubSeqBlastOutputValue tmp = new SubSeqBlastOutputValue();
        super.writeReplace( tmp );
        tmp.offset = offset;
        return tmp;
    }
}
