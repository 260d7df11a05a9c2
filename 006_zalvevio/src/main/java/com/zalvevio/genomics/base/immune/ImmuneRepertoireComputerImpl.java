/*
 * Checks reference segment lists and turns read inputs into clonotype records. Validation reads
 * the "Chain", "Segment type" and "SegmentId" annotations and any motif-position feature of each
 * reference segment, and gathers every problem into an error target instead of stopping at the
 * first. compute builds the references, records them on the output handler, then handles each
 * input in turn. For each input it copies the reads with a temporary read index and finds V, then
 * J, segments. It builds per-read V/J clonotype builders, finds D and C segments only for those
 * reads, and emits the clonotypes that stay valid.
 */
package com.zalvevio.genomics.base.immune;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.translation.TranslationTableEntry;
import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.base.translation.TranslatorTools;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireComputer;
import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireContext;
import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireException;
import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireInput;
import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireParameters;
import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireReferenceValidateInput;
import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireUserException;
import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireValidateInput;
import com.zalvevio.api.genomics.base.immune.output.ClonotypeReceiver;
import com.zalvevio.api.genomics.base.immune.output.ImmuneRepertoireOutputHandler;
import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.ImmuneReferences;
import com.zalvevio.api.genomics.base.immune.references.ReceptorType;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;
import com.zalvevio.genomics.base.immune.clonotype.AbstractClonotypeEntryBuilders;
import com.zalvevio.genomics.base.immune.clonotype.ClonotypeDataImpl;
import com.zalvevio.genomics.base.immune.clonotype.ClonotypeEntry;
import com.zalvevio.genomics.base.immune.clonotype.ClonotypeEntryBuilder;
import com.zalvevio.genomics.base.immune.clonotype.ClonotypeEntryBuilderIterator;
import com.zalvevio.genomics.base.immune.clonotype.ClonotypeEntryBuildersWithMotifPos;
import com.zalvevio.genomics.base.immune.clonotype.ClonotypeEntryBuildersWithoutMotifPos;
import com.zalvevio.genomics.base.immune.clonotype.Match;
import com.zalvevio.genomics.base.immune.matcher.MappingSegmentMatcher;
import com.zalvevio.genomics.base.immune.matcher.ScfSegmentMatcher;
import com.zalvevio.genomics.base.immune.matcher.SpecificRegionSegmentMatcher;
import com.zalvevio.genomics.base.immune.references.ImmuneReferencesImpl;
import com.zalvevio.genomics.base.immune.references.ReferenceSegmentAnnotationTools;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.collections.api.map.primitive.LongObjectMap;
import org.eclipse.collections.api.map.primitive.MutableLongObjectMap;
import org.eclipse.collections.api.set.primitive.LongSet;
import org.eclipse.collections.impl.factory.primitive.LongObjectMaps;

/**
 * Holds no per-run state; everything a run needs is built inside compute and passed between the
 * private steps, and only the progress shares and segment-type sets are shared constants.
 */
public class ImmuneRepertoireComputerImpl implements ImmuneRepertoireComputer {

	// Share of the progress spent on identifying each segment type
	private static final Map<SegmentType, Double> SEGMENT_PROGRESS = Map.of(SegmentType.V,
			0.28, SegmentType.J, 0.28, SegmentType.D, 0.10, SegmentType.C, 0.20);
	/**
	 * Progress left over for the sorting and output steps: 1.0 - (0.28 + 0.28 + 0.10 + 0.20) =
	 * 0.14 of each input's share.
	 */
	private static final double REPORT_SEGMENTS_PROGRESS = 1.0 - SEGMENT_PROGRESS.values().stream().mapToDouble(
			d -> d).sum();
	/**
	 * Segment types reported to the output handler after the first pass, which fills builders from
	 * the V/J matches.
	 */
	private static final Set<SegmentType> V_J = Set.of(SegmentType.V, SegmentType.J);
	/**
	 * Segment types reported after the second pass, which adds the D/C matches to the same
	 * builders.
	 */
	private static final Set<SegmentType> D_C = Set.of(SegmentType.D, SegmentType.C);

