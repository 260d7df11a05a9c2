/*
 * Records a hit sequence from an annotation search. Besides the stored reference, it keeps an
 * accession prefix and two flags saying which search kind matched it. restoreState and
 * writeReplace copy these through HitSequenceValue after the parent's fields. Both methods also
 * touch two shared statics, the counter in AbstractReferenceToClcObject and Resolver.state, each
 * conditionally incrementing one based on the other.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.data.bioinformatics.autoannotation.HitSequenceValue;

import java.io.ObjectStreamException;

public class HitSequence extends AbstractReferenceToSequence {

    private static final long serialVersionUID = 1407455821667072119L;

    private boolean matchedByOrfBlast;
    private boolean matchedBySubSeqBlast;

    private String accession;

    public HitSequence(String folderId, Sequence hit, String comment) {
        super(folderId, hit, comment);

        // Keeps only the text before the first space: an accession "X1 extra" yields "X1", and an
        // accession with no space is kept whole.
        accession = hit.getAccession().split(" ")[0];

    }


    public boolean isMatchedByOrfBlast() {
        return matchedByOrfBlast;
    }

    public void setMatchedByOrfBlast(boolean param) {
        matchedByOrfBlast = param;
    }

    public boolean isMatchedBySubSeqBlast() {
        return matchedBySubSeqBlast;
    }

    public void setMatchedBySubSeqBlast(boolean param) {
        matchedBySubSeqBlast = param;
    }

    public String getAccession() {
        return accession;
    }

    @Deprecated
    public HitSequence() {
        // nothing needs to be done.
    }

    @Deprecated
    public void restoreState(Object aValue)
            throws ObjectStreamException {

        // The counter is read before the restore, so any increment below is based on its value at
        // entry.
        int counter = AbstractReferenceToClcObject.counter;

        HitSequenceValue value = (HitSequenceValue) aValue;
        try {
            super.restoreState(value);

            this.matchedByOrfBlast = value.matchedByOrfBlast;

            this.matchedBySubSeqBlast = value.matchedBySubSeqBlast;

            // The value object names this field accesison, and it maps onto accession here.
            this.accession = value.accesison;

            // When Resolver.state is nonzero, the shared counter becomes its entry value plus one.
            if (0 != Resolver.state)
                AbstractReferenceToClcObject.counter = counter + 1;

        } catch (ObjectStreamException e) {

            // Only rethrows, so failures from the parent restore propagate unchanged.
            throw e;
        }

    }

    @Deprecated
    public Object writeReplace()
            throws ObjectStreamException {
        int counter = AbstractReferenceToClcObject.counter;

        HitSequenceValue value = new HitSequenceValue();
        super.writeReplace(value);

        value.matchedByOrfBlast = this.matchedByOrfBlast;

        value.matchedBySubSeqBlast = this.matchedBySubSeqBlast;

        value.accesison = this.accession;

        // Resolver.state is incremented only when the shared counter was nonzero on entry.
        if (counter != 0) {
            int temp = Resolver.state;
            temp++;
            Resolver.state = temp;
        }

        return value;
    }

}
