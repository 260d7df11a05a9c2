/*
 * Extracts the regular sequences held by each input into new outputs, either as lists grouped by
 * read group or, when the interpreter's extract-to-sequences setting is on, as one standalone
 * object per sequence. calculate first sizes the job and fails above Integer.MAX_VALUE sequences.
 * It then walks each input's groups through extractGroups, which sends singles and pairs to
 * addSingleSequence, addSequencePair or extractSequence. Nucleotide clones collect in
 * groupedBuilder and protein singles in the lazily created proteinBuilder; both builders are
 * finished only at the end, where each list gets a name prefix and a history entry. Every clone
 * has its cluster annotations removed before it is stored or posted.
 */
package com.zalvevio.plugins.algorithms.extractsequences;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@Streaming
@NonExclusive(minThreads=1,maxThreads=1)
public class ExtractSequencesAlgo extends Algo {

	public static long revision = 782;

	/**
	 * addSingleSequence compares against this object by identity, so a sequence counts as protein
	 * only when its alphabet is this exact instance.
	 */
	private static final Alphabet PROTEIN_ALPHABET = AlphabetTools.getProteinAlphabet();

	/**
	 * Formats counts with digit grouping for status and error messages; it is held per instance
	 * because NumberFormat objects are not thread-safe.
	 */
	private final NumberFormat countFormat = NumberFormat.getIntegerInstance();
	/**
	 * Assigned at the start of calculate and filled by addSingleSequence and addSequencePair, so
	 * it must exist before extractGroups runs.
	 */
	private SequenceListBuilderByReadGroup groupedBuilder;
	/**
	 * Stays null until the first protein single arrives, which is how calculate knows whether to
	 * post a protein list at all.
	 */
	private SequenceListBuilder proteinBuilder;
	private static final SequenceFactory SEQUENCE_FACTORY =
		FactoryManager.getInstance().getSequenceFactory();

	public ExtractSequencesAlgo( ApplicationContext context ) {
		super(context);
	}


	/**
	 * Grouped inputs add their singles once and their pairs twice, while counts from non-grouped
	 * inputs are doubled. For example, one non-grouped input with 1,200,000,000 sequences totals
	 * 2,400,000,000, which is above Integer.MAX_VALUE (2,147,483,647), so a message is put on the
	 * target.
	 */
	@Override
	public void checkParametersAndInput( Target<String> tar ) {
		long singleCount = 0;
		long pairedCount = 0;
		long notGroupedCount = 0;
		for ( Iterator<?> iter = getInputObjectsIterator(); iter.hasNext();) {
			BasicSequenceAccessible input = (BasicSequenceAccessible)iter.next();
			BasicSequenceAccessor accessor = input.getBasicSequenceAccessor();
			if ( accessor.knowsGroupedBasicSequenceCounts() ) {
				long singles = accessor.getGroupedBasicSequenceCount( SequenceType.REGULAR, 1 );
				long pairs = accessor.getGroupedBasicSequenceCount( SequenceType.REGULAR, 2 );
				singleCount += singles;
				pairedCount += pairs;
			} else {
				long count = accessor.getBasicSequenceCount( SequenceType.REGULAR );
				notGroupedCount+= count;
			}
		}
		long totalSequenceCount = singleCount + 2*pairedCount + 2*notGroupedCount;
		if ( totalSequenceCount > Integer.MAX_VALUE ) {
			tar.put( "Too many sequences (" + countFormat.format(totalSequenceCount) + ")" );
		}
	}

