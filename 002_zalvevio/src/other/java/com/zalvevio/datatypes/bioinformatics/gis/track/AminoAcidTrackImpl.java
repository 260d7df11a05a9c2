package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.AminoAcidTrackValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

import javax.swing.Icon;

/**
 * Concrete implementation of {@link AminoAcidTrack}.
 * 
 */
public class AminoAcidTrackImpl extends AbstractTrack<AminoAcidSequence>
        implements AminoAcidTrack, Replaceable {

	private static final long serialVersionUID = 442231749832471377L;

	/**
     * The resolvable for this track. Use for persisting with a value object.
     */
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
     * Constructor used when restoring from a value object and when copying.
     * Do not use directly.
     */
	private AminoAcidTrackImpl() {
	}

	/**
     * Constructs a new AminoAcidTrackImpl in the given genome.
     * 
     * @param genome the genome that this track is in.
     */
	public AminoAcidTrackImpl(Genome genome) {
		super(genome);
	}

	@Override
	public String getClassKey() {
		// The key is the runtime class name, so it follows the class if it is renamed or moved.
		return AminoAcidTrackImpl.class.getName();
	}

	// -------------------------methods from interface AminoAcidTrack----------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AminoAcidTracklet getTracklet(Chromosome chromosome) {
        // Assumes every tracklet held by this track is an AminoAcidTracklet. Any other kind throws
        // ClassCastException.
        return (AminoAcidTracklet) getTrackletFor(chromosome);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Track<AminoAcidSequence> createObjectInner(Activity activity) throws InterruptedException {
		// The copy starts empty from the private constructor and gets its state only from
		// copyFields. The activity is not used.
		AminoAcidTrackImpl clone = new AminoAcidTrackImpl();
		copyFields(clone);
		return clone;
	}

	//-------------------------methods from interface Replaceable--------------------------------

	/**
	 * Restore the state of the amino acid track from a value object.
     *
     * {@inheritDoc}
     */
    @Override
    public void restoreState(Object valueObject) throws ObjectStreamException {
        // The value object must be an AminoAcidTrackValue, the class RESOLVABLE reports. Anything
        // else throws ClassCastException.
        super.restoreStateAbstractTrack((AminoAcidTrackValue) valueObject);
    }
    
    /**
	 * Store the state of the amino acid track in a value object.
     */
	public Object writeReplace() throws ObjectStreamException {
		// Serialization writes this value object in place of the track. restoreState reads it
		// back.
		AminoAcidTrackValue value = new AminoAcidTrackValue();
		super.writeReplaceAbstractTrack(value);
		return value;
	}

    /**
     * Return an icon for this track
     *
     * {@inheritDoc}
     */
	@Override
    public Icon getIcon() {
		// A fixed image path is used, not the class key.
		return IconLoader.loadIcon("clcobjects/amino_acidchanges_track_16_n_p.png");	
	}

}
