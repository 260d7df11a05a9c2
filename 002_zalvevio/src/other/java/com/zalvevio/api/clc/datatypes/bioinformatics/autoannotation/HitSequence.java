/*
 * References a hit sequence that was fetched for auto annotation, together with flags recording
 * whether ORF BLAST or subsequence BLAST matched it. The accession is cut from the sequence when
 * the reference is built and is used by AutoAnnotationObject to look hit sequences up by name.
 * writeReplace and restoreState carry the flags and accession through a HitSequenceValue along
 * with the base reference state.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.bioinformatics.autoannotation.HitSequenceValue;

import java.io.ObjectStreamException;

public class HitSequence extends AbstractReferenceToSequence {

    private static final long serialVersionUID = 1407455821667072119L;
    private boolean matchedByOrfBlast;
    private boolean matchedBySubSeqBlast;
    private String accession;

    /**
     *
     * @param direcId  id of the folder holding the reference
     * @param seq the referenced sequence
     * @param aName the name of the reference
     */
    public HitSequence(String direcId, Sequence seq, String aName) {
        super(direcId, seq, aName);
        // Keeps the text before the first space. For example, an accession of "XY123 partial" is
        // stored as "XY123", and an accession without spaces is kept whole.
        accession = seq.getAccession().split( " " )[0];
    }

    /**
     * @return the matchedByOrfBlast
     */
    public boolean isMatchedByOrfBlast() {
        return matchedByOrfBlast;
    }

    /**
     * @param matchedByOrfBlast the matchedByOrfBlast to set
     */
    public void setMatchedByOrfBlast(boolean matchedByOrfBlast) {
        this.matchedByOrfBlast = matchedByOrfBlast;
    }

    /**
     * @return the matchedBySubSeqBlast
     */
    public boolean isMatchedBySubSeqBlast() {
        return matchedBySubSeqBlast;
    }

    /**
     * @param matchedBySubSeqBlast the matchedBySubSeqBlast to set
     */
    public void setMatchedBySubSeqBlast(boolean matchedBySubSeqBlast) {
        this.matchedBySubSeqBlast = matchedBySubSeqBlast;
    }

    /**
     * @return the accession
     */
    public String getAccession() {
        return accession;
    }

    /**
     * The flags stay false and the accession stays null until restoreState fills them in.
     */
    @Deprecated
    public HitSequence() {
        // for restoring
    }

    @Deprecated
    @Override
    public void restoreState(Object stateObj) throws ObjectStreamException {
        HitSequenceValue value = (HitSequenceValue) stateObj;
        super.restoreState( value );
        this.matchedByOrfBlast = value.matchedByOrfBlast;
        this.matchedBySubSeqBlast = value.matchedBySubSeqBlast;
        // The accession is taken from the stored value and is not recomputed from the sequence.
        this.accession = value.accesison;
    }

    @Deprecated
    public Object writeReplace() throws ObjectStreamException {
        HitSequenceValue tmp = new HitSequenceValue();
        super.writeReplace( tmp );
        tmp.matchedByOrfBlast = matchedByOrfBlast;
        tmp.matchedBySubSeqBlast = matchedBySubSeqBlast;
        tmp.accesison = accession;
        return tmp;
    }
}
