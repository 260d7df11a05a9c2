/*
 * Represents a chromosome's match tracklet that holds no matches: it owns a MatchList built for
 * the sequence's length and topology with nothing added, and every view it offers is empty or
 * zero. Track sessions at single-base granularity show no matches alongside the match list's
 * global alignment, coarser sessions show a constant zero graph, and the cursor yields nothing.
 * The match list is registered with this tracklet as its container. Cloning and serialization
 * carry it along, with RESOLVABLE supplying blank instances that restoreState then fills.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.sources.SourceTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.BaseGraphTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.EmptyMatchTrackletValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Executor;

public class EmptyMatchTracklet extends AbstractClcObjectTracklet<ScatteredLocalAlignment> implements MatchTracklet, Replaceable {
	private static final long serialVersionUID = 1L;
	private MatchList matchList;

	EmptyMatchTracklet(Chromosome chromosome, Sequence sequence) {
		super(chromosome, sequence, false);
		// The builder is finished straight away with nothing added, so the list spans
		// sequence.getLength() positions and is circular when the sequence is not linear; an
		// interruption is rethrown as AssertionError.
		try {
			matchList = FactoryManager.getInstance().getSequenceClusterFactory().createMatchListBuilder(
					sequence.getLength(),
					!sequence.isLinear()).finish(NullActivity.INSTANCE);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// Registers this tracklet as the list's container; the clone in createObjectInner does the
		// same for its own list.
		matchList.getObjectHolder().setContainerObject(this, matchList, false);
	}

	@Override
	public String getSizeDescription() {
		return getReferencedObject().getSizeDescription();
	}

    @Override
    public MatchTrack getTrack() {
        return (MatchTrack) getContainerObject();
    }

    @Override
	public SymbolSource getReferenceSequence() {
		return (Sequence) getReferencedObject();
	}

	@Override
	public MatchList asMatchList() {
		return matchList;
	}

    @Override
    public List<ClcObject> getContainedObjects() {
        List<ClcObject> result = new ArrayList<ClcObject>(super.getContainedObjects());
        result.add(matchList);
        return Collections.unmodifiableList(result);
    }

    @Override
	protected EmptyMatchTracklet createObjectInner(Activity activity) throws InterruptedException {
        EmptyMatchTracklet clone = new EmptyMatchTracklet();
        super.copyFields(clone);
		// The clone gets the list produced by matchList.createObject and is registered as its
		// container, mirroring the constructor.
		clone.matchList = (MatchList) matchList.createObject();
		clone.matchList.getObjectHolder().setContainerObject(clone, clone.matchList, false);
        return clone;
	}

	@Override
	public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
		final Sequence reference = (Sequence) getReferencedObject();
		// At single-base granularity a match session is built over a source with no matches, whose
		// global alignment comes from the empty match list and whose reference is the tracklet's
		// sequence.
		if (granularity == Granularity.ONE) {
			return new DefaultMatchTrackSession(this, new MatchSource() {
				@Override
				public GlobalAlignment getGlobalAlignment() {
					return matchList.getGlobalAlignment();
				}

				@Override
				public List<ScatteredLocalAlignment> getMatches() {
					return Collections.emptyList();
				}

				@Override
				public SymbolSource getReferenceSequence() {
					return reference;
				}
			}, executor);
		} else {
		    // Coarser granularities draw a constant zero graph over the tracklet's length, wrapped
		    // in a fast-access stats session.
		    BaseGraphTrackSession base = new DefaultBaseGraphTrackSession(executor, SourceTools.getConstantDoubleSource(0, this.getLength()), new DoubleDouble(0, 0), this);
		    final DoubleStatsData statsData;
            // Below THOUSAND, precomputed statistics are supplied at THOUSAND granularity, with
            // the same all-zero array serving as minimum, average and maximum; at THOUSAND or
            // above, the session gets null statistics.
            if (granularity.compareTo(Granularity.THOUSAND) < 0) {
	            int bucketCount = Granularity.THOUSAND.getBucketCount(this.getLength());
	            double[] zeroes = new double[bucketCount];
                statsData = new DoubleStatsData(this.getLength(), Granularity.THOUSAND, zeroes, zeroes, zeroes);
            } else {
                statsData = null;
            }
			return new FastAccessStatsGraphTrackSession(executor, base, statsData, granularity);
		}
	}

	@Override
	public TrackCursor<ScatteredLocalAlignment> getCursor() {
		// The cursor is empty: hasNext is always false and next throws NoSuchElementException.
		return new TrackCursor<ScatteredLocalAlignment>() {
			@Override
			public boolean hasNext() {
				return false;
			}

			@Override
			public TrackItem<ScatteredLocalAlignment> next() {
				throw new NoSuchElementException();
			}

			@Override
			public void close() {
				// do nothing
			}
		};
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.track.EmptyMatchTracklet";
	}

	/** Default constructor for serialization and cloning */
	private EmptyMatchTracklet() {
	}

	/**
	 * Deserialization entry point: yields a blank instance through the private constructor and
	 * declares EmptyMatchTrackletValue as the value class that restoreState consumes.
	 */
	public static final Resolvable RESOLVABLE = new Resolvable() {
		@Override
		public Replaceable getReplaceable() {
			return new EmptyMatchTracklet();
		}

		@Override
		public Class<?> getValueObjectClass() {
			return EmptyMatchTrackletValue.class;
		}
	};

    @Override
	public void restoreState(Object o) throws ObjectStreamException {
		EmptyMatchTrackletValue value = (EmptyMatchTrackletValue) o;
		
		// The match list is restored from the value object before the inherited tracklet state, in
		// the same order writeReplace stores them.
		matchList = (MatchList) value.matchList;
		super.restoreStateAbstractClcObjectTracklet(value);
    }

	@Override
	public Object writeReplace() throws ObjectStreamException {
		EmptyMatchTrackletValue value = new EmptyMatchTrackletValue();

		value.matchList = matchList;
		super.writeReplaceAbstractClcObjectTracklet(value);
		
		return value;
	}
}