	/**
	 * Collects the extracted sequences in a builder grouped by read group;
	 * protein sequences are collected in a separate SequenceListBuilder.
	 */
	@Override
	public void calculate( OutputHandler handler, CallableExecutor executor ) throws AlgoException, InterruptedException {
		// The inputs are copied into a list because they are walked twice: once to total their
		// sizes and once to extract them.
		List<BasicSequenceAccessible> inputs = new ArrayList<BasicSequenceAccessible>();
		for ( Iterator<?> iter = getInputObjectsIterator(); iter.hasNext(); ) {
			BasicSequenceAccessible c = (BasicSequenceAccessible)iter.next();
			inputs.add( c );
		}

		String namePrefix = "";
		// Only with exactly one input do output names start with that input's name; an input
		// called reads gives the prefix "reads - ". With several inputs the names have no prefix.
		if ( getInputObjectsCount() == 1 ) {
			ClcObject object = (ClcObject)getInputObjectsIterator().next();
			namePrefix = object.getName() + " - ";
		}

		groupedBuilder = FactoryManager.
					getInstance().getSequenceListFactory().createBuilderByReadGroup(
						"Extracted nucleotide sequences" );

		// Test if we have a lot of sequences to process.
		long numPerhapsSequences = 0;
		for ( BasicSequenceAccessible input : inputs ) {
			BasicSequenceAccessor accessor = input.getBasicSequenceAccessor();
			if ( accessor.knowsGroupedBasicSequenceCounts() ) {
				long singles = accessor.getGroupedBasicSequenceCount( SequenceType.REGULAR, 1 );
				long pairs = accessor.getGroupedBasicSequenceCount( SequenceType.REGULAR, 2 );
				numPerhapsSequences+= singles + 2*pairs;
			} else {
				long nonGrouped = accessor.getBasicSequenceCount( SequenceType.REGULAR );
				numPerhapsSequences+= nonGrouped;
			}
			// Checked inside the loop so that the job fails before any sequence is read, as soon
			// as the running total passes Integer.MAX_VALUE. Here non-grouped counts are added
			// once, not doubled.
			if ( numPerhapsSequences > Integer.MAX_VALUE ) {
				throw new AlgoException( "Cannot extract more than " + StringTools.getCountString(Integer.MAX_VALUE, "sequence", countFormat ) );
			}
		}

		for ( BasicSequenceAccessible input : inputs ) {
			BasicSequenceAccessor accessor = input.getBasicSequenceAccessor();
			long numSequences;
			if ( accessor.knowsGroupedBasicSequenceCounts() ) {
				long singles = accessor.getGroupedBasicSequenceCount( SequenceType.REGULAR, 1 );
				long pairs = accessor.getGroupedBasicSequenceCount( SequenceType.REGULAR, 2 );
				if ( singles > 0 && pairs > 0 ) {
					handler.postStatus( input.getName() + ": Extracting " + countFormat.format(pairs) + " paired and " + countFormat.format(singles) + " single sequences", this );
				} else if ( singles > 0 ) {
					handler.postStatus( input.getName() + ": Extracting " + StringTools.getCountString( singles, "sequence", countFormat ), this );
				} else if ( pairs > 0 ) {
					handler.postStatus( input.getName() + ": Extracting " + StringTools.getCountString( pairs, "paired sequence", countFormat ), this );
				} else {
					handler.postStatus( input.getName() + ": No sequences found", this );
				}

				// A pair counts as two sequences, matching how numPerhapsSequences was summed; 10
				// singles and 5 pairs give 20.
				numSequences = singles + 2*pairs;

			} else {
				long count = accessor.getBasicSequenceCount( SequenceType.REGULAR );
				handler.postStatus( input.getName() + ": Extracting " + countFormat.format(count) + " sequences or sequence pairs", this );
				numSequences = count;
			}
			// Each input gets a share of overall progress in proportion to its size, so inputs of
			// 300 and 700 sequences get 0.3 and 0.7.
			Activity childMeasurer = getChildMeasurer( numSequences/(double)numPerhapsSequences);
			extractGroups( handler, executor, input, numSequences, childMeasurer );
			// Progress is set to complete here because extractGroups only updates it at multiples
			// of 1024.
			childMeasurer.setProgress( 1.0 );
		}

		
		// The grouped builder is finished once, after every input has been extracted into it.
		// Posting is skipped when finish returns no lists.
		List<SequenceList> nucleotideSequenceLists = finishReadGroupLists( namePrefix, groupedBuilder, createInterpreter() );
		if (nucleotideSequenceLists.size() > 0)
			handler.postOutputObjects( nucleotideSequenceLists, this );
				
		if ( proteinBuilder != null ) {
			// protein sequences go into separate list		
			SequenceList proteinSequenceList = finishSequenceList( namePrefix, proteinBuilder, false, createInterpreter());
			handler.postOutputObjects( CreateList.of( proteinSequenceList ), this );
		}
	}

