/*
 * Holds the read alignments against one chromosome, the reference sequence and coverage
 * statistics, and presents them to track code as alignments or as coverage. createTrackSession
 * picks one of three paths: per-alignment display at Granularity.ONE, stored coverage statistics
 * when their granularity fits, or coverage computed again from the match list. The nested builder
 * passes every added match to a MatchListBuilder. In finish it counts coverage while the list is
 * built, then wraps the list with a symbol tracklet made for the reference. Persistence reads
 * three value formats but writes only two, eager or lazy, depending on how the coverage statistics
 * are held.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.Counter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchDescriptor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.graph.SequenceClusterGraph;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.graph.SequenceClusterGraphTools;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.MatchListTrackletValue2;
import com.zalvevio.data.bioinformatics.gis.track.MatchListTrackletValue3;
import com.zalvevio.data.bioinformatics.gis.track.SelfcontainedMatchListTrackletValue;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.ClusterBuildStrategy;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

class MatchListTracklet extends AbstractClcObjectTracklet<ScatteredLocalAlignment>
implements MatchTracklet,Replaceable,LazyReferenceUser
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Either eager, holding the statistics in memory, or lazy, known by ids until loaded.
	 * getLazyChildren and writeReplace both branch on which it is.
	 */
	private IntStatsDataReference coverageStatsReference;
	/**
	 * A SymbolTracklet when built or restored from the two tracklet formats, and a Sequence when
	 * restored from the self-contained format. getReferenceSequence handles both.
	 */
	private ClcObject reference;
	
	MatchListTracklet(Chromosome ch,MatchList list,IntStatsData coverageStatsData,SymbolTracklet ref) {
		super(ch,list,true);
		this.coverageStatsReference = IntStatsDataReference.createLazy(this);
		this.coverageStatsReference.setData(coverageStatsData);
		this.reference = ref;
		// Registers this tracklet as the container of its reference. createObjectInner repeats
		// this for copies.
		reference.getObjectHolder().setContainerObject(this,reference,false);
	}
	
	public List<LazyReference<?>> getLazyChildren() {
		// An eager reference has nothing left to load, so only a lazy one is reported as a lazy
		// child.
		if (coverageStatsReference.isEager()) {
			return Collections.emptyList();
		} 
		return Collections.<LazyReference<?>>singletonList(coverageStatsReference);
	}
	
	public String getSizeDescription() {
		return asMatchList().getSizeDescription();
	}

	public MatchTrack getTrack() {
		return (MatchTrack)getContainerObject();
	}

	public MatchList asMatchList() {
		return (MatchList)getReferencedObject();
	}

	public SymbolSource getReferenceSequence() {
		// A reference that is not a SymbolSource is taken to be a SymbolTracklet, so any other
		// type throws ClassCastException.
		return reference instanceof SymbolSource ? (SymbolSource)reference : ((SymbolTracklet)reference).asSymbolSource();
	}
		
	public List<ClcObject> getContainedObjects() {
		// Copies the parent's list and adds the reference, since the parent list does not contain
		// it. The result is read-only.
		List<ClcObject> result = new ArrayList<ClcObject>(super.getContainedObjects());
		result.add(reference);
		return Collections.unmodifiableList(result);
	}
	
	@Override
	protected boolean sameContentsAsInner(AbstractClcObject obj) {
		// Compares the parent contents and the reference contents. Coverage statistics are not
		// compared.
		if (!super.sameContentsAsInner(obj)) return false;
		MatchListTracklet rec = (MatchListTracklet)obj;
		return reference.sameContentsAs(rec.reference);
	}
	
	/**
	 * The reference is copied with createObject, while the coverage statistics data is shared
	 * through a new lazy reference owned by the copy. Parent fields are copied last.
	 */
	protected MatchListTracklet createObjectInner(Activity activity) throws InterruptedException {
		MatchListTracklet object = new MatchListTracklet(); 
		object.reference = reference.createObject();
		object.coverageStatsReference = IntStatsDataReference.createLazy(object);
		object.coverageStatsReference.setData(coverageStatsReference.getData());
		object.reference.getObjectHolder().setContainerObject(object,object.reference,false);
		super.copyFields(object);
		return object;
	}
	
	public TrackSession<?> createTrackSession(final Executor executor,Granularity granularity) {
		final MatchList list = (MatchList)getReferencedObject();
		// At Granularity.ONE the session reads alignments, global alignment and reference sequence
		// from the list on demand, through the anonymous AlignmentSource.
		if (granularity == Granularity.ONE) {
			return new PositionMatchTrackSession(this, new AlignmentSource() {
				public GlobalAlignment getGlobalAlignment() {
					return list.getGlobalAlignment();
				}

				public List<ScatteredLocalAlignment> getScatteredAlignments() {
					return list.getMatches();
				}

				public SymbolSource getSymbolSource() {
					return getReferenceSequence();
				}
			},executor);
		}
		// A coverage counter graph is made on each call. Its fixed bounds, when both exist, become
		// the display range.
		SequenceClusterGraph ccg = FactoryManager.getInstance().getSequenceClusterGraphFactory().createCounterGraph(Counter.COVERAGE);
		Double min = ccg.getMinIfFixed();
		Double max = ccg.getMaxIfFixed();
		DoubleDouble range = (min != null) && (max != null) ? new DoubleDouble(min.doubleValue(),max.doubleValue()) : null;
		IntStatsData stats = coverageStatsReference.getData();
		// Stored statistics are used only if present and the requested granularity compares equal
		// to or after theirs. For example, with statistics kept at granularity G, a request for G
		// gives compareTo 0 and takes this path. A null result from getData falls through to
		// computing coverage.
		if (stats != null && granularity.compareTo(stats.getGranularity()) >= 0) {
			// A zero-length source whose reads all return 0. On this path the values come from the
			// stored statistics, which are passed to EagerStatsTrackSession wrapped in
			// DoubleStatsData.
			DoubleSource ds = new DoubleSource() {
				@Override
				public int length() { return 0; }
				@Override
				public double get(int pos) { return 0; }
				@Override
				public void arrayCopy(int start, double[] result, int rstart, int len) {
				}
			};
			DoubleArrayTrackSession ts = new DoubleArrayTrackSession(executor,ds,range,this);
			return new EagerStatsTrackSession(executor,ts,new DoubleStatsData(stats),granularity);
		}
		// With no usable stored statistics, coverage is derived per position from the match list
		// through the counter graph, then summarised at the requested granularity.
		DoubleArrayTrackSession ts = new DoubleArrayTrackSession(executor,SequenceClusterGraphTools.asDoubleSource(list,
				list.getGlobalAlignment(),getReferenceSequence(), ccg,true),range,this);
		return new StatsTrackSession(executor, ts, granularity);
	}
	
	/**
	 * Walks the alignments in match list order. Each item spans the alignment's main start and end
	 * positions. close releases nothing.
	 */
	public TrackCursor<ScatteredLocalAlignment> getCursor() {
		return new TrackCursor<ScatteredLocalAlignment>() {
			// Made once, when the cursor is created, so the list is read through a single
			// iterator.
			final Iterator<ScatteredLocalAlignment> iterator = asMatchList().iterator();
			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public TrackItem<ScatteredLocalAlignment> next() {
				// The final local lets each returned item keep its own alignment after the
				// iterator moves on.
				final ScatteredLocalAlignment sla = iterator.next();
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
						return MatchListTracklet.this;
					}
				};
			}

			@Override
			public void close() {
				// no-op
			}
		};
	}
	
	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.track.MatchListTrack";
	}
	
	/////////////////////////////////////////////////////////////////
	
	private MatchListTracklet() {
	}
	
	/**
	 * Resolvables exist for three value classes, and each one creates a blank instance for
	 * restoreState to fill. This one handles MatchListTrackletValue2, the eager format.
	 */
	public static final Resolvable RESOLVABLE = new Resolvable() {
		public Replaceable getReplaceable() { return new MatchListTracklet(); }

		public Class<?> getValueObjectClass() { return MatchListTrackletValue2.class; }
	};
	
	/**
	 * Handles the self-contained format, which holds a Sequence as the reference. writeReplace
	 * never produces this format.
	 */
	public static final Resolvable RESOLVABLE2 = new Resolvable() {
		public Replaceable getReplaceable() { return new MatchListTracklet(); }

		public Class<?> getValueObjectClass() { return SelfcontainedMatchListTrackletValue.class; }
	};
	
	/**
	 * Handles MatchListTrackletValue3, the lazy format that holds only the ids of the coverage
	 * statistics.
	 */
	public static final Resolvable RESOLVABLE3 = new Resolvable() {
		public Replaceable getReplaceable() { return new MatchListTracklet(); }

		public Class<?> getValueObjectClass() { return MatchListTrackletValue3.class; }
	};
		
	public void restoreState(Object value) throws ObjectStreamException {
		// The lazy format is checked first. Its statistics are rebuilt from the unique id and id,
		// not loaded here.
		if (value instanceof MatchListTrackletValue3) {
			MatchListTrackletValue3 mval = (MatchListTrackletValue3)value;
			
			reference = (SymbolTracklet)mval.reference;
			coverageStatsReference = IntStatsDataReference.deserializeLazy(this,mval.coverageStatsDataUniqueId,mval.coverageStatsDataId);
			super.restoreStateAbstractClcObjectTracklet(mval);
		} else if (value instanceof MatchListTrackletValue2) {
			MatchListTrackletValue2 mval = (MatchListTrackletValue2)value;
			
			reference = (SymbolTracklet)mval.reference;
			// The eager format carries the statistics inline, so the reference is eager.
			coverageStatsReference = IntStatsDataReference.deserializeEager(this,(IntStatsData)mval.coverageStatsData);
			super.restoreStateAbstractClcObjectTracklet(mval);
		} else {
			// Any value that is neither of the two tracklet formats is cast to the self-contained
			// type. A value of any other type throws ClassCastException.
			SelfcontainedMatchListTrackletValue mval = (SelfcontainedMatchListTrackletValue)value;
			
			reference = (Sequence)mval.referenceSequence;
			coverageStatsReference = IntStatsDataReference.deserializeEager(this,(IntStatsData)mval.coverageStatsData);
			super.restoreStateAbstractClcObjectTracklet(mval);
		}
	}
	
	public Object writeReplace() throws ObjectStreamException {
		// Eager statistics are written inline as MatchListTrackletValue2. Otherwise only their ids
		// go into MatchListTrackletValue3, which restoreState reads back lazily.
		if (coverageStatsReference.isEager()) {
			final MatchListTrackletValue2 result = new MatchListTrackletValue2();
			super.writeReplaceAbstractClcObjectTracklet(result);
			result.reference = reference;
			result.coverageStatsData = coverageStatsReference.getData();
			return result;
		}
		final MatchListTrackletValue3 result = new MatchListTrackletValue3();
		super.writeReplaceAbstractClcObjectTracklet(result);
		result.reference = reference;
		result.coverageStatsDataUniqueId = coverageStatsReference.getUniqueId();
		result.coverageStatsDataId = coverageStatsReference.getId();
		return result;
	}
	
	public static MatchTrackletBuilder createBuilder(Chromosome ch,Granularity granularity,ReadGroupIndexer readGroupIndexer) {
		return new MatchListTrackletBuilder(granularity, ch, readGroupIndexer);
	}
	
	/**
	 * Implements both MatchTrackletBuilder and ClusterBuildStrategy by passing every call to the
	 * list builder. The chromosome and granularity are kept only for coverage counting in finish.
	 */
	private static final class MatchListTrackletBuilder
	implements MatchTrackletBuilder,ClusterBuildStrategy
	{
		private final Granularity granularity;
		private final Chromosome chromosome;
		private final MatchListBuilder listBuilder;

		private MatchListTrackletBuilder(Granularity granularity,Chromosome ch,ReadGroupIndexer rgi) {
			this.granularity = granularity;
			this.chromosome = ch;
			// The list builder is sized from the chromosome length and told whether the chromosome
			// is circular.
			this.listBuilder = FactoryManager.getInstance().getSequenceClusterFactory().createMatchListBuilder(ch.getLength(),ch.isCircular(),rgi);
		}

		/**
		 * The list builder must itself be a ClusterBuildStrategy, or this cast throws
		 * ClassCastException.
		 */
		public void addAlignment(MutableScatteredLocalAlignment scatter) {
			((ClusterBuildStrategy)listBuilder).addAlignment(scatter);
		}

		public void cleanup() {
			listBuilder.cleanup();
		}

		public ScatteredLocalAlignment addMatch(BasicSequence readSequence, MatchDescriptor matchDescriptor) {
			return listBuilder.addMatch(readSequence, matchDescriptor);
		}

		public PairedEndLocalAlignment addPairedMatch(BasicSequence seq1, MatchDescriptor match1, BasicSequence seq2, MatchDescriptor match2) {
			return listBuilder.addPairedMatch(seq1, match1, seq2, match2);
		}
		
		public LocalAlignment addMatch(BasicSequence sequence, int mainStartIndex, int mainEndIndex, boolean[] gapInTheOther, int partnerStartIndex, boolean[] gapInTheMain) {
			return listBuilder.addMatch(sequence, mainStartIndex, mainEndIndex, gapInTheOther, partnerStartIndex, gapInTheMain);
		}

		public LocalAlignment addMatch(BasicSequence readSequence, int readId, BasicLocalAlignment localAlignment) {
			return listBuilder.addMatch(readSequence, readId, localAlignment);
		}

		public PairedEndLocalAlignment addPairedMatch(int id1, BasicSequence mainSequence1, int mainStart1, boolean[] gapsInTheOther1, int partnerStart1, boolean[] gapsInTheMain1,BasicSequence mainSequence2, int mainStart2, boolean[] gapsInTheOther2, int partnerStart2, boolean[] gapsInTheMain2) {
			return listBuilder.addPairedMatch(id1, mainSequence1, mainStart1, gapsInTheOther1, partnerStart1, gapsInTheMain1, mainSequence2, mainStart2, gapsInTheOther2, partnerStart2, gapsInTheMain2);
		}
		
		public LocalAlignment addSplicedMatch(BasicSequence seq, int mainStart, int mainEnd, boolean[] gapInTheOther, int partnerStart, boolean[] gapInTheMain, int[] introns, int[] exons) {
			return listBuilder.addSplicedMatch(seq, mainStart, mainEnd, gapInTheOther, partnerStart, gapInTheMain, introns, exons);
		}
		
		public PairedEndLocalAlignment addPairedSpliceMatch(int id1, BasicSequence seq1, int mainStart1, boolean[] gapInTheOther1, int partnerStart1, boolean[] gapInTheMain1, int[] introns1, int exons1[], BasicSequence seq2, int mainStart2, boolean[] gapInTheOther2, int partnerStart2, boolean[] gapInTheMain2, int[] introns2, int exons2[]) {
			return listBuilder.addPairedSpliceMatch(id1,seq1,mainStart1,gapInTheOther1,partnerStart1,gapInTheMain1,introns1,exons1,
					seq2,mainStart2,gapInTheOther2,partnerStart2,gapInTheMain2,introns2,exons2);
		}
		
		public ScatteredLocalAlignment addCloneOf(ScatteredLocalAlignment other, ReadGroup rg) {
			return listBuilder.addCloneOf(other, rg);
		}
		
		public ScatteredLocalAlignment addCloneOf(ScatteredLocalAlignment template, int start, ReadGroup readGroup) {
			return listBuilder.addCloneOf(template, start, readGroup);
		}
		
		public ScatteredLocalAlignment addCloneOf(ScatteredLocalAlignment template,BasicLocalAlignment[] subAlignments, ReadGroup readGroup) {
			return listBuilder.addCloneOf(template, subAlignments, readGroup);
		}
		
		public int getMatchCount() {
			return listBuilder.getMatchCount();
		}

		public int getReadCount() {
			return listBuilder.getReadCount();
		}

		public MatchTracklet finish(SymbolSource ref, Activity activity) throws InterruptedException {
			// Collects coverage while the list is finished. This is how the new tracklet gets
			// eager statistics at the builder's granularity.
			CoverageCounter coverageCounter = new CoverageCounter(chromosome, granularity);
			// Progress is split 90% for finishing the list and 10% for building the symbol
			// tracklet.
			MatchList list = listBuilder.finish(coverageCounter, activity.getChildActivity(0.90));
			IntStatsData coverageStats = coverageCounter.getStats();
			
			try {
				SymbolTracklet symbolTracklet = FactoryManager.getInstance().getTrackFactory().createSymbolTracklet(chromosome, ref, activity.getChildActivity(0.10));
				return new MatchListTracklet(chromosome, list, coverageStats, symbolTracklet);
			} catch (InterruptedException e) {
				// The finished list has not been handed to a tracklet yet. So when interrupted,
				// its usage is raised and then lowered before the exception is rethrown.
				list.increaseUsage();
				list.decreaseUsage(); // cleanup resources
				throw e;
			}
			
		}

		public ReadGroupIndexer getReadGroupIndexer() {
			return listBuilder.getReadGroupIndexer();
		}
	}
}