	/**
	 * Resolves the reference list from the parameters through the application context, then
	 * applies the same checks as validateReferences.
	 */
	@Override
	public void validate(ImmuneRepertoireValidateInput input) {
		ImmuneRepertoireParameters parameters = input.getParameters();
		ApplicationContext applicationContext = input.getApplicationContext();
		Target<String> problems = input.getErrorsTarget();
		NucleotideSequenceList referenceSegments = parameters.getReferenceSegments(applicationContext);
		validateReferences(referenceSegments, problems);
	}

	@Override
	public void validateReferences(ImmuneRepertoireReferenceValidateInput input) {
		NucleotideSequenceList referenceSegments = input.getReferenceSegments();
		Target<String> problems = input.getErrorsTarget();
		validateReferences(referenceSegments, problems);

	}

	/**
	 * Collects problems rather than throwing, so the caller sees all of them together. Duplicates
	 * and unsupported values are gathered into sets first and reported as one message each; for
	 * example, three segments named "X" give a single "X" entry in the duplicate-names message.
	 * The receptor-type count is checked only when at least one segment was seen, because an empty
	 * list is reported as "No reference segments" instead.
	 */
	private void validateReferences(NucleotideSequenceList referenceSegments, Target<String> problems) {
		Set<String> segmentNames = new HashSet<>();
		Set<String> duplicatedSegmentNames = new HashSet<>();
		Set<String> segmentChainAndIds = new HashSet<>();
		Set<String> duplicatedSegmentChainAndIds = new HashSet<>();
		Set<String> unspoortedChains = new HashSet<>();
		Set<String> unspoortedSegmentTypes = new HashSet<>();
		int count = 0;
		Set<ReceptorType> receptorTypes = new HashSet<>();
		for (Sequence segment : referenceSegments.asListOfSequences()) {
			count++;
			String name = segment.getName();
			// Set.add returns false from the second occurrence on, so any name seen at least twice
			// lands in the duplicates set exactly once.
			if (segmentNames.add(name) == false) {
				duplicatedSegmentNames.add(name);
			}
			Chain chain = validateChain(problems, unspoortedChains, segment);
			// Runs even when the chain is missing or unrecognised, so segment-type and
			// motif-position problems are still reported for that segment.
			validateSegmentTypeAndMotifPos(problems, unspoortedSegmentTypes, segment);
			String id = validateSegmentId(problems, segment);
			// Only a recognised chain with an id takes part in the chain/type consistency check,
			// the receptor-type set and the uniqueness key. Segments with an unsupported chain are
			// therefore reported once, as an unsupported chain, and nothing more is derived from
			// them.
			if (chain != null && id != null) { // Could be annotation validation
				validateSegmentTypeAnChain(problems, chain, segment);
				receptorTypes.add(chain.getReceptorType());
				// The key joins the chain's string form and the id, so the same id may repeat
				// across different chains but not within one chain.
				String chainAndId = chain + "-" + id;
				if (segmentChainAndIds.add(chainAndId) == false) {
					duplicatedSegmentChainAndIds.add(chainAndId);
				}
			}
		}
		if (duplicatedSegmentNames.isEmpty() == false) {
			problems.put(
					"Segment names should be unique. Found the following duplicates: " + duplicatedSegmentNames);
		}
		if (duplicatedSegmentChainAndIds.isEmpty() == false) {
			problems.put("Segment chains and IDs should be unique. Found the following duplicates: "
					+ duplicatedSegmentChainAndIds);
		}
		if (unspoortedChains.isEmpty() == false) {
			problems.put("The following chains are not supported: " + unspoortedChains);
		}
		if (unspoortedSegmentTypes.isEmpty() == false) {
			problems.put("The following segment types are not supported: " + unspoortedSegmentTypes);
		}
		// A list with segments whose chains are all unrecognised leaves receptorTypes empty and
		// passes this check; the unsupported-chain message covers it.
		if (count == 0) {
			problems.put("No reference segments");
		} else if (receptorTypes.size() > 1) {
			problems.put("Multiple types are not supported, found: " + receptorTypes);
		}
	}

