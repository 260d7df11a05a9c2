/*
 * Presents the features of one sequence as a feature tracklet. The referenced object is read as a
 * Sequence for sessions, feature types, counts and iteration, and as a FeatureSource for the
 * cursor. The feature types in use depend on the containing track: getFeatureTypes uses the
 * track's set when there is a track and the sequence's own set otherwise, and both sessions and
 * counts go through it. getCursor, in contrast, requires a track. Persistence goes through
 * SequenceFeatureTrackletValue and carries only superclass state.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation.FeatureSourceTrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackletTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureIterable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.SequenceFeatureTrackletValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * The class is final and package-private, so instances come from this package or through
 * RESOLVABLE.
 */
final class SequenceFeatureTracklet extends AbstractClcObjectTracklet<Feature> implements Replaceable, FeatureTracklet {
	
	private static final long serialVersionUID = 1L;

	SequenceFeatureTracklet( Chromosome chromosome, Sequence sequence ) {
		super( chromosome, sequence, false );
	}
	
	@Override
	public String getSizeDescription() {
		return TrackletTools.getDefaultSizeDescription( this );
	}
	@Override
	public FeatureTrack getTrack() {
		return (FeatureTrack) this.getContainerObject();
	}

	@Override
	protected SequenceFeatureTracklet createObjectInner(Activity activity) throws InterruptedException {
		SequenceFeatureTracklet clone = new SequenceFeatureTracklet();
		super.copyFields( clone );
		return clone;
	}

	@Override
	public TrackSession<?> createTrackSession(Executor executor, final Granularity zoomLevel) {
		Sequence sequence = (Sequence)getReferencedObject();
		// A length mismatch throws lengthChanged before any session is built, for example a
		// sequence of length 4800 against a tracklet of length 5000.
		if ( sequence.getLength() != this.getLength() ) {
			throw TrackDataAccessException.lengthChanged( sequence );
		}
		// Granularity ONE gets a FeatureSourceTrackSession; any other level gets a
		// FeatureSourceCountTrackSession, which also receives that level.
		if ( Granularity.ONE == zoomLevel ) {
			return new FeatureSourceTrackSession( executor, sequence, this.getFeatureTypes(), this );
		} else {
			return new FeatureSourceCountTrackSession( executor, sequence, this.getFeatureTypes(), this, zoomLevel );
		}
	}
	
	@Override
	public Set<String> getFeatureTypes() {
		FeatureTrack track = getTrack();
		// A tracklet that is not in a track falls back to the sequence's own feature types.
		if ( track == null ) {
			return ((Sequence)getReferencedObject()).getFeatureTypes();
		} else {
			return track.getFeatureTypes();
		}
	}

	@Override
	public Integer getFeatureCountIfKnown() {
		// Counts cover the whole chromosome, from 0 to its length, using the types that
		// getFeatureTypes selects.
		return ((Sequence)getReferencedObject()).getFeatureCount( getFeatureTypes(), 0, this.getChromosome().getLength() );
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.track.SequenceFeatureTrack";
	}

	/**
	 * Leaves all state to be filled later by copyFields or restoreState.
	 */
	private SequenceFeatureTracklet() {
		
	}
	
	public static final Resolvable RESOLVABLE = new Resolvable() {
		
		@Override
		public Replaceable getReplaceable() {
			return new SequenceFeatureTracklet();
		}
		
		@Override
		public Class<?> getValueObjectClass() {
			return SequenceFeatureTrackletValue.class;
		}
	};
	
	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		SequenceFeatureTrackletValue value = (SequenceFeatureTrackletValue) state;
		// Only superclass state is restored; a state of another type fails at the cast.
		super.restoreStateAbstractClcObjectTracklet( value );
		
	}
	@Override
	public Object writeReplace() throws ObjectStreamException {
		SequenceFeatureTrackletValue value = new SequenceFeatureTrackletValue();
		super.writeReplaceAbstractClcObjectTracklet( value );
		return value;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public TrackCursor<Feature> getCursor() {
		FeatureTrack track = getTrack();
		// Unlike getFeatureTypes, there is no fallback here, so a tracklet outside a track cannot
		// provide a cursor.
		if ( track == null ) {
			throw new IllegalStateException( "Tracklet not contained in any Track" );
		}
		FeatureSource featureSource = (FeatureSource) getReferencedObject();
		// The raw cast, covered by the suppressed warnings, lets the cursor be returned as a
		// TrackCursor<Feature>.
		return (TrackCursor) new FeatureSourceTrackCursor( featureSource, track.getFeatureTypes(), this );
	}

	@Override
	public FeatureIterable asFeatureIterable() {
		// The sequence itself serves as the FeatureIterable.
		return (Sequence)getReferencedObject();
	}

}
