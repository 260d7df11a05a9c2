/*
 * Implements a sequence track over a genome, holding one alphabet for the whole track and
 * returning its per-chromosome tracklets typed as SymbolTracklet. Persistence goes through
 * SymbolTrackValue. writeReplace stores the superclass state plus the alphabet's type.
 * restoreState, reached from both RESOLVABLE and REPLACER, rebuilds the alphabet from that type.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.gis.track.SymbolTrackValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public class SymbolTrackImpl extends AbstractTrack<SymbolSource> implements SymbolTrack, Replaceable {
    private static final long serialVersionUID = 1;
    private Alphabet alphabet;

    SymbolTrackImpl(Genome genome, Alphabet alphabet) {
        super(genome);
        this.alphabet = alphabet;
    }

    @Override
    public String getTypeName() {
        return "Sequence Track";
    }
    
    @Override
    public Alphabet getAlphabet() {
        return alphabet;
    }

    @Override
    public SymbolTracklet getTracklet(Chromosome chromosome) {
        // The cast assumes every tracklet stored in this track is a SymbolTracklet; any other kind
        // fails here with ClassCastException.
        return (SymbolTracklet) super.getTrackletFor(chromosome);
    }
    
    @Override
    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.SymbolTrackImpl";
    }

    @Override
    protected SymbolTrack createObjectInner(Activity activity) throws InterruptedException {
        // The copy shares the same Alphabet instance, and copyFields then fills in the superclass
        // state.
        SymbolTrackImpl t = new SymbolTrackImpl();
        t.alphabet = this.alphabet;
        copyFields(t);
        return t;
    }
    
    /**
     * Blank instance filled later, used by copying and by both persistence hooks.
     */
    private SymbolTrackImpl(){}
    
    public final static Resolvable RESOLVABLE = new Resolvable() {
        @Override
        public Replaceable getReplaceable() {
            return new SymbolTrackImpl();
        }
        @Override
        public Class<?> getValueObjectClass() {
            return SymbolTrackValue.class;
        }
    };
    
    /**
     * Converts a stored SymbolTrackValue into a live track. The checked ObjectStreamException from
     * restoreState is wrapped in the unchecked PersistenceExceptionUnchecked so it can leave
     * getReplacementFor.
     */
    public final static Replacer<?> REPLACER = new AbstractReplacer<SymbolTrackValue>(SymbolTrackImpl.class, SymbolTrackValue.class) {

        @Override
        public Replaceable getReplacementFor(SymbolTrackValue obj) {
            SymbolTrackImpl t = new SymbolTrackImpl();
            try {
                t.restoreState(obj);
            } catch(ObjectStreamException e) {
                throw new PersistenceExceptionUnchecked(e);
            }
            return t;
        }

        @Override
        public int getTypeVersion() {
            return 1;
        }
    };

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        SymbolTrackValue v = (SymbolTrackValue) value;
        super.restoreStateAbstractTrack(v);
        // Only the alphabet's type travels in the value, so the alphabet is looked up again rather
        // than read back as an object.
        alphabet = AlphabetTools.getAlphabet(v.alphabet);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        SymbolTrackValue v = new SymbolTrackValue();
        super.writeReplaceAbstractTrack(v);
        // A null alphabet would throw NullPointerException here, since only its type is written.
        v.alphabet = alphabet.getType();
        return v;
    }
}