	/**
	 * Returns the parsed chain, or null when the annotation is missing or not recognised. A
	 * missing chain is reported at once per segment, while unrecognised chain strings are only
	 * collected so the caller can report them in one combined message.
	 */
	private Chain validateChain(Target<String> problems, Set<String> unspoortedChains, Sequence segment) {
		if (segment.hasAnnotation("Chain") == false) {
			problems.put("Segment without chain:" + segment.getName());
		} else {
			String chainAsString = (String) segment.getAnnotation("Chain");
			if (Chain.isRecognizedChain(chainAsString)) {
				return Chain.fromString(chainAsString);
			} else {
				unspoortedChains.add(chainAsString);
			}
		}
		return null;
	}

	/**
	 * Requires a motif-position feature exactly when the parsed type's shouldHaveMotifPos is true,
	 * and reports one that is present when it is false. A type string that SegmentType.fromString
	 * rejects is collected as unsupported and gives null.
	 */
	private SegmentType validateSegmentTypeAndMotifPos(Target<String> problems, Set<String> unspoortedSegmentTypes,
			Sequence segment) {
		if (segment.hasAnnotation("Segment type")) {
			String segmentTypeString = (String) segment.getAnnotation("Segment type");
			try {
				SegmentType segmentType = SegmentType.fromString(segmentTypeString);
				Optional<Feature> motifPosFeature = ReferenceSegmentAnnotationTools.getMotifPositionFeature(
						segment);
				if (segmentType.shouldHaveMotifPos()) {
					if (motifPosFeature.isEmpty()) {
						problems.put("Segment without motif position: " + segment.getName());
					}
				} else if (motifPosFeature.isPresent()) {
					problems.put("Segment with motif position: " + segment.getName());
				}
				return segmentType;
			} catch (ImmuneRepertoireException e) {
				unspoortedSegmentTypes.add(segmentTypeString);
				return null;
			}
		} else {
			problems.put("Segment without segment type: " + segment.getName());
			return null;
		}
	}

	/**
	 * Returns the "SegmentId" annotation, or null after reporting the segment when the annotation
	 * is absent.
	 */
	private String validateSegmentId(Target<String> problems, Sequence segment) {
		if (segment.hasAnnotation("SegmentId") == false) {
			problems.put("Segment without segment id: " + segment.getName());
			return null;
		} else {
			return (String) segment.getAnnotation("SegmentId");
		}
	}

	/**
	 * Parses the segment type again and reports it when the chain's allowed segment types do not
	 * include it. A missing annotation or an unparsable type is passed over here, because
	 * validateSegmentTypeAndMotifPos has already reported both.
	 */
	private void validateSegmentTypeAnChain(Target<String> problems, Chain chain, Sequence segment) {
		if (segment.hasAnnotation("Segment type")) {
			String segmentTypeString = (String) segment.getAnnotation("Segment type");
			try {
				SegmentType segmentType = SegmentType.fromString(segmentTypeString);
				if (chain.getSegmentTypes().contains(segmentType) == false) {
					problems.put("Segment contains " + segmentType.getSymbol() + " segment but has chain "
							+ chain.getName());
				}
			} catch (ImmuneRepertoireException e) {
				// Already reported
			}
		}
	}

	/**
	 * Unlike validation, this signals problems by throwing IllegalStateException: once when no
	 * segment with both Chain and SegmentId yields a receptor type, and once when more than one
	 * type is found. Segments lacking either annotation are skipped.
	 */
	@Override
	public ReceptorType getReceptorType(ImmuneRepertoireInput input, ApplicationContext context) {
		ImmuneRepertoireParameters parameters = input.getParameters();
		NucleotideSequenceList referenceSegments = parameters.getReferenceSegments(context);
		Set<ReceptorType> types = new HashSet<>();
		for (Sequence segment : referenceSegments.asListOfSequences()) {
			if ((segment.hasAnnotation("Chain") == false) || (segment.hasAnnotation("SegmentId") == false)) {
				continue;
			}
			String chainAsString = (String) segment.getAnnotation("Chain");
			Chain chain = Chain.fromString(chainAsString);
			types.add(chain.getReceptorType());
		}
		if (types.isEmpty()) {
			throw new IllegalStateException("No types found");
		} else if (types.size() > 1) {
			throw new IllegalStateException("Multiple types are not supported, found: " + types);
		}
		return types.iterator().next();
	}

