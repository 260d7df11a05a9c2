/*
 * A genome-wide reads track whose per-chromosome tracklets are MatchTracklets. It offers two views
 * over them: a ReadMapping with one entry per chromosome index, and a BasicSequenceAccessor that
 * sums counts and chains iterators across every chromosome's match list. Serialization goes
 * through MatchTrackValue: writeReplace fills a value object through the AbstractTrack helper, and
 * REPLACER builds a new instance with the private no-argument constructor and fills it with
 * restoreState. createObjectInner also starts from the private constructor and fills the copy with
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
import java.util.Set;

public class MatchTrackImpl extends AbstractTrack<ScatteredLocalAlignment> implements MatchTrack, Replaceable
{
	private static final long serialVersionUID = 1L;
	
	MatchTrackImpl(Genome genome)
	{
		super(genome);
	}
	
	public String getTypeName()
	{
		return "Reads Track";
	}
	
	public String getClassKey()
	{
		return "com.zalvevio.datatypes.bioinformatics.gis.track.MatchTrackImpl";
	}
	
	/**
	 * The cast assumes every tracklet of this track is a MatchTracklet; any other tracklet type
	 * throws ClassCastException here.
	 */
	public MatchTracklet getTracklet(Chromosome chromosome)
	{
		return (MatchTracklet) getTrackletFor(chromosome);
	}
	
	public SymbolSource getReferenceSequence(Chromosome chromosome)
	{
		return getTracklet(chromosome).getReferenceSequence();
	}
	
	/**
	 * Each call returns a new view that keeps no state of its own. Every method reads the genome
	 * and the tracklets again when it is called, so the view follows later changes to them.
	 */
	public ReadMapping asSequenceMapping()
	{
		return new ReadMapping()
		{
			public int size()
			{
				return getGenome().size();
			}
			
			public long getReadCount()
			{
				// The total is summed as a long over all chromosomes, so it is 0 for an empty
				// genome.
				long readCount = 0;
				for (Chromosome chromosome : getGenome())
					readCount += getTracklet(chromosome).asMatchList().getReadCount();
				return readCount;
			}
			
			public ReadMappingObject getObject()
			{
				return MatchTrackImpl.this;
			}
			
			public boolean isDeNovo()
			{
				return false;
			}
			
			// Stops at the first chromosome that shows paired data, either through the annotation
			// key or through at least one read group of size 2. It returns false only after every
			// chromosome has been checked, and also when the genome is empty.
			public boolean isBasedOnPairedData()
			{
				for (Chromosome chromosome : getGenome()) {
					MatchList matchList = getTracklet(chromosome).asMatchList();
					// Paired end information recorded in the statistics annotations:
					if (matchList.getStatistics().getAnnotationKeys().contains("assembly_paired_end_info"))
						return true;
					
					// Check if the reference match list contains read groups:
					long readGroupCount = matchList.getBasicSequenceAccessor().getGroupedBasicSequenceCount(SequenceType.REGULAR, 2);
					if (0 < readGroupCount)
						return true;
				}
				
				return false;
			}
			
			// The index is a chromosome index in the genome, valid from 0 to size-1; checkIndex
			// runs before any tracklet is looked up.
			public ClcObject getObject(int i)
			{
				checkIndex(i);
				return getTracklet(getGenome().chromosome(i));
			}
			
            public MatchList getMatchList(int i)
            {
                checkIndex(i);
                return getTracklet(getGenome().chromosome(i)).asMatchList();
            }
            
			public SymbolSource getMainSequence(int i)
			{
				checkIndex(i);
                return getTracklet(getGenome().chromosome(i)).getReferenceSequence();
			}
			
			public Chromosome getChromosome(int i)
			{
			    return getGenome().chromosome(i);
			}
			
			// The range is half-open. For example, with 3 chromosomes the indexes -1 and 3 both
			// throw, and the message reads "[0..3[".
			private void checkIndex(int index)
			{
				int size = getGenome().size();
				if (0 > index || size <= index)
					throw new IndexOutOfBoundsException("Index " + index + " is out of bounds [0.." + size + "[");
			}
		};
	}
	
	@Override
	protected Track<ScatteredLocalAlignment> createObjectInner(Activity privilege)
	{
		final MatchTrackImpl copy = new MatchTrackImpl();
		super.copyFields(copy);
		return copy;
	}
	
    private MatchTrackImpl()
	{
		super();
	}
	
	public static final Resolvable RESOLVABLE = new Resolvable()
	{
		public Replaceable getReplaceable()
		{
			return new MatchTrackImpl();
		}
		public Class<?> getValueObjectClass()
		{
			return MatchTrackValue.class;
		}
	};
	
	/**
	 * Version 1 of the value type; getReplacementFor follows the same path as RESOLVABLE, a
	 * private construction followed by restoreState.
	 */
	public static final Replacer<MatchTrackValue> REPLACER = new AbstractReplacer<MatchTrackValue>(MatchTrackImpl.class, MatchTrackValue.class)
	{
		public Replaceable getReplacementFor(MatchTrackValue value)
		{
			final MatchTrackImpl result = new MatchTrackImpl();
			result.restoreState(value);
			return result;
		}
		
		public int getTypeVersion()
		{
			return 1;
		}
	};
	
	public void restoreState(Object input)
	{
		final MatchTrackValue value = (MatchTrackValue) input;
		// Only the AbstractTrack state is restored; MatchTrackValue adds nothing read here.
		super.restoreStateAbstractTrack(value);
	}
	
	public Object writeReplace() throws ObjectStreamException
	{
		final MatchTrackValue result = new MatchTrackValue();
		super.writeReplaceAbstractTrack(result);
		return result;
	}
	
	public BasicSequenceAccessor getBasicSequenceAccessor()
	{
		return new BasicSequenceAccessor()
		{
			// Built once, when the accessor is created, in the iteration order of the genome's
			// chromosome set. Chromosomes added to the genome later are not seen by this accessor.
			private List<BasicSequenceAccessor> accessors;
			{
				accessors = new ArrayList<BasicSequenceAccessor>();
				Set<Chromosome> chromosomes = (Set<Chromosome>) (Set) getGenome().getChromosomes();
				for (Chromosome chromosome : chromosomes)
					accessors.add(getTracklet(chromosome).asMatchList().getBasicSequenceAccessor());
			}
		
			public BasicSequenceAccessible getBasicSequenceAccessible()
			{
				return MatchTrackImpl.this;
			}
			
			public long getBasicSequenceCount(SequenceType type)
			{
				// Sums the counts of every chromosome accessor in list order; an empty genome
				// gives 0.
				int n = 0;
				for (BasicSequenceAccessor accessor : accessors)
					n += accessor.getBasicSequenceCount(type);
				return n;
			}
			
			public Iterator<BasicSequence> getBasicSequenceIterator(SequenceType type)
			{
				final List<Iterator<BasicSequence>> collectionOfIterators = new ArrayList<Iterator<BasicSequence>>();
				for (BasicSequenceAccessor accessor : accessors)
					collectionOfIterators.add(accessor.getBasicSequenceIterator(type));
				// The per-chromosome iterators are handed to Comprehension in the order of the
				// accessor list, to be combined into one iterator.
				return Comprehension.flattenCollectionOfIterators(collectionOfIterators);
			}
			
			public Iterator<Sequence> getSequenceIterator(SequenceType type)
			{
				final List<Iterator<Sequence>> collectionOfIterators = new ArrayList<Iterator<Sequence>>();
				for (BasicSequenceAccessor accessor : accessors)
					collectionOfIterators.add(accessor.getSequenceIterator(type));
				return Comprehension.flattenCollectionOfIterators(collectionOfIterators);
			}
			
			public boolean knowsGroupedBasicSequenceCounts()
			{
				// Always reports true, because grouped counts are answered below by summing each
				// chromosome accessor's own count.
				return true;
			}
			
			public long getGroupedBasicSequenceCount(SequenceType type, int groupSize)
			{
				int n = 0;
				for (BasicSequenceAccessor accessor : accessors)
					n += accessor.getGroupedBasicSequenceCount(type, groupSize);
				return n;
			}
			
			public Iterator<BasicSequenceGroup> getGroupedBasicSequenceIterator(SequenceType type)
			{
				final List<Iterator<BasicSequenceGroup>> collectionOfIterators = new ArrayList<Iterator<BasicSequenceGroup>>();
				for (BasicSequenceAccessor accessor : accessors)
					collectionOfIterators.add(accessor.getGroupedBasicSequenceIterator(type));
				return Comprehension.flattenCollectionOfIterators(collectionOfIterators);
			}
		};
	}
}
