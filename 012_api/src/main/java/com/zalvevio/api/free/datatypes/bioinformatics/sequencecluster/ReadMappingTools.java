package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import static com.zalvevio.api.base.util.IndexOutOfBoundsExceptions.checkIndex;
import static com.zalvevio.api.base.util.IteratorTools.getMappedIterator;

import com.zalvevio.api.base.util.IntervalMap;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Static utility methods for creating and combining {@link ReadMapping} views.
 */
public class ReadMappingTools {

	/**
	 * Thrown message text for callers that reject a mix of reference mappings and de-novo results.
	 */
	public static final String MAPPING_MIX_MESSAGE =
		"Cannot mix reference mappings with de-novo results";

	private ReadMappingTools() {
	}

	/**
	 * Placeholder reference mapping: every entry has no object, match list or main sequence, and
	 * no reads. Subclasses fix only the size.
	 */
	private static abstract class AbstractReadMappingWithEmptyMatchlist
	implements ReadMapping {
		@Override
		public boolean isDeNovo() {
			return false;
		}
		@Override
		public boolean isBasedOnPairedData() {
			return false;
		}
		@Override
		public long getReadCount() {
			return 0L;
		}
		@Override
		public ClcObject getObject(int index) {
			return null;
		}
		@Override
		public ReadMappingObject getObject() {
			return null;
		}
		@Override
		public MatchList getMatchList(int index) {
			return null;
		}
		@Override
		public SymbolSource getMainSequence(int index) {
			return null;
		}
		@Override
		public Chromosome getChromosome(int index) {
			// Indexes below size() give a zero-length chromosome, so code that reads chromosome
			// lengths gets a value; other indexes give null.
			if (index < size())
				return new Chromosome("test" + index, 0);
			return null;
		}
		
	}
	private static final class ReadMappingWithEmptyMatchlist
	extends AbstractReadMappingWithEmptyMatchlist {
		@Override
		public int size() {
			return 1;
		}
	}
	private static final class ReadMappingWithEmptyMatchlists
	extends AbstractReadMappingWithEmptyMatchlist {
		@Override
		public int size() {
			return 2;
		}
	}
	private static final ReadMapping READ_MAPPING_WITH_EMPTY_MATCHLIST =
		new ReadMappingWithEmptyMatchlist();

	private static final ReadMapping READ_MAPPING_WITH_EMPTY_MATCHLISTS =
		new ReadMappingWithEmptyMatchlists();