	/**
	 * Reference construction failures are rethrown unchecked, since the references are expected to
	 * have passed validation before compute is called.
	 */
	@Override
	public void compute(ImmuneRepertoireInput input, ImmuneRepertoireOutputHandler outputHandler,
			ImmuneRepertoireContext ctx) throws ImmuneRepertoireException,
					ImmuneRepertoireUserException, InterruptedException {
		ApplicationContext applicationContext = ctx.getApplicationContext();
		Iterable<? extends NucleotideSequenceSource> inputSequences = input.getInputSequences();
		ImmuneRepertoireParameters parameters = input.getParameters();
		NucleotideSequenceList referenceSegment = parameters.getReferenceSegments(applicationContext);
		ImmuneReferencesImpl references = null;
		try {
			references = new ImmuneReferencesImpl(referenceSegment);
		} catch (ImmuneRepertoireException e) {
			throw new IllegalStateException(e);
		}
		// The references are recorded before any clonotype is emitted, so the handler has them
		// when clonotype records arrive.
		recordReferences(references, outputHandler);
		identifySegmentsAndBuildClonotypes(inputSequences, parameters, references, outputHandler, ctx);
	}

	private void recordReferences(ImmuneReferences references, ImmuneRepertoireOutputHandler outputHandler) {
		outputHandler.recordReferences(references);
	}