	/**
	 * Finishes the builder, then gives each resulting list the name prefix and its own history
	 * entry holding all parameters. Both edits sit between startNoUndoBlock and endNoUndoBlock.
	 */
	private List<SequenceList> finishReadGroupLists( String namePrefix, SequenceListBuilderByReadGroup builder, ExtractSequencesInterpreter interpreter ) {
		List<SequenceList> lists = builder.finish();
		for (SequenceList list : lists) {
			HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects( list, this );
			interpreter.enrichHistoryEntryWithAllParameters( entry, getApplicationContext() );
			list.startNoUndoBlock();
			list.setName( namePrefix + list.getName() );  
			list.addHistory( entry );
			list.endNoUndoBlock();
		}
		return lists;
	}

	/**
	 * Reads the extract-to-sequences setting once per input, then walks the input's regular
	 * sequences group by group. A group of one is a single, a group of two is a pair, and any
	 * other size aborts with an AlgoException.
	 */
	private void extractGroups( OutputHandler handler, CallableExecutor executor, BasicSequenceAccessible input, long expectedCount, Activity childMeasurer ) throws AlgoException, InterruptedException {
		boolean extractToSequences = createInterpreter().isExtractToSequences();

		BasicSequenceAccessor accessor = input.getBasicSequenceAccessor();

		int sequencesProcessed = 0;
		for ( Iterator<?> iter = accessor.getGroupedBasicSequenceIterator(SequenceType.REGULAR); iter.hasNext(); ) {
			BasicSequenceAccessor.BasicSequenceGroup group = (BasicSequenceAccessor.BasicSequenceGroup)iter.next();
			if ( group.elements.length == 1 ) {
				if ( extractToSequences ) {
					extractSequence( group.elements[0], handler, input, createInterpreter() );
				} else {
					addSingleSequence( group.readGroup, group.elements[0] );
				}
			} else if ( group.elements.length == 2 ) {
				// In standalone mode each member of a pair becomes its own output object, and the
				// read group is not used.
				if ( extractToSequences ) {
					extractSequence( group.elements[0], handler, input, createInterpreter() );
					extractSequence( group.elements[1], handler, input, createInterpreter() );
				} else {
					addSequencePair( group.readGroup, group.elements[0], group.elements[1] );
				}
			} else {
				throw new AlgoException( "Unexpected sequence group size: " + group.elements.length + ". Only single sequences and pairs can be handled." );
			}
			// Advances by the group's sequenceCount field rather than by its number of elements.
			sequencesProcessed += group.sequenceCount;
			// Stop checks and progress updates happen only when the running total lands exactly on
			// a multiple of 1024, such as 1024 or 2048. If adding a pair steps the total from 1023
			// to 1025, that check is passed over.
			if ( ( sequencesProcessed & 1023 ) == 0 ) {
				// ever so often check if the user wants to stop
				// and update the child progress measure
				childMeasurer.checkStop();
				childMeasurer.setProgress( sequencesProcessed / (double)expectedCount );
			}
		}
	}

