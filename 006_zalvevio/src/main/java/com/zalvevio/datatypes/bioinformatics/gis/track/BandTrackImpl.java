package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.cytoband.Cytoband;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.gis.track.BandTrackValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

import javax.swing.Icon;

/**
 * Implementation of the band chromosome automatic data type.
 */
public class BandTrackImpl extends AbstractTrack<Cytoband> implements BandTrack, Replaceable {
	
	
	//
	//
	// Implementing AbstractTrack
	//
	//

	
	@Override
	public String getTypeName() {
		// Display name of this track type, as a fixed literal.
		return "Chromosome Bands Track";
	}
	
	/**
	 * The cast holds only if every tracklet the base class keeps for this track is a BandTracklet.
	 */
	@Override
	public BandTracklet getTracklet(Chromosome chromosome) {
		return (BandTracklet) getTrackletFor(chromosome);
	}

	/**
	 * Clones through the private no-argument constructor, then lets the base class copy its own
	 * fields onto the new instance.
	 */
	@Override
	protected Track<Cytoband> createObjectInner(Activity activity) throws InterruptedException {
		BandTrackImpl clone = new BandTrackImpl();
		super.copyFields(clone);
		return clone;
	}

	/**
	 * A literal rather than getClass().getName(), so the key stays the same if the class is
	 * renamed or moved.
	 */
	@Override
	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.track.BandTrackImpl";
	}
	

	//
	//
	// Constructors
	//
	//
	
	/** 
	 * With a genome.
	 * @param genome genome this is a track of
	 */
	BandTrackImpl(Genome genome) {
		super(genome);
	}

	
	// private constructor for creating clones
	private BandTrackImpl() {
	}

	
	//
	//
	// Static Resolvable
	//
	//
	
	
	private static final long serialVersionUID = 1L;

	/** The resolvable for this class. */
	public static final Resolvable RESOLVABLE = new Resolvable() {
		// Returns an empty instance; its state is filled in afterwards from a BandTrackValue.
		@Override
		public Replaceable getReplaceable() {
			return new BandTrackImpl();
		}
		public Class<?> getValueObjectClass() {
			return BandTrackValue.class;
		}
	};
	
	
	//
	//
	// static Replacer
	//
	//
	
	/** The replacer. */
	public static final Replacer<BandTrackValue> REPLACER = new AbstractReplacer<BandTrackValue>(BandTrackImpl.class, BandTrackValue.class) {
		// The override declares no checked exception, so a restore failure is rethrown wrapped in
		// PersistenceExceptionUnchecked.
		@Override
		public Replaceable getReplacementFor(BandTrackValue value) {
			BandTrackImpl res = new BandTrackImpl();
			try {
				res.restoreState(value);
				return res;
			} catch (ObjectStreamException e) {
				throw new PersistenceExceptionUnchecked(e);
			}
		}
		// Version of the stored BandTrackValue layout.
		@Override
		public int getTypeVersion() {
			return 1;
		}
	};

	
	//
	//
	// Implementing Replaceable
	//
	//

	/** 
	 * Restoring from a value object.
	 * @param o value object
	 * @throws ObjectStreamException if the state cannot be restored.
	 */
	public void restoreState(Object o) throws ObjectStreamException {
		// Any object other than a BandTrackValue fails here with a ClassCastException.
		BandTrackValue value = (BandTrackValue) o;
		super.restoreStateAbstractTrack(value);
	}
	
	/** 
	 * Returns my value object.
	 * @return a {@link BandTrackValue} instance
	 * @throws ObjectStreamException if the state cannot be saved.
	 */
	public Object writeReplace() throws ObjectStreamException {
		// Java serialization writes this value object in place of the track, and restoreState
		// reads it back.
		BandTrackValue value = new BandTrackValue();
		super.writeReplaceAbstractTrack(value);
		return value;
	}
	
	
	//
	//
	// Implementing Part
	//
	//
	
	/** A 16x16 icon representing this class. */
	public Icon getIcon() {
		// Loaded from the class path each time it is called.
		return IconLoader.loadIcon("clcobjects/chromosome_bands_track_16_n_p.png");
	}
	

}