	/**
	 * Total reads are counted across all inputs first, so each input's child activity gets the
	 * share count / totalReads. For example, inputs of 300 and 100 reads get 0.75 and 0.25.
	 * startIdx grows by each input's read count, so read indices stay unique across inputs: 0–299
	 * for the first and 300–399 for the second.
	 */
	private void identifySegmentsAndBuildClonotypes(Iterable<? extends NucleotideSequenceSource> inputSequences,
			ImmuneRepertoireParameters parameters, ImmuneReferencesImpl references,
			ImmuneRepertoireOutputHandler outputHandler, ImmuneRepertoireContext ctx)
			throws InterruptedException, ImmuneRepertoireException {
		Activity activity = ctx.getActivity();
		MessageHandler messageHandler = ctx.getMessageHandler();
		TemporaryObjectManager tom = ctx.getTemporaryObjectManager();
		ApplicationContext applicationContext = ctx.getApplicationContext();
		long totalReads = computeTotalReadCount(inputSequences);
		activity.setCurrentActivity("Identify segments");
		messageHandler.postStatus("Identify segments");
		long startIdx = 0;
		for (NucleotideSequenceSource inputSequence : inputSequences) {
			// Fresh builders per input, so matches from one input never mix into the next. They
			// stay registered with the temporary object manager until they are disposed after the
			// output step.
			ClonotypeEntryBuildersWithMotifPos vAndJBuilder = new ClonotypeEntryBuildersWithMotifPos();
			AbstractClonotypeEntryBuilders<?> dAndCBuilder = new ClonotypeEntryBuildersWithoutMotifPos();
			tom.registerCleanupables(vAndJBuilder, dAndCBuilder);
			long count = getReadCount(inputSequence);
			String inputName = inputSequence.getName();
			NucleotideSequenceList inputCopy = copyWithReadIds(inputSequence, tom, startIdx);
			try {
				// The usage count is raised for the lifetime of this iteration and lowered in the
				// finally block even when a step throws or is stopped.
				inputCopy.increaseUsage();
				double thisFraction = 1.0 * count / totalReads;
				Activity childActivity = activity.getChildActivity(thisFraction);

				// The 0.14 left for reporting is split evenly over the four sort/processing steps,
				// 0.035 each, so each child activity's steps add up to 1.0.
				double outputFraction = REPORT_SEGMENTS_PROGRESS / 4;

				// V segments
				Activity vSegmentsActivity = startActivity(childActivity, messageHandler, inputName, SegmentType.V);
				identifyVSegments(inputCopy, vAndJBuilder, parameters, references, vSegmentsActivity,
						applicationContext);
				endActivity(vSegmentsActivity);

				// J segments
				Activity jSegmentsActivity = startActivity(childActivity, messageHandler, inputName, SegmentType.J);
				// J matching is limited to the reads the V pass matched, so V must run first.
				Match.MatchedReadsIdx matchedReadsIdx = vAndJBuilder.getMatchedReadsIdx();
				identifyJSegments(inputCopy, matchedReadsIdx, vAndJBuilder, parameters, references, jSegmentsActivity);
				endActivity(jSegmentsActivity);

				Activity sortingVAndJActivity = startActivity(childActivity, messageHandler,
						"Sorting identified V and J segments", outputFraction);
				// Must run before getVAndJClonotypes creates this builder's iterator, which is
				// then advanced once per read in list order.
				vAndJBuilder.buildAndSort(sortingVAndJActivity);

				// Output V and J segments
				Activity vAndJActivity = startActivity(childActivity, messageHandler,
						"Processing identified V and J segments", outputFraction);
				LongObjectMap<ClonotypeEntryBuilder> clonotypesWithVAndJ = getVAndJClonotypes(inputCopy, parameters,
						references, vAndJBuilder, outputHandler, startIdx, vAndJActivity);

				// D segments
				Activity dSegmentsActivity = startActivity(childActivity, messageHandler, inputName, SegmentType.D);
				// D and C matching see only the read indices kept in clonotypesWithVAndJ, that is,
				// reads whose V/J builder was valid.
				identifyDSegments(inputCopy, clonotypesWithVAndJ, dAndCBuilder, parameters, references,
						dSegmentsActivity);
				endActivity(dSegmentsActivity);

				// C segments
				Activity cSegmentsActivity = startActivity(childActivity, messageHandler, inputName, SegmentType.C);
				identifyCSegments(inputCopy, clonotypesWithVAndJ, dAndCBuilder, parameters, references,
						cSegmentsActivity, applicationContext);
				endActivity(cSegmentsActivity);

				Activity sortingDAndCActivity = startActivity(childActivity, messageHandler,
						"Sorting identified D and C segments", outputFraction);
				// Sorted before outputClonotypes creates the D/C iterator and walks it in read
				// order.
				dAndCBuilder.buildAndSort(sortingDAndCActivity);
				// Now that we have all matches, we can put each clonotype
				// into a ClonotypeEntry and record that

				// Output D and C segments
				Activity outputActivity = startActivity(childActivity, messageHandler,
						"Processing identified D and C segments", outputFraction);
				outputClonotypes(inputCopy, parameters, references, clonotypesWithVAndJ, dAndCBuilder, outputHandler,
						startIdx,
						outputActivity);

				// Advanced only after this input's clonotypes are out, because the copy's read
				// indices and the map keys were based on the old value.
				startIdx += count;
				tom.disposeCleanupables(vAndJBuilder, dAndCBuilder);
				childActivity.setProgress(1.0);
			} finally {
				inputCopy.decreaseUsage();
			}
		}
		activity.setProgress(1.0);
	}

	/**
	 * A paired list stores both mates as separate sequences, so the count is halved; for example,
	 * 1000 paired sequences count as 500 reads.
	 */
	private long getReadCount(NucleotideSequenceSource inputSequences) {
		long count = SequenceTools.getSequenceCount(SequenceType.ALL, inputSequences);
		if (PairedSequenceListTools.isPairedSequenceList(inputSequences)) {
			return count / 2;
		} else {
			return count;
		}
	}

	private long computeTotalReadCount(Iterable<? extends NucleotideSequenceSource> inputSequences) {
		long result = 0;
		for (NucleotideSequenceSource nss : inputSequences) {
			result += getReadCount(nss);
		}
		return result;
	}

