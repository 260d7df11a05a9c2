/*
 * Presents the matches of a sequence cluster as a match tracklet that has a working track session.
 * The referenced object is used as a SequenceCluster for the session source and the reference
 * sequence, and as a MatchList for the size text and the cursor, so it must be both.
 * createTrackSession adapts the cluster to a MatchSource and hands that source to
 * SequenceClusterMatchTrackSession. getCursor walks the match list one alignment at a time.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

public class SequenceClusterMatchTracklet extends AbstractClcObjectTracklet<ScatteredLocalAlignment>
		implements MatchTracklet {

	
	private static final long serialVersionUID = 1L;
	
	SequenceClusterMatchTracklet( Chromosome chromosome, SequenceCluster sequenceCluster ) {
		super( chromosome, sequenceCluster, false );
	}
	
	private SequenceClusterMatchTracklet() {
	}

	
	@Override
	protected SequenceClusterMatchTracklet createObjectInner(Activity activity) throws InterruptedException {
		// The superclass holds all the state, so copyFields performs the whole copy.
		SequenceClusterMatchTracklet clone = new SequenceClusterMatchTracklet();
		super.copyFields( clone );
		return clone;
	}

	@Override
	public TrackSession<?> createTrackSession(Executor executor,
			final Granularity granularity) {
		// The cluster is read once here; the session's source keeps that object and asks it for
		// data on every call.
		final SequenceCluster cluster = (SequenceCluster)getReferencedObject();
		MatchSource mts = new MatchSource() {
			@Override
			public GlobalAlignment getGlobalAlignment() {
				return cluster.getGlobalAlignment();
			}

			@Override
			public List<ScatteredLocalAlignment> getMatches() {
				// The cluster's matches go through CollectionTools.upcastUnmodifiableList so they
				// fit the List<ScatteredLocalAlignment> return type.
				return CollectionTools.upcastUnmodifiableList( cluster.getMatches() );
			}

			@Override
			public SymbolSource getReferenceSequence() {
				return cluster.getMainSequence();
			}
		};
		return new SequenceClusterMatchTrackSession(this, mts, executor);
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.track.SequenceClusterMatchTracklet";
	}
	

	@Override
	public String getSizeDescription() {
		// Keep only the part after the reference sequence description
		String sizeDescription = asMatchList().getSizeDescription();
		// 11 is the length of " sequence, ", so "X sequence, 3 matches" becomes "3 matches";
		// without the marker, the text is returned whole.
		int referenceDescription = sizeDescription.indexOf( " sequence, " );
		if ( 0 <= referenceDescription ) {
			return sizeDescription.substring( referenceDescription + 11 );
		}
		return sizeDescription;
	}
	
	@Override
	public MatchTrack getTrack() {
		return (MatchTrack)this.getContainerObject();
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
	public TrackCursor<ScatteredLocalAlignment> getCursor() {
		// Each call returns a new cursor whose iterator is taken once from asMatchList(), in the
		// initializer.
		return new TrackCursor<ScatteredLocalAlignment>() {
			{
				this.it = asMatchList().iterator();
			}
			final Iterator<ScatteredLocalAlignment> it;
			@Override
			public boolean hasNext() {
				return this.it.hasNext();
			}

			@Override
			public TrackItem<ScatteredLocalAlignment> next() {
				// The iterator's next is called without a hasNext check, so callers must check
				// first.
				final ScatteredLocalAlignment sla = this.it.next();
				// The start and end come from the alignment's main-sequence positions, and the
				// item points back to this tracklet.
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
						return SequenceClusterMatchTracklet.this;
					}

				};
			}

			// The method is empty because the cursor holds nothing but its iterator.
			@Override
			public void close() {
				
			}
			
		};
	}
}
