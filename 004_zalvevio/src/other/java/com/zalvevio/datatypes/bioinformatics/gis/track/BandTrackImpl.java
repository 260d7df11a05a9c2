/*
 * A genome track whose items are Cytoband objects and which adds no fields of its own, so copying
 * and persistence are delegated to AbstractTrack. Copies are made through the private no-argument
 * constructor followed by copyFields. For storage, writeReplace fills a BandTrackValue through
 * writeReplaceAbstractTrack. On reading, REPLACER or RESOLVABLE supplies a blank instance, and
 * restoreState then refills it through restoreStateAbstractTrack.
 */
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

public class BandTrackImpl extends AbstractTrack<Cytoband> implements BandTrack, Replaceable {

	private static final long serialVersionUID = 1L;

	BandTrackImpl(Genome parentGenome) {
		super(parentGenome);
	}

	@Override
	public String getTypeName() {
		return "Chromosome Bands Track";
	}

	/**
	 * The tracklet found by getTrackletFor is cast, so a tracklet of any other kind for this
	 * chromosome ends in a ClassCastException.
	 */
	public BandTracklet getTracklet(Chromosome chromosome) {
		return (BandTracklet) getTrackletFor(chromosome);
	}

	@Override
	protected Track<Cytoband> createObjectInner(Activity activity) throws InterruptedException {
		// The activity is not used here: the copy is a blank instance that receives the shared
		// track fields from the superclass.
		BandTrackImpl retval = new BandTrackImpl();
		super.copyFields(retval);
		return retval;
	}

	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.track.BandTrackImpl";
	}

	// for persistence
	private BandTrackImpl() {
	}

	public static final Resolvable RESOLVABLE = new Resolvable() {

		public Replaceable getReplaceable() {
			return new BandTrackImpl();
		}

		public Class<?> getValueObjectClass() {
			return BandTrackValue.class;
		}
	};

	/**
	 * Turns a stored BandTrackValue back into a live track. The checked ObjectStreamException from
	 * restoreState is rethrown as the unchecked PersistenceExceptionUnchecked.
	 */
	public static final Replacer<BandTrackValue> REPLACER = new AbstractReplacer<BandTrackValue>(BandTrackImpl.class, BandTrackValue.class) {

		public Replaceable getReplacementFor(BandTrackValue value) {
			BandTrackImpl result = new BandTrackImpl();
			try {
				result.restoreState(value);
			} catch (ObjectStreamException e) {
				throw new PersistenceExceptionUnchecked(e);
			}
			return result;
		}

		@Override
		public int getTypeVersion() {
			return 1;
		}
	};

	public void restoreState(Object value) throws ObjectStreamException {
		// Accepts only a BandTrackValue; any other value object fails the cast.
		super.restoreStateAbstractTrack((BandTrackValue) value);
	}

	public Object writeReplace() throws ObjectStreamException {
		BandTrackValue value = new BandTrackValue();
		super.writeReplaceAbstractTrack(value);
		return value;
	}

	@Override
	public Icon getIcon() {
		return IconLoader.loadIcon("clcobjects/chromosome_bands_track_16_n_p.png");
	}

}