	/*
	 * Returns a copy of the input where each read carries temporary annotations with its read index
	 */
	private NucleotideSequenceList copyWithReadIds(NucleotideSequenceSource input, TemporaryObjectManager tom,
			long startIdx) {
		// Each sequence is cloned and tagged with a temporary read index. The index is startIdx +
		// idx for unpaired input, and startIdx + idx / 2 for paired input, so both mates share one
		// index: with startIdx 300, sequences 0 and 1 get 300, and 2 and 3 get 301. The boolean
		// passed with it is true for unpaired reads and for the first mate (even idx) only. The
		// list builder is registered with the temporary object manager only while it is being
		// filled. The finished list is handed to the caller, and its paired-end status is copied
		// so later pairing checks on the copy match the input.
		long idx = 0;
		boolean isPaired = PairedSequenceListTools.isValidPairedSequenceList(input);
		SequenceListBuilder sequenceListBuilder = FactoryManager.getInstance().getSequenceListFactory()
				.createBuilder();
		tom.registerCleanupable(sequenceListBuilder);
		BasicSequenceAccessor basicSequenceAccessor = input.getBasicSequenceAccessor();
		Iterator<BasicSequence> iterator = basicSequenceAccessor.getBasicSequenceIterator(SequenceType.ALL);
		while (iterator.hasNext()) {
			BasicSequence bs = iterator.next();
			BasicSequence bsClone = clone(bs);
			// No undo for the temporary annotations
			if (bsClone instanceof Sequence sequence) {
				sequence.startNoUndoBlock();
			}
			long temporaryReadIdxAnnotation = startIdx + ((isPaired) ? idx / 2 : idx);
			TemporaryReadAnnotator.setAnnotations(bsClone, temporaryReadIdxAnnotation,
					!isPaired || (isPaired && (idx % 2 == 0)));
			if (bsClone instanceof Sequence sequence) {
				sequence.endNoUndoBlock();
			}
			sequenceListBuilder.addSequence(bsClone);
			idx++;
		}
		NucleotideSequenceList outputSequenceList = (NucleotideSequenceList) sequenceListBuilder.finish();
		outputSequenceList.setName("temp copy");
		PairedSequenceListTools.copyPairedEndStatus(input, outputSequenceList);
		tom.deregisterCleanupable(sequenceListBuilder);
		return outputSequenceList;
	}

	/**
	 * Builds a new basic sequence from the given one through the sequence factory; the temporary
	 * annotations are set on this result.
	 */
	private BasicSequence clone(BasicSequence seq) {
		return FactoryManager.getInstance().getSequenceFactory().createBasicSequence(seq);
	}

	/**
	 * Matches V across every read of the copy; the null restriction argument means no read set
	 * limits the search.
	 */
	private void identifyVSegments(NucleotideSequenceList inputCopy,
			AbstractClonotypeEntryBuilders<?> clonotypeEntryBuilders, ImmuneRepertoireParameters parameters,
			ImmuneReferencesImpl references, Activity activity, ApplicationContext applicationContext)
			throws ImmuneRepertoireException, InterruptedException {
		MappingSegmentMatcher segmentMatcher = new MappingSegmentMatcher(parameters, references, applicationContext,
				SegmentType.V);
		segmentMatcher.matchSegments(inputCopy, null, clonotypeEntryBuilders, activity);
	}

	/**
	 * Matches J with the SCF matcher, restricted to the read indices that had a V match.
	 */
	private void identifyJSegments(NucleotideSequenceList input, Match.MatchedReadsIdx readIdxWithMatch,
			AbstractClonotypeEntryBuilders<?> clonotypeEntryBuilders, ImmuneRepertoireParameters parameters,
			ImmuneReferences references, Activity activity)
			throws ImmuneRepertoireException, InterruptedException {
		ScfSegmentMatcher segmentMatcher = new ScfSegmentMatcher(parameters, (ImmuneReferencesImpl) references,
				SegmentType.J);
		segmentMatcher.matchSegments(input, readIdxWithMatch, clonotypeEntryBuilders, activity);
	}

	/**
	 * Matches D only on the reads that carry a V/J clonotype builder.
	 */
	private LongSet identifyDSegments(NucleotideSequenceList input,
			LongObjectMap<ClonotypeEntryBuilder> clonotypesWithVAndJ,
			AbstractClonotypeEntryBuilders<?> clonotypeEntryBuilders, ImmuneRepertoireParameters parameters,
			ImmuneReferencesImpl references, Activity activity)
			throws ImmuneRepertoireException, InterruptedException {
		SpecificRegionSegmentMatcher segmentMatcher = new SpecificRegionSegmentMatcher(parameters, references,
				SegmentType.D);
		return segmentMatcher.matchSegments(input, clonotypesWithVAndJ, clonotypeEntryBuilders, activity);
	}