	/** Returns true if {@link #asReadMapping(Iterable)} will succeed on the
	 * 	combination of CLC objects in the list, false otherwise.
	 * <p>This method applies the following rules:
	 * <ul>
	 * <li/>Only {@link ReadMappingObject}, {@link NucleotideSequenceList}, and {@link NucleotideSequence} objects are considered valid
	 * <li/>De-novo results and mappings must not be mixed.
	 * </ul>
	 */
	public static boolean definesReadMapping(Iterable<? extends ClcObject> objects) {
		// Null until the first ReadMappingObject is seen, so plain sequences and lists never fix
		// the de-novo flag. An empty input returns true.
		Boolean isDeNovo = null;
		for (ClcObject o : objects) {
			if (o instanceof ReadMappingObject) {
				boolean deNovo = ((ReadMappingObject)o).asSequenceMapping().isDeNovo();
				if (isDeNovo == null) {
					isDeNovo = deNovo;
				} else if (isDeNovo.booleanValue() != deNovo) {
					return false; // not allowed to mix reference mappings and de novo results
				}
			} else if (! ((o instanceof NucleotideSequence) || (o instanceof NucleotideSequenceList))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a {@link ReadMapping} view combining all objects in <code><i>objects</i></code>, in order.
	 * <ul>
	 * <li/>A {@link ReadMappingObject} contributes its own sequence mapping.
	 * <li/>A {@link NucleotideSequence} contributes one entry without a {@link MatchList}.
	 * <li/>A {@link NucleotideSequenceList} contributes one entry per sequence, without {@link MatchList}s.
	 * </ul>
	 * The de-novo flag is taken from the first {@link ReadMappingObject}, if any.
	 * @throws IllegalArgumentException if an object of another type is given, or if
	 * 	de-novo results and reference mappings are mixed.
	 */
	public static ReadMapping asReadMapping(Iterable<? extends ClcObject> objects) {
		// First pass only finds the de-novo flag, so the iterable is walked twice and must give
		// the same objects both times.
		boolean isDeNovoLocal = false;
		for (ClcObject o : objects) {
			if (o instanceof ReadMappingObject) {
				// Sequences and sequence lists take this flag, so in federated only
				// ReadMappingObjects with the other flag can cause the mix error.
				isDeNovoLocal = ((ReadMappingObject) o).asSequenceMapping().isDeNovo();
				break;
			}
		}
		final boolean isDeNovo = isDeNovoLocal;
		Iterator<? extends ReadMapping> readMappings =
			getMappedIterator(objects.iterator(), 
					new Mapper<ClcObject, ReadMapping>() {
						public ReadMapping getMappingOf(ClcObject o) {
							if (o instanceof ReadMappingObject)
								return ((ReadMappingObject)o).asSequenceMapping();
							else if (o instanceof NucleotideSequence)
								return asReadMapping((NucleotideSequence)o, isDeNovo);
							else if (o instanceof NucleotideSequenceList)
								return asReadMapping((NucleotideSequenceList)o, isDeNovo);
							// Thrown while federated consumes the iterator, so asReadMapping
							// itself throws IllegalArgumentException.
							throw new IllegalArgumentException("Cannot treat object as ReadMapping: " + o);
						}
			});
		return federated(readMappings, isDeNovo);
	}

	/**
	 * Returns a {@link ReadMapping} of size one whose single entry is <code><i>sequence</i></code>,
	 * 	without a {@link MatchList}.
	 */
	private static ReadMapping asReadMapping(final Sequence sequence, final boolean isDeNovo) {
		return new ReadMapping() {
			public boolean isDeNovo() {
				return isDeNovo;
			}
			public boolean isBasedOnPairedData() {
				return false;
			}
			public long getReadCount() {
				return 0L;
			}
			public ReadMappingObject getObject() {
				return null;
			}
			public int size() {
				return 1;
			}
			public ClcObject getObject(int index) {
				checkIndex(index, 1);
				return sequence;
			}
			public MatchList getMatchList(int index) {
				checkIndex(index, 1);
				return null;
			}
			public SymbolSource getMainSequence(int index) {
				checkIndex(index, 1);
				return sequence;
			}
			public Chromosome getChromosome(int index) {
				checkIndex(index, 1);
				return Chromosome.fromSequence(sequence);
			}
		};
	}
	
	/**
	 *	The returned {@link ReadMapping} has a size equal to the number of {@link Sequence}s in the
	 * 	{@link SequenceList}; each entry is the corresponding sequence, without a {@link MatchList}.
	 */
	private static ReadMapping asReadMapping(final SequenceList sequences, final boolean isDeNovo) {
		return new ReadMapping() {
			private final IoList<BasicSequence> ioList = sequences.asIoListofBasicSequences();
			
			public boolean isDeNovo() {
				return isDeNovo;
			}
			public boolean isBasedOnPairedData() {
				return false;
			}
			public long getReadCount() {
				return 0L;
			}
			public ReadMappingObject getObject() {
				return null;
			}
			public int size() {
				return sequences.size();
			}
			public ClcObject getObject(int index) {
				checkIndex(index, sequences.size());
				return sequences.getSequence(index);
			}
			public MatchList getMatchList(int index) {
				checkIndex(index, sequences.size());
				return null;
			}
			public SymbolSource getMainSequence(int index) {
				checkIndex(index, sequences.size());
				return sequences.getSequence(index);
			}
			public Chromosome getChromosome(int index) {
				checkIndex(index, sequences.size());
				BasicSequence sequence = ioList.get(index);
				return Chromosome.fromSequence(sequence);
			}
		};
	}
	
	/**
	 * Returns a {@link ReadMapping} and a suitable {@link Genome}. If the mapping defines a genome
	 * 	itself, it is returned unchanged with <code>readMappingDefinesGenome = true</code>. Otherwise
	 * 	a genome is derived via {@link Genome#fromReadMapping(ReadMapping)} and attached to the mapping.
	 */
	public static ReadMappingAndGenome asReadMappingAndGenome(Iterable<? extends ClcObject> objects) {
		ReadMapping readMapping = asReadMapping(objects);
		// Here the genome is still derived, but the mapping is returned unwrapped because its own
		// chromosomes already define the genome.
		if (Genome.definesGenome(readMapping))
			return new ReadMappingAndGenome(readMapping,
					Genome.fromReadMapping(readMapping),
					true);
		else {
			Genome genome = Genome.fromReadMapping(readMapping);
			// withGenome checks sizes and lengths, which hold here because the genome was derived
			// from this same mapping.
			return new ReadMappingAndGenome(withGenome(readMapping, genome),
					genome, false);
		}
	}
	
	public final static class ReadMappingAndGenome {
		public final ReadMapping readMapping;
		public final Genome genome;
		public final boolean readMappingDefinesGenome;
		public ReadMappingAndGenome(ReadMapping readMapping, Genome genome, boolean readMappingDefinesGenome) {
			this.readMapping = readMapping;
			this.genome = genome;
			this.readMappingDefinesGenome = readMappingDefinesGenome;
		}
	}
	
	
	public static ReadMapping asReadMapping(ClcObject[] objects) {
		return asReadMapping(Arrays.asList(objects));
	}

	/**
	 * Every input is read eagerly here, so a failing mapper or mixed de-novo flags throw now, not
	 * on later access.
	 */
	private static ReadMapping federated(final Iterator<? extends ReadMapping> readMappings, final boolean isDeNovo) {
		List<ReadMapping> input = new ArrayList<>();
		MapOfCounts<ReadMapping> countsMap = MapOfCounts.createEmpty();
		while (readMappings.hasNext()) {
			ReadMapping rm = readMappings.next();
			if (rm.isDeNovo() != isDeNovo)
				throw new IllegalArgumentException("Cannot create federated ReadMapping for a mixture of de novo results and non de novo results");
			countsMap.put(rm, rm.size());
			input.add(rm);
		}
		// Each input gets a run of global indexes as long as its size. With sizes 3 and 2, index 4
		// falls in the second run and becomes local index 4 - 3 = 1.
		final IntervalMap<ReadMapping> intervalMap = IntervalMap.createFromMapOfCounts(countsMap);
		// A single input is returned itself, with no wrapping layer.
		if (input.size() == 1) {
			return input.get(0);
		}
		return new ReadMapping() {
			// -1 means not computed yet. The value is cached after the first sum; concurrent
			// callers may each compute it, but they store the same total.
			volatile long readCount = -1L;
			public int size() {
				return intervalMap.size();
			}
			public long getReadCount() {
				if (readCount == -1L) {
					long readCountLocal = 0L;
					for (ReadMapping rm : input)
						readCountLocal += rm.getReadCount();
					readCount = readCountLocal;
				}
				return readCount;
			}
			public ReadMappingObject getObject() {
				return null;
			}
			public boolean isDeNovo() {
				return isDeNovo;
			}
			public boolean isBasedOnPairedData() {
				// True if any input is based on paired data.
				for (ReadMapping rm : input)
					if (rm.isBasedOnPairedData())
						return true;
				return false;
			}
			public ClcObject getObject(int index) {
				ReadMapping rm = intervalMap.get(index);
				return rm.getObject(index - intervalMap.rangeOf(rm).n1);
			}
			public MatchList getMatchList(int index) {
				ReadMapping rm = intervalMap.get(index);
				return rm.getMatchList(index - intervalMap.rangeOf(rm).n1);
			}
			public SymbolSource getMainSequence(int index) {
				ReadMapping rm = intervalMap.get(index);
				return rm.getMainSequence(index - intervalMap.rangeOf(rm).n1);
			}
			public Chromosome getChromosome(int index) {
				ReadMapping rm = intervalMap.get(index);
				return rm.getChromosome(index - intervalMap.rangeOf(rm).n1);
			}
		};
	}
	
	private static final ReadMapping EMPTY_REFERENCE_MAPPING = new EmptyReadMapping(false);
	private static final ReadMapping EMPTY_DE_NOVO_RESULT = new EmptyReadMapping(true);

	/**
	 * With size 0, checkIndex rejects every index, so the index getters never reach their return
	 * statements.
	 */
	private static final class EmptyReadMapping implements ReadMapping {
		private final boolean isDeNovo;
		public EmptyReadMapping(boolean isDeNovo) {
			this.isDeNovo = isDeNovo;
		}
		public boolean isBasedOnPairedData() {
			return false;
		}
		public long getReadCount() {
			return 0L;
		}
		public boolean isDeNovo() {
			return isDeNovo;
		}
		public ReadMappingObject getObject() {
			return null;
		}
		public int size() {
			return 0;
		}
		public ClcObject getObject(int index) {
			checkIndex(index, 0);
			return null;
		}
		public MatchList getMatchList(int index) {
			checkIndex(index, 0);
			return null;
		}
		public SymbolSource getMainSequence(int index) {
			checkIndex(index, 0);
			return null;
		}
		public Chromosome getChromosome(int index) {
			checkIndex(index, 0);
			return null;
		}		
	}
	
	/**
	 * Returns an empty unmodifiable ReadMapping, either a de novo sequence result or a reference mapping.
	 */
	public static ReadMapping empty(boolean isDeNovo) {
		// Both results are shared instances; they hold no state beyond the flag.
		return isDeNovo ? EMPTY_DE_NOVO_RESULT : EMPTY_REFERENCE_MAPPING;
	}

	
	/**
	 * Returns a reference mapping of size one whose entry has no match list.
	 */
	public static ReadMapping readMappingWithEmptyMatchlist() {
		return READ_MAPPING_WITH_EMPTY_MATCHLIST;
	}
	
	/**
	 * Returns a reference mapping of size two whose entries have no match lists.
	 */
	public static ReadMapping readMappingWithEmptyMatchlists() {
		return READ_MAPPING_WITH_EMPTY_MATCHLISTS;
	}
	
	/**
	 * Returns a {@link ReadMapping} of size one which exposes only the entry of
	 * 	<code><i>readMapping</i></code> at index <code>wantedIndex</code>.
	 */
	public static ReadMapping singleton(final ReadMapping readMapping, final int wantedIndex) {
		// The index is checked once, when the view is created. Later calls use wantedIndex without
		// checking it again.
		checkIndex(wantedIndex, readMapping.size());
		return new ReadMapping() {
			public boolean isDeNovo() {
				return readMapping.isDeNovo();
			}
			public boolean isBasedOnPairedData() {
				// Paired data is known only when the wanted entry is itself a ReadMappingObject;
				// sequences and other entries count as unpaired.
				ReadMappingObject readMappingObject = getObject();
				return readMappingObject == null ? false : readMappingObject.asSequenceMapping().isBasedOnPairedData();
			}
			public ReadMappingObject getObject() {
				ClcObject o = readMapping.getObject(wantedIndex);
				if (o instanceof ReadMappingObject)
					return (ReadMappingObject) o;
				else
					return null;
			}
			public int size() {
				return 1;
			}
			public long getReadCount() {
				MatchList matchList = readMapping.getMatchList(wantedIndex);
				// The read count covers only this entry's match list; an entry without one counts
				// as 0.
				return matchList == null ? 0 : matchList.getReadCount();
			}
			public ClcObject getObject(int index) {
				checkIndex(index, 1);
				return readMapping.getObject(wantedIndex);
			}
			public MatchList getMatchList(int index) {
				checkIndex(index, 1);
				return readMapping.getMatchList(wantedIndex);
			}
			public SymbolSource getMainSequence(int index) {
				checkIndex(index, 1);
				return readMapping.getMainSequence(wantedIndex);
			}
			public Chromosome getChromosome(int index) {
				checkIndex(index, 1);
				return readMapping.getChromosome(wantedIndex);
			}
		};
	}
	
	/**
	 * Returns a {@link ReadMapping} view of the concatenation of <code><i>readMappings</i></code>.
	 * 	An empty input gives an empty reference mapping.
	 */
	public static ReadMapping federated(Iterable<? extends ReadMapping> readMappings) {

		// This iterator only peeks at the first element to get the de-novo flag. A fresh iterator
		// then walks everything, so the iterable must be re-iterable.
		Iterator<? extends ReadMapping> it = readMappings.iterator();
		if (it.hasNext())
			return federated(readMappings.iterator(), it.next().isDeNovo());
		else
			return EMPTY_REFERENCE_MAPPING;
	}
	
	/**
	 * Returns a {@link ReadMapping} which has the same internal structure as
	 * 	<code><i>readMapping</i></code> but returns the chromosomes of <code><i>genome</i></code>.
	 * 	<code><i>genome</i></code> needs to have the same number of chromosomes,
	 * 	and the same lengths, as the number of sequences and their lengths in <code><i>readMapping</i></code>.
	 */
	public static ReadMapping withGenome(final ReadMapping readMapping, final Genome genome) {
		// Validation is eager: every chromosome of both sides is read once here, so the view below
		// needs no per-call checks.
		if (readMapping.size() != genome.size())
			throw new IllegalArgumentException("genome size mismatch");
		int n = readMapping.size();
		for (int i = 0; i < n; i++) {
			if (readMapping.getChromosome(i).getLength() !=
				genome.chromosome(i).getLength())
				throw new IllegalArgumentException("chromosome length mismatch at index " + i);
		}
		return new ReadMapping() {
			public boolean isDeNovo() {
				return readMapping.isDeNovo();
			}
			public boolean isBasedOnPairedData() {
				return readMapping.isBasedOnPairedData();
			}
			public long getReadCount() {
				return readMapping.getReadCount();
			}
			public ReadMappingObject getObject() {
				return readMapping.getObject();
			}
			public int size() {
				return readMapping.size();
			}
			public ClcObject getObject(int index) {
				return readMapping.getObject(index);
			}
			public MatchList getMatchList(int index) {
				return readMapping.getMatchList(index);
			}
			public SymbolSource getMainSequence(int index) {
				return readMapping.getMainSequence(index);
			}
			public Chromosome getChromosome(int index) {
				// Only chromosomes come from the genome; every other call goes to the wrapped
				// mapping.
				return genome.chromosome(index);
			}
		};
	}
}
