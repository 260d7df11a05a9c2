/*
 * Genome-wide amino acid track whose per-chromosome data is returned by the base class as
 * AminoAcidTracklet instances. For serialization it is swapped for an AminoAcidTrackValue.
 * RESOLVABLE and REPLACER both rebuild it from an empty instance made by the private constructor,
 * which restoreState then fills.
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
 * This class is implementing the AminoAcidTrack interface.
 */
public class AminoAcidTrackImpl extends AbstractTrack<AminoAcidSequence> implements AminoAcidTrack,
	Replaceable {

    private static final long serialVersionUID = 442231749832471377L;
    public static final Resolvable RESOLVABLE = new Resolvable() {
	@Override
	public Replaceable getReplaceable() {
	    return new AminoAcidTrackImpl();
	}

	@Override
	public Class<?> getValueObjectClass() {
	    return AminoAcidTrackValue.class;
	}
    };
    /**
     * Rebuilds a track from its value object. getReplacementFor declares no checked exception, so
     * an ObjectStreamException from restoreState is rethrown wrapped in the unchecked
     * PersistenceExceptionUnchecked. The reported type version is 1.
     */
    static public final Replacer<AminoAcidTrackValue> REPLACER = new AbstractReplacer<AminoAcidTrackValue>(
	    AminoAcidTrackImpl.class, AminoAcidTrackValue.class) {

	@Override
	public Replaceable getReplacementFor(AminoAcidTrackValue representation) {
	    Replaceable ret = new AminoAcidTrackImpl();
	    try {
		ret.restoreState(representation);
	    } catch (ObjectStreamException e) {
		throw new PersistenceExceptionUnchecked(e);
	    }
	    return ret;
	}

	@Override
	public int getTypeVersion() {
	    return 1;
	}
    };

    /**
     * Creates a new instance of this class.
     */
    private AminoAcidTrackImpl() {
	super();
    }

    /**
     * Creates a new instance of this class.
     * 
     * @param genome
     *            the genome this track belongs to.
     */
    public AminoAcidTrackImpl(Genome genome) {
	super(genome);
    }

    @Override
    public String getTypeName() {
	return "Amino Acid Track";
    }

    /**
     * {@inheritDoc}
     */
    public String getClassKey() {
	// Derived from the class name, so moving or renaming the class changes the key.
	return AminoAcidTrackImpl.class.getName();
    }

    @Override
    public AminoAcidTracklet getTracklet(Chromosome c) {
	// The cast expects the tracklet stored for the chromosome to be an AminoAcidTracklet; any
	// other type raises ClassCastException.
	return (AminoAcidTracklet) getTrackletFor(c);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected Track<AminoAcidSequence> createObjectInner(Activity ignored) throws InterruptedException {
	// Only base-class fields reach the copy, and the activity argument is not used.
	AminoAcidTrackImpl ret = new AminoAcidTrackImpl();
	super.copyFields(ret);
	return ret;
    }

    /**
     * {@inheritDoc}
     */
    public void restoreState(Object cloningRepresentation) throws ObjectStreamException {
	// The cast requires an AminoAcidTrackValue; any other representation raises
	// ClassCastException.
	super.restoreStateAbstractTrack((AminoAcidTrackValue) cloningRepresentation);

    }

    /**
     * {@inheritDoc}
     */
    public Object writeReplace() throws ObjectStreamException {
	AminoAcidTrackValue ret = new AminoAcidTrackValue();
	super.writeReplaceAbstractTrack(ret);
	return ret;
    }

    @Override
    public Icon getIcon() {
	return IconLoader.loadIcon("clcobjects/amino_acidchanges_track_16_n_p.png");
    }

}