	/**
	 * Matches C by mapping, like V, but only on the reads that carry a V/J clonotype builder.
	 */
	private void identifyCSegments(NucleotideSequenceList input,
			LongObjectMap<ClonotypeEntryBuilder> clonotypesWithVAndJ,
			AbstractClonotypeEntryBuilders<?> clonotypeEntryBuilders, ImmuneRepertoireParameters parameters,
			ImmuneReferencesImpl references, Activity activity, ApplicationContext applicationContext)
			throws ImmuneRepertoireException, InterruptedException {
		MappingSegmentMatcher segmentMatcher = new MappingSegmentMatcher(parameters, references, applicationContext,
				SegmentType.C);
		segmentMatcher.matchSegments(input, clonotypesWithVAndJ, clonotypeEntryBuilders, activity);
	}

	/**
	 * Walks the copy in list order, taking sequences two at a time when paired. It keys each read
	 * by the temporary index stored on its first mate. The V/J iterator fills a fresh builder per
	 * read. Identified V/J types are recorded for every read, but only valid builders are kept.
	 * The progress counter advances only for kept builders, against the read count. The returned
	 * map is an immutable view.
	 */
	private LongObjectMap<ClonotypeEntryBuilder> getVAndJClonotypes(NucleotideSequenceSource input,
			ImmuneRepertoireParameters parameters,
			ImmuneReferencesImpl references, AbstractClonotypeEntryBuilders<?> builder,
			ImmuneRepertoireOutputHandler outputHandler, long startIdx, Activity activity) {
		TranslationTableEntry geneticCode = parameters.getGeneticCode();
		Translator dnaToProteinTranslator = TranslatorTools.getDnaToProteinTranslator(geneticCode.number);
		boolean isPaired = PairedSequenceListTools.isValidPairedSequenceList(input);
		long sequenceCount = SequenceTools.getSequenceCount(SequenceType.ALL, input);
		Iterator<BasicSequence> iterator = input.getBasicSequenceAccessor().getBasicSequenceIterator(
				SequenceType.ALL);
		ClonotypeEntryBuilderIterator clonotypeIterator = builder.createClonotypeEntryBuilderIterator(references,
				dnaToProteinTranslator);
		MutableLongObjectMap<ClonotypeEntryBuilder> clonotypesWithVAndJ = LongObjectMaps.mutable.empty();
		long idx = 0;
		while (iterator.hasNext()) {
			BasicSequence r1 = iterator.next();
			BasicSequence r2;
			// A trailing sequence without a mate in a paired list is treated as a read with no
			// second mate.
			if (isPaired) {
				if (iterator.hasNext()) {
					r2 = iterator.next();
				} else {
					r2 = null;
				}
			} else {
				r2 = null;
			}
			// The index set in copyWithReadIds is the key that links this pass, the D/C matches
			// and outputClonotypes to the same read.
			long readIdx = TemporaryReadAnnotator.getTemporaryReadIndex(r1);
			ClonotypeEntryBuilder clonotypeBuilder = new ClonotypeEntryBuilder();
			clonotypeIterator.next(r1, r2, clonotypeBuilder);
			Set<SegmentType> identifiedSegmentTypes = clonotypeBuilder.getIdentifiedSegmentTypes(
					V_J);
			outputHandler.recordPotentialClonotye(identifiedSegmentTypes);
			if (clonotypeBuilder.isValid() == false) {
				continue;
			}
			clonotypesWithVAndJ.put(readIdx, clonotypeBuilder);
			idx++;
			activity.setProgress(idx, (isPaired) ? sequenceCount / 2 : sequenceCount);
		}
		return (LongObjectMap<ClonotypeEntryBuilder>) clonotypesWithVAndJ.toImmutable();
	}

