/*
 * Genome track of cytobands that leaves storage and per-chromosome lookup to AbstractTrack.
 * Instances come from a genome through the package constructor, or through RESOLVABLE and the
 * private constructor when restoring or copying. writeReplace and restoreState convert to and from
 * a BandTrackValue, and a copy is a fresh instance filled by copyFields.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.cytoband.Cytoband;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.BandTrackValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

import javax.swing.Icon;

/**
 * Track of {@link Cytoband}s.
 * 
 * 
 */
public class BandTrackImpl extends AbstractTrack<Cytoband> implements BandTrack, Replaceable {
	
	/**
	 * matching version id
	 */
	private static final long serialVersionUID = 1;
	
	/**
	 * Resolvable to restore this track object from its value object.
	 */
	public static final Resolvable RESOLVABLE =
                new Resolvable() {

        // Gives an unfilled instance for restoreState to load state into.
        @Override
        public Replaceable getReplaceable() {
            return new BandTrackImpl();
        }


        @Override
        public Class<?> getValueObjectClass() {
            return BandTrackValue.class;
        }
    };

	/**
     * Constructs a new BandTrackImpl in the given genome.
     * 
     * @param genome the genome that this track is in.
     */
	BandTrackImpl(Genome genome) {
        super(genome);
	}

	
	@Override
	public BandTracklet getTracklet(Chromosome chromosome) {
		// The cast holds only if the tracklet stored for that chromosome is a BandTracklet;
		// otherwise it throws ClassCastException.
		return (BandTracklet) getTrackletFor(chromosome);
	}

	@Override
	protected Track<Cytoband> createObjectInner(Activity activity) throws InterruptedException {
		// The private no-genome constructor is used because copyFields supplies the copied state.
		BandTrackImpl btCopy = new BandTrackImpl();
		super.copyFields(btCopy);
		return btCopy;
	}

	@Override
	public String getClassKey() {
		// Fixed string equal to this class's fully qualified name.
		return "com.zalvevio.datatypes.bioinformatics.gis.track.BandTrackImpl";
	}

	/**
	 * Only for persistence and copying.
	 */
	private BandTrackImpl() {
	}

	@Override
	public void restoreState(Object valueObject) throws ObjectStreamException {
		// Throws ClassCastException if handed a value object of any other type.
		super.restoreStateAbstractTrack((BandTrackValue)valueObject);
	}
	
	public Object writeReplace() throws ObjectStreamException {
		// The value object is filled by the superclass, so only AbstractTrack's state goes into
		// it.
		BandTrackValue valueObject = new BandTrackValue();
		super.writeReplaceAbstractTrack(valueObject);
		return valueObject;
	}
	
	@Override
	public Icon getIcon() {
		return IconLoader.loadIcon("clcobjects/chromosome_bands_track_16_n_p.png");
	}
}
