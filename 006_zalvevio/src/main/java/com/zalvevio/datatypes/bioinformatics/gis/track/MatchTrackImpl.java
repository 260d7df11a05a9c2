/*
 * Represents a genome-wide track of read alignments that hands per-chromosome work to its
 * MatchTracklets. asSequenceMapping and getBasicSequenceAccessor present the whole track as a
 * single read mapping or sequence source. They do this by walking the genome's chromosomes and
 * either summing counts or joining iterators taken from each tracklet's match list. Persistence
 * uses a MatchTrackValue: writeReplace fills one from the abstract track fields, while RESOLVABLE
 * and REPLACER create an empty instance through the private constructor and then call
 * restoreState. Clones follow the same pattern, using the no-arg constructor followed by
 * copyFields.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.gis.track.MatchTrackValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MatchTrackImpl extends AbstractTrack<ScatteredLocalAlignment> implements MatchTrack, Replaceable {

    private static final long serialVersionUID = 1L;

    MatchTrackImpl(Genome genome) {
        super(genome);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTypeName() {
        return "Reads Track";
    }

    @Override
    public String getClassKey() {
        // The key is a string literal rather than being derived from the class, so moving or
        // renaming the class leaves the key unchanged.
        return "com.zalvevio.datatypes.bioinformatics.gis.track.MatchTrackImpl";
    }

    @Override
    public MatchTracklet getTracklet(Chromosome chromosome) {
        // The cast assumes every tracklet of this track is a MatchTracklet; any other tracklet
        // type fails with a ClassCastException.
        return (MatchTracklet)getTrackletFor(chromosome);
    }

    @Override
    public SymbolSource getReferenceSequence(Chromosome chromosome) {
        // The tracklet for the chromosome is looked up on every call, and the reference comes from
        // that tracklet rather than from the track.
        return ((MatchTracklet)getTrackletFor(chromosome)).getReferenceSequence();
    }
   
	@Override
	public ReadMapping asSequenceMapping() {
		// The anonymous view keeps no state of its own, and index i means the i-th chromosome of
		// the genome, so every call reads the current genome and tracklets.
		return new ReadMapping() {

			@Override
			public int size() {
				return getGenome().size();
			}

			@Override
			public long getReadCount() {
				// The sum is kept in a long across all chromosomes. For example, chromosomes with
				// 1000 and 500 reads give 1500, and an empty genome gives 0.
				long readCount = 0;
				for (Chromosome c : getGenome()) {
					readCount += getTracklet(c).asMatchList().getReadCount();
				}
				return readCount;
			}

			@Override
			public ReadMappingObject getObject() {
				return MatchTrackImpl.this;
			}

			@Override
			public boolean isDeNovo() {
				return false;
			}

			@Override
			public boolean isBasedOnPairedData() {
				// Returns true as soon as any chromosome's match list either has the paired-end
				// annotation key in its statistics or has at least one group of two regular basic
				// sequences. It returns false only if no chromosome meets either test, which
				// includes an empty genome.
				for (Chromosome c : getGenome()) {
					MatchList matchList = getTracklet(c).asMatchList();
					if(matchList.getStatistics().getAnnotationKeys().contains("assembly_paired_end_info")) {
						return true;
					}
					if (0L < matchList.getBasicSequenceAccessor().getGroupedBasicSequenceCount(SequenceType.REGULAR, 2)) {
						return true;
					}
				}
				return false;
			}

			@Override
			public ClcObject getObject(int index) {
				// The index is checked before the lookup so that an out-of-range index fails with
				// a message giving the valid range; getChromosome does no such check and leaves
				// the result to genome.chromosome.
				checkIndex(index);
				return getTracklet(getGenome().chromosome(index));
			}
			
			@Override
			public MatchList getMatchList(int index) {
				checkIndex(index);
				return getTracklet(getGenome().chromosome(index)).asMatchList();
			}

			@Override
			public SymbolSource getMainSequence(int index) {
				checkIndex(index);
				return getTracklet(getGenome().chromosome(index)).getReferenceSequence();
			}

			@Override
			public Chromosome getChromosome(int index) {
				return getGenome().chromosome(index);
			}
			// The valid range is the half-open [0, n). With n = 3, indices 0 to 2 pass, while 3 or
			// -1 throw with the message "Index 3 is out of bounds [0..3[".
			private void checkIndex(int index) {
				int n = getGenome().size();
				if ((index >= 0) && (n > index)) {
					return;
				} else {
					throw new IndexOutOfBoundsException("Index " + index + " is out of bounds [0.." + n + "[");
				}
			}
		};
	}
    
	@Override
	protected Track<ScatteredLocalAlignment> createObjectInner(Activity activity) {
		// The clone starts empty from the private constructor and receives its state only through
		// copyFields; the activity is not used.
		final MatchTrackImpl clone = new MatchTrackImpl();
		super.copyFields(clone);
		return clone;
	}

	/**
     * A private constructor required by {@link #RESOLVABLE}.
     */
    private MatchTrackImpl() {
    }

    /**
     * Creates an empty instance whose state is then restored from a {@link MatchTrackValue}.
     * <p>
     * Use {@link #restoreState(Object)} to restore the data of the replaceable object
     * after creation.
     */
    public static final Resolvable RESOLVABLE =
            new Resolvable() {

                @Override
                public Replaceable getReplaceable() {
                    return new MatchTrackImpl();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return MatchTrackValue.class;
                }

            };

    /**
     * A replacer for the value object {@link MatchTrackValue}.
     */
    public static final Replacer<MatchTrackValue> REPLACER =
            new AbstractReplacer<MatchTrackValue>(
                    MatchTrackImpl.class,
                    MatchTrackValue.class
            ) {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public Replaceable getReplacementFor(MatchTrackValue value) {
                    // Does the same two steps as RESOLVABLE, creating an empty instance and then
                    // calling restoreState, but performs both at once from the given value.
                    final MatchTrackImpl res = new MatchTrackImpl();
                    res.restoreState(value);
                    return res;
                }

                /**
                 * The type version must be changed if the internal state of the class is changed.
                 * If the type version has changed, {@link #restoreState(Object)} should be
                 * adapted so it can handle state written by versions different from this
                 * one.
                 *
                 * {@inheritDoc}
                 */
                @Override
                public int getTypeVersion() {
                    // Bump this whenever the fields written by writeReplace change, so that
                    // restoreState can tell old state from new.
                    return 1;
                }
            };

    @Override
    public void restoreState(Object state) {
        // The state must be a MatchTrackValue or the cast throws; all of the restored state lives
        // in the abstract track part.
        final MatchTrackValue value = (MatchTrackValue)state;
        super.restoreStateAbstractTrack(value);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Java serialization writes this value object in place of the track, and it carries only
        // what writeReplaceAbstractTrack puts into it.
        MatchTrackValue value = new MatchTrackValue();
        super.writeReplaceAbstractTrack(value);
        return value;
    }
    
	@Override
	public BasicSequenceAccessor getBasicSequenceAccessor() {
		return new BasicSequenceAccessor() {
			// The list is filled once, in genome chromosome order, when the accessor is created.
			// Chromosomes added to the genome later are not in the list.
			private List<BasicSequenceAccessor> chromosomesMatchListAccessors = new ArrayList<BasicSequenceAccessor>();
			{
				for (final Chromosome chromosome : getGenome().getChromosomes()) {
					final BasicSequenceAccessor bsa = getTracklet(chromosome).asMatchList()
							.getBasicSequenceAccessor();
					chromosomesMatchListAccessors.add(bsa);
				}
			}

			public BasicSequenceAccessible getBasicSequenceAccessible() {
				return MatchTrackImpl.this;
			}

			@Override
			public long getBasicSequenceCount(SequenceType type) {
				// Counts are summed over the chromosomes. For example, 300 and 200 sequences of
				// the requested type give 500.
				long total = 0;
				for (final BasicSequenceAccessor accessor : chromosomesMatchListAccessors) {
					total += accessor.getBasicSequenceCount(type);
				}
				return total;
			}

			@Override
			public Iterator<BasicSequence> getBasicSequenceIterator(SequenceType type) {
				// One iterator is created for every chromosome at call time, and
				// flattenCollectionOfIterators then merges them into a single iterator.
				List<Iterator<BasicSequence>> basicSequenceIterators = new ArrayList<Iterator<BasicSequence>>();
	    		for (final BasicSequenceAccessor accessor : chromosomesMatchListAccessors) {
	    			basicSequenceIterators.add(accessor.getBasicSequenceIterator(type));
	    		}
				return Comprehension.flattenCollectionOfIterators(basicSequenceIterators);
			}

			@Override
			public Iterator<Sequence> getSequenceIterator(SequenceType type) {
				List<Iterator<Sequence>> sequenceIterators = new ArrayList<Iterator<Sequence>>();
	    		for (final BasicSequenceAccessor accessor : chromosomesMatchListAccessors) {
	    			sequenceIterators.add(accessor.getSequenceIterator(type));
	    		}
				return Comprehension.flattenCollectionOfIterators(sequenceIterators);
			}

			@Override
			public boolean knowsGroupedBasicSequenceCounts() {
				// Always answers true, whatever the per-chromosome accessors would report about
				// their own grouped counts.
				return true;
			}

			@Override 
			public long getGroupedBasicSequenceCount(SequenceType type, int groupSize) {
				// Grouped counts add up per chromosome. For example, with a group size of 2, four
				// pairs on one chromosome and one pair on another give 5.
				long out = 0;
				for (final BasicSequenceAccessor accessor : chromosomesMatchListAccessors) {
					out += accessor.getGroupedBasicSequenceCount(type, groupSize);
				}
				return out;
			}

			@Override
			public Iterator<BasicSequenceGroup> getGroupedBasicSequenceIterator(SequenceType type) {
				List<Iterator<BasicSequenceGroup>> basicSequenceGroupIterators = new ArrayList<Iterator<BasicSequenceGroup>>();
	    		for (final BasicSequenceAccessor accessor : chromosomesMatchListAccessors) {
	    			basicSequenceGroupIterators.add(accessor.getGroupedBasicSequenceIterator(type));
	    		}
				return Comprehension.flattenCollectionOfIterators(basicSequenceGroupIterators);
			}
		};
	}


}
