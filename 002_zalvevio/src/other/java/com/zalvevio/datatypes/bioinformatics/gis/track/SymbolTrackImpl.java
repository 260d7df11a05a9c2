/*
 * A genome track whose per-chromosome tracklets are symbol tracklets that share one alphabet. It
 * persists through SymbolTrackValue, which keeps the alphabet only as its type, and AlphabetTools
 * resolves that type back on restore. The resolvable supplies an empty instance for restoreState
 * to fill.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.SymbolTrackValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public class SymbolTrackImpl extends AbstractTrack<SymbolSource> implements SymbolTrack, Replaceable {
    private static final long serialVersionUID = 1;
    private Alphabet alphabet;
    public static final Resolvable RESOLVABLE = new Resolvable() {
        @Override
        public Replaceable getReplaceable() {
            return new SymbolTrackImpl();
        }

        @Override
        public Class<?> getValueObjectClass() {
            return SymbolTrackValue.class;
        }
    };

    SymbolTrackImpl(Genome genome, Alphabet alphabet) {
        super(genome);
        this.alphabet = alphabet;
    }

    @Override
    public Alphabet getAlphabet() {
        return this.alphabet;
    }

    @Override
    public SymbolTracklet getTracklet(Chromosome chromosome) {
        // Casts whatever tracklet the base track holds for the chromosome, so every stored
        // tracklet must be a SymbolTracklet.
        return (SymbolTracklet) super.getTrackletFor(chromosome);
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.SymbolTrackImpl";
    }

    @Override
    protected SymbolTrack createObjectInner(Activity activity) throws InterruptedException {
        // The copy shares the same alphabet object, and copyFields copies the base track state.
        SymbolTrackImpl result = new SymbolTrackImpl();
        result.alphabet = this.alphabet;
        copyFields(result);
        return result;
    }

    /**
     * Leaves the alphabet null until restoreState or createObjectInner sets it.
     */
    private SymbolTrackImpl() {
    }

    @Override
    public void restoreState(Object valueObject) throws ObjectStreamException {
        SymbolTrackValue value = (SymbolTrackValue) valueObject;
        super.restoreStateAbstractTrack(value);
        // The alphabet is looked up from the saved type, so a restored track gets whatever
        // alphabet AlphabetTools returns for it rather than a deserialized object.
        this.alphabet = AlphabetTools.getAlphabet(value.alphabet);
    }

    public Object writeReplace() throws ObjectStreamException {
        SymbolTrackValue value = new SymbolTrackValue();
        super.writeReplaceAbstractTrack(value);
        // Only the alphabet type is written, which is the value restoreState resolves.
        value.alphabet = this.alphabet.getType();
        return value;
    }
}