	/**
	 * Builds the list name from its type and the pairs flag. With the prefix "reads - ", a protein
	 * list and pairs set to false, the name becomes "reads - Extracted protein sequences".
	 */
	private SequenceList finishSequenceList( String namePrefix, SequenceListBuilder builder, boolean pairs, ExtractSequencesInterpreter interpreter ) {
		SequenceList list = builder.finish();
		HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects( list, this );
		interpreter.enrichHistoryEntryWithAllParameters( entry, getApplicationContext() );
		String type = list instanceof ProteinSequenceList ? "protein" : "nucleotide";
		list.startNoUndoBlock();
		list.setName( namePrefix + "Extracted "+ type +" sequences" + ( pairs ? " (paired)" : "") );
		list.addHistory( entry );
		list.endNoUndoBlock();
		return list;
	}

	/**
	 * Builds a new interpreter from the current parameters on every call, so callers never share
	 * an interpreter instance.
	 */
	private ExtractSequencesInterpreter createInterpreter() {
		return new ExtractSequencesInterpreter( getParameters() );
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return new ExtractSequencesInterpreter( parameters );
	}

	@Override
	public String getName() {
		return "Extract Sequences";
	}

	/**
	 * Turns one sequence into a standalone output object. It clones the sequence, drops cluster
	 * annotations, wraps the clone in a Sequence through the factory if it is not one already,
	 * attaches a history entry and posts the result at once.
	 */
	private void extractSequence( BasicSequence sequence, OutputHandler handler, ClcObject inputReferred, ExtractSequencesInterpreter interpreter ) 
				throws AlgoException, InterruptedException {
		BasicSequence clone = ReverseTools.createCloneOfOriginal( sequence );
		SequenceClusterTools.removeClusterAnnotations( clone );
		Sequence clone2;
		if ( clone instanceof Sequence ) {
			clone2 = (Sequence)clone;
		} else {
			clone2 = SEQUENCE_FACTORY.createSequence( clone );
		}
		HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects( clone2, this );
		// Enrich the history entry 
		interpreter.enrichHistoryEntryWithAllParameters( entry, getApplicationContext() );
		// refer to the containing object unless it is already one of the inputs
		if ( !IteratorTools.contains( getInputObjectsIterator(), inputReferred ) ) {
			entry.addReferredObject( inputReferred );
		}
		// The history entry is added inside a no-undo block on the new object, before the object
		// is posted.
		clone2.startNoUndoBlock();
		clone2.addHistory( entry );
		clone2.endNoUndoBlock();
		handler.postOutputObjects( CreateList.of( (ClcObject)clone2 ), this );
	}

	private void addSingleSequence( ReadGroup readGroup, BasicSequence sequence ) {

		// The alphabet is checked on the original before cloning. Protein singles ignore their
		// read group and go into one flat list.
		boolean isProteinSequence = sequence.getAlphabet() == PROTEIN_ALPHABET;
		BasicSequence clone = ReverseTools.createCloneOfOriginal( sequence );
		SequenceClusterTools.removeClusterAnnotations( clone );
		if ( isProteinSequence ) {
			if ( proteinBuilder == null ) {
				proteinBuilder = FactoryManager.
					getInstance().getSequenceListFactory().createBuilder();
			}
			proteinBuilder.addSequence( clone );
		} else {
			groupedBuilder.addSingle( readGroup, clone );
		}
	}

	/**
	 * Pairs always go to the grouped builder with no alphabet check, unlike singles.
	 */
	private void addSequencePair( ReadGroup readGroup, BasicSequence bseq1, BasicSequence bseq2 ) {
		BasicSequence clone1 = ReverseTools.createCloneOfOriginal( bseq1 );
		BasicSequence clone2 = ReverseTools.createCloneOfOriginal( bseq2 );
		SequenceClusterTools.removeClusterAnnotations( clone1 );
		SequenceClusterTools.removeClusterAnnotations( clone2 );
		groupedBuilder.addPair( readGroup, clone1, clone2 );
	}

	/**
	 * Fixed key for the algorithm class, kept separate from the display name returned by getName.
	 */
	@Override
	public String getClassKey() {
		return "extract_sequences";
	}

	/**
	 * Reports the algorithm version as a fixed 1.0, independent of the revision field.
	 */
	@Override
	public double getVersion() {
		return 1.0;
	}

}
