/*
 * Presents the matches of a sequence cluster as a match tracklet that can be persisted through a
 * value object. The referenced object is read as a MatchList for the size text and the cursor, and
 * as a SequenceCluster for the reference sequence, so it must be both. The cursor walks the match
 * list and turns each alignment into an item that spans the alignment's main-sequence positions.
 * For persistence, writeReplace fills a SequenceClusterMatchTrackletValue and restoreState reads
 * one back. RESOLVABLE supplies an empty instance and names that value class.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.SequenceClusterMatchTrackletValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Iterator;
import java.util.concurrent.Executor;

public class OldSequenceClusterMatchTracklet extends AbstractClcObjectTracklet<ScatteredLocalAlignment>
		implements MatchTracklet, Replaceable {

	private static final long serialVersionUID = 1L;

	@Override
	public String getSizeDescription() {
		// Keep only the part after the reference sequence description
		String sizeDescription = asMatchList().getSizeDescription();
		// indexOf finds the first occurrence, and 11 is the length of " sequence, ", so a
		// description "X sequence, 7 matches" becomes "7 matches".
		int referenceDescription = sizeDescription.indexOf(" sequence, " );
		if ( 0 <= referenceDescription ) {
			return sizeDescription.substring( referenceDescription + 11 );
		}
		// When the marker is absent, the description is returned unchanged.
		return sizeDescription;
	}
	
	@Override
	public MatchTrack getTrack() {
		return (MatchTrack) getContainerObject();
	}

	@Override
	public SymbolSource getReferenceSequence() {
		return ((SequenceCluster)getReferencedObject()).getMainSequence();
	}

	@Override
	public MatchList asMatchList() {
		return (MatchList)getReferencedObject();
	}

	@Override
	protected OldSequenceClusterMatchTracklet createObjectInner(Activity activity) throws InterruptedException {
		// The copy is built through the private constructor and filled by copyFields, since this
		// class declares no fields of its own beyond serialVersionUID.
		OldSequenceClusterMatchTracklet clone = 
				new OldSequenceClusterMatchTracklet();
		super.copyFields( clone );
		return clone;
	}

	@Override
	public TrackSession<?> createTrackSession(Executor executor,
			final Granularity granularity) {
		// This class offers no session: every call throws, so callers that need a session cannot
		// use this tracklet.
		throw new UnsupportedOperationException();
	}

	@Override
	public TrackCursor<ScatteredLocalAlignment> getCursor() {
		// Each call builds a new cursor with its own iterator over asMatchList().
		return new TrackCursor<ScatteredLocalAlignment>() {
			{
				// The initializer runs when the cursor is constructed, so the iterator is set
				// before any hasNext or next call.
				this.it = asMatchList().iterator();
			}
			final Iterator<ScatteredLocalAlignment> it;
			@Override
			public boolean hasNext() {
				return this.it.hasNext();
			}

			@Override
			public TrackItem<ScatteredLocalAlignment> next() {
				// The iterator's next is called without checking, so callers must call hasNext
				// first.
				final ScatteredLocalAlignment sla = this.it.next();
				// The alignment is captured once, so get, getStart and getEnd all describe that
				// same match, and the item points back to this tracklet.
				return new TrackItem<ScatteredLocalAlignment>() {
					@Override
					public ScatteredLocalAlignment get() {
						return sla;
					}

					@Override
					public int getStart() {
						return sla.getMainStartPosition();
					}

					@Override
					public int getEnd() {
						return sla.getMainEndPosition();
					}

					@Override
					public Tracklet<ScatteredLocalAlignment> getTracklet() {
						return OldSequenceClusterMatchTracklet.this;
					}

				};
			}

			// There is nothing to release, because the cursor holds only the iterator.
			@Override
			public void close() {}
			
		};
	}
	
	@Override
	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.track.OldSequenceClusterMatchTracklet";
	}
	
	/**
	 * The constructor is private, so new instances come only from createObjectInner and
	 * RESOLVABLE.
	 */
	private OldSequenceClusterMatchTracklet() {}
	
	/**
	 * Gives the persistence layer an empty instance and the value class that writeReplace produces
	 * and restoreState expects.
	 */
	public static final Resolvable RESOLVABLE = new Resolvable() {

		@Override
		public Replaceable getReplaceable() {
			return new OldSequenceClusterMatchTracklet();
		}

		@Override
		public Class<?> getValueObjectClass() {
			return SequenceClusterMatchTrackletValue.class;
		}
	};
	
	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		// A state of any other type fails here with a ClassCastException.
		SequenceClusterMatchTrackletValue value = (SequenceClusterMatchTrackletValue) state;
		super.restoreStateAbstractClcObjectTracklet(value);
	}
	@Override
	public Object writeReplace() throws ObjectStreamException {
		// The value carries only what the superclass helper writes, because this class adds no
		// state of its own.
		SequenceClusterMatchTrackletValue value = new SequenceClusterMatchTrackletValue();
		super.writeReplaceAbstractClcObjectTracklet(value);
		return value;
	}


}
