/*
 * Tracklet for a chromosome with no matches. It holds an empty MatchList sized to the reference
 * sequence, reports no items through its cursor, and builds sessions that show zero matches at
 * every position. The constructor and the copy in createObjectInner each point the list's object
 * holder at their own tracklet. Serialization goes through EmptyMatchTrackletValue: writeReplace
 * stores the match list plus superclass state, RESOLVABLE creates the blank instance, and
 * restoreState fills it back in.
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

/**
 * Empty match tracklet.
 * 
 */
public class EmptyMatchTracklet extends AbstractClcObjectTracklet<ScatteredLocalAlignment> implements MatchTracklet, Replaceable{

	private static final long serialVersionUID = 1;
	
	private MatchList matchList;

	EmptyMatchTracklet(Chromosome chromosome, Sequence sequence) {
		super(chromosome, sequence, false);
		try {
			// The builder gets the sequence length and a circular flag (the inverse of isLinear).
			// It is finished with nothing added, so the list is empty; an interruption is treated
			// as impossible here and turned into an AssertionError.
			this.matchList = FactoryManager.getInstance().getSequenceClusterFactory().createMatchListBuilder(sequence.getLength(), !sequence.isLinear()).finish(NullActivity.INSTANCE);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// Records this tracklet as the container of the match list, which also appears in
		// getContainedObjects.
		matchList.getObjectHolder().setContainerObject(this, matchList, false);
	}

	public String getSizeDescription() {
		return getReferencedObject().getSizeDescription();
	}
	
	public MatchTrack getTrack(){
		return (MatchTrack) getContainerObject();
	}

	public SymbolSource getReferenceSequence() {
		return (Sequence) getReferencedObject();
	}

	@Override
	public MatchList asMatchList() {
		return matchList;
	}

	@Override
	public List<ClcObject> getContainedObjects() {
		// Builds a new list from the superclass's contained objects plus the match list, and
		// returns it read-only so callers cannot change the contents.
		List<ClcObject> contained = new ArrayList<ClcObject>(super.getContainedObjects());
		contained.add(matchList);
		return Collections.unmodifiableList(contained);
	}

	@Override
	protected EmptyMatchTracklet createObjectInner(Activity process) throws InterruptedException {
		// The private no-arg constructor leaves matchList null, so the copy needs its own list and
		// holder binding here.
		EmptyMatchTracklet mt = new EmptyMatchTracklet();
		super.copyFields(mt);
		mt.matchList = (MatchList) matchList.createObject();
		// Without this rebinding, the copied list's holder would not record the copy as its
		// container.
		mt.matchList.getObjectHolder().setContainerObject(mt, mt.matchList, false);
		return mt;
	}

	public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
		Sequence reference = (Sequence)getReferencedObject();
		// At single-position granularity, the session gets the empty list's global alignment, no
		// scattered alignments and the reference sequence. Every coarser granularity instead gets
		// a statistics session over a constant 0.0 source as long as the tracklet.
		if(granularity == Granularity.ONE){
			return new PositionMatchTrackSession(this, new AlignmentSource(){

				@Override
				public GlobalAlignment getGlobalAlignment() {
					return matchList.getGlobalAlignment();
				}

				@Override
				public List<ScatteredLocalAlignment> getScatteredAlignments() {
					return Collections.emptyList();
				}

				@Override
				public SymbolSource getSymbolSource() {
					return reference;
				}
			}, executor);
		} else {
			DoubleArrayTrackSession matchesSession = new DoubleArrayTrackSession(executor, SourceTools.getConstantDoubleSource(0.0, getLength()), new DoubleDouble(0.0, 0.0), this);
			DoubleStatsData initialData;
			
			// For granularities finer than THOUSAND, zero statistics are prebuilt at THOUSAND,
			// with one bucket per THOUSAND-sized slice of the length. The one zero array is shared
			// by all three statistics arrays. From THOUSAND upward, the initial data passed is
			// null.
			if(granularity.compareTo(Granularity.THOUSAND) < 0){
				double[] zeros = new double[Granularity.THOUSAND.getBucketCount(getLength())];
				initialData = new DoubleStatsData(getLength(), Granularity.THOUSAND, zeros, zeros, zeros);
			} else initialData = null;
			return new EagerStatsTrackSession(executor, matchesSession, initialData, granularity);
		}
	}

	/**
	 * Gets a cursor for item.
	 * 
	 * @return	the cursor
	 */
	public TrackCursor<ScatteredLocalAlignment> getCursor() {
		// The cursor is always empty: hasNext is false, next throws NoSuchElementException and
		// close does nothing.
		return new TrackCursor<ScatteredLocalAlignment>(){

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
			}
			
		};
	}

	@Override
	public String getClassKey() {
		// The key is a literal rather than taken from the class, so renaming the class does not
		// change it.
		return "com.zalvevio.datatypes.bioinformatics.gis.track.EmptyMatchTracklet";
	}
	
	/**
	 * Used by RESOLVABLE and by createObjectInner; matchList stays null until restoreState or the
	 * copy sets it.
	 */
	private EmptyMatchTracklet(){
	}
	
	public static final Resolvable RESOLVABLE = new Resolvable(){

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
	public void restoreState(Object valueObject) throws ObjectStreamException {
		EmptyMatchTrackletValue valObj = (EmptyMatchTrackletValue)valueObject;
		// The match list is taken from the value object before the superclass state is restored.
		this.matchList = (MatchList)valObj.matchList;
		super.restoreStateAbstractClcObjectTracklet(valObj);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		EmptyMatchTrackletValue valObj = new EmptyMatchTrackletValue();
		valObj.matchList = this.matchList;
		super.writeReplaceAbstractClcObjectTracklet(valObj);
		return valObj;
	}
}