	/**
	 * Second walk over the same copy in the same order. Reads without a V/J builder are skipped
	 * before the D/C iterator is advanced, so the iterator steps only through reads that the D and
	 * C matchers saw. The D/C results are added to the existing builder, and only builders that
	 * are still valid are emitted.
	 */
	private void outputClonotypes(NucleotideSequenceSource input, ImmuneRepertoireParameters parameters,
			ImmuneReferencesImpl references, LongObjectMap<ClonotypeEntryBuilder> clonotypesWithVAndJ,
			AbstractClonotypeEntryBuilders<?> dAndCBuilder, ImmuneRepertoireOutputHandler outputHandler,
			long startIdx, Activity activity) {

		TranslationTableEntry geneticCode = parameters.getGeneticCode();
		Translator dnaToProteinTranslator = TranslatorTools.getDnaToProteinTranslator(geneticCode.number);
		boolean isPaired = PairedSequenceListTools.isValidPairedSequenceList(input);
		long sequenceCount = SequenceTools.getSequenceCount(SequenceType.ALL, input);
		Iterator<BasicSequence> iterator = input.getBasicSequenceAccessor().getBasicSequenceIterator(
				SequenceType.ALL);
		ClonotypeEntryBuilderIterator dAndCClonotypeIt = dAndCBuilder.createClonotypeEntryBuilderIterator(
				references,
				dnaToProteinTranslator);

		long idx = 0;
		while (iterator.hasNext()) {
			BasicSequence r1 = iterator.next();
			BasicSequence r2;
			if (isPaired) {
				if (iterator.hasNext()) {
					r2 = iterator.next();
				} else {
					r2 = null;
				}
			} else {
				r2 = null;
			}
			long readIdx = TemporaryReadAnnotator.getTemporaryReadIndex(r1);
			ClonotypeEntryBuilder clonotypeBuilder = clonotypesWithVAndJ.get(readIdx);
			if (clonotypeBuilder == null) {
				continue;
			}
			dAndCClonotypeIt.next(r1, r2, clonotypeBuilder);
			Set<SegmentType> identifiedSegmentTypes = clonotypeBuilder.getIdentifiedSegmentTypes(
					D_C);
			outputHandler.recordPotentialClonotye(identifiedSegmentTypes);
			if (clonotypeBuilder.isValid() == false) {
				continue;
			}
			// The receiver's calls follow this order: begin, entry fields, first read, optional
			// mate, end.
			ClonotypeReceiver clonotypeReceiver = outputHandler.beginClonotype();
			ClonotypeEntry entry = clonotypeBuilder.getClonotypeEntry();
			entry.addToReceiver(clonotypeReceiver, dnaToProteinTranslator);
			ClonotypeDataImpl data = new ClonotypeDataImpl(clonotypeBuilder, references);
			clonotypeReceiver.sequence(r1, data);
			if (r2 != null) {
				clonotypeReceiver.sequenceMate(r2, data);
			}
			clonotypeReceiver.endClonotype();
			idx++;
			activity.setProgress(idx, (isPaired) ? sequenceCount / 2 : sequenceCount);
		}
	}

	/**
	 * Names the step after the segment symbol and input, for example "Identifying V segments:
	 * sample", and takes its progress share from SEGMENT_PROGRESS.
	 */
	private static Activity startActivity(Activity parent, MessageHandler messageHandler,
			String inputName, SegmentType segmentType)
			throws InterruptedException {
		return startActivity(parent, messageHandler,
				"Identifying " + segmentType.getSymbol() + " segments: " + inputName,
				SEGMENT_PROGRESS.get(segmentType));
	}

	/**
	 * checkStop runs first so a stop request raises InterruptedException before a new child
	 * activity is started or a status is posted.
	 */
	private static Activity startActivity(Activity parent, MessageHandler messageHandler, String name,
			double fraction)
			throws InterruptedException {
		parent.checkStop();
		messageHandler.postStatus(name);
		Activity result = parent.getChildActivity(fraction);
		result.setCurrentActivity(name);
		return result;
	}

	/**
	 * Checks for a stop request before marking the step complete, so a stop during matching is not
	 * hidden by a finished progress value.
	 */
	private static void endActivity(Activity activity) throws InterruptedException {
		activity.checkStop();
		activity.setProgress(1.0);
	}
}
