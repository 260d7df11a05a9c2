/*
 * Implements an amino acid track over a genome, with per-chromosome data held by the abstract base
 * track. Persistence swaps the track for an AminoAcidTrackValue: writeReplace fills a value from
 * the base-class fields, and REPLACER or RESOLVABLE together with restoreState build a track back
 * from one. Cloning and restoring both start from the private no-argument constructor and then
 * fill the fields, through copyFields or restoreState respectively.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.gis.track.AminoAcidTrackValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

import javax.swing.Icon;

/**
 * An amino acid track implementation.
 */

public class AminoAcidTrackImpl extends AbstractTrack<AminoAcidSequence> implements AminoAcidTrack, Replaceable {

    /**
     * Leaves the track empty; it is used only by cloning and the persistence hooks below, which
     * fill its fields right after construction.
     */
    private AminoAcidTrackImpl() {
        super();
    }

    /**
     * Instantiates an amino acid track.
     * @param genome the genome this track is associated with.
     */
    public AminoAcidTrackImpl(Genome genome) {
        super(genome);
    }

    public String getTypeName() {
        return "Amino Acid Track";
    }

    public String getClassKey() {
        return AminoAcidTrackImpl.class.getName();
    }

    public AminoAcidTracklet getTracklet(Chromosome ch) {
        // Every tracklet returned for this track must be an AminoAcidTracklet; any other kind
        // makes the cast throw ClassCastException.
        return (AminoAcidTracklet) super.getTrackletFor(ch);
    }

    protected Track<AminoAcidSequence> createObjectInner( Activity activity ) throws InterruptedException {
        // The clone starts empty, and copyFields transfers the base-class state into it.
        AminoAcidTrackImpl clone = new AminoAcidTrackImpl();
        super.copyFields( clone );
        return clone;
    }

    /**
     * Ties the value class AminoAcidTrackValue to an empty instance, which restoreState then
     * fills.
     */
    public static final Resolvable RESOLVABLE = new Resolvable()  {

        public Replaceable getReplaceable() {
            return new AminoAcidTrackImpl();
        }
        public Class<?> getValueObjectClass() {
            return AminoAcidTrackValue.class;
        }
    };
    public static final Replacer<AminoAcidTrackValue> REPLACER = new AbstractReplacer<AminoAcidTrackValue>( AminoAcidTrackImpl.class, AminoAcidTrackValue.class ) {
        public Replaceable getReplacementFor(final AminoAcidTrackValue value) {
            final AminoAcidTrackImpl res = new AminoAcidTrackImpl();
            try {
                // getReplacementFor cannot throw the checked ObjectStreamException, so a restore
                // failure is rethrown as an unchecked persistence exception.
                res.restoreState(value);
                return res;
            } catch (ObjectStreamException e) {
                throw new PersistenceExceptionUnchecked(e);
            }
        }

        // Version number of the stored form handled by this replacer.
        public int getTypeVersion() {
            return 1;
        }
    };


    public void restoreState(final Object o) throws ObjectStreamException {
        // A value of any other type makes this cast throw ClassCastException.
        AminoAcidTrackValue value = (AminoAcidTrackValue) o;
        super.restoreStateAbstractTrack(value);
    }

    public Object writeReplace() throws ObjectStreamException {
        // Java serialization calls writeReplace and writes the returned value object in place of
        // this track.
        AminoAcidTrackValue value = new AminoAcidTrackValue();
        super.writeReplaceAbstractTrack(value);
        return value;
    }


    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon("clcobjects/amino_acidchanges_track_16_n_p.png");
    }

    /** Serial version UID */
    private static final long serialVersionUID = 442231749832471377L;

   
}
