/*
 * Maps reads to all reference segments of one segment type with a multi-mapper read-mapping
 * algorithm, checks each hit's alignment, and passes good hits to the clonotype builders. When a
 * map of reads that already have clonotypes is given, only those reads are mapped, each taken as
 * the read chosen by its stored match type. Hits in that case must also agree in read and
 * direction with the stored type. The filtered read list and the mapping output are registered
 * with a TemporaryObjectManager and disposed in finally blocks. The reference list's usage is
 * raised for the duration of mapping.
 */
package com.zalvevio.genomics.base.immune.matcher;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.SimpleAlgoExecuter;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ClusterBasedReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoFacade;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoVariant;
import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireException;
import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireParameters;
import com.zalvevio.api.genomics.base.immune.ImmuneRepertoireUserException;
import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;
import com.zalvevio.genomics.base.immune.TemporaryReadAnnotator;
import com.zalvevio.genomics.base.immune.clonotype.AbstractClonotypeEntryBuilders;
import com.zalvevio.genomics.base.immune.clonotype.ClonotypeEntryBuilder;
import com.zalvevio.genomics.base.immune.clonotype.Match;
import com.zalvevio.genomics.base.immune.clonotype.alignment.PairwiseAlignmentWithMotifPos;
import com.zalvevio.genomics.base.immune.multimapper.MultiMapperAlgoVariant;
import com.zalvevio.genomics.base.immune.multimapper.MultiMapperReadExecutableVariant;
import com.zalvevio.genomics.base.immune.references.ImmuneReferencesImpl;
import com.zalvevio.genomics.base.immune.references.ReferenceSegmentAnnotationTools;
import com.zalvevio.genomics.base.immune.references.ReferenceSegmentImpl;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;

import org.eclipse.collections.api.map.primitive.LongObjectMap;

public class MappingSegmentMatcher {
    private final double lengthFraction;
    private final double similarityFraction;
    private final SegmentType segmentType;
    private final ImmuneReferencesImpl references;
    private final ApplicationContext applicationContext;

    /**
     * A loose length fraction for the mapper itself; the per-type lengthFraction is applied
     * afterwards in the isGood check against the reference length.
     */
    private static final double MAPPER_LENGTH_FRACTION = 0.1;


    public MappingSegmentMatcher(ImmuneRepertoireParameters parameters, ImmuneReferencesImpl references,
                                 ApplicationContext applicationContext, SegmentType segmentType) {
        this.references = references;
        this.lengthFraction = parameters.getLengthFraction(segmentType);
        this.similarityFraction = parameters.getSimilarityFraction(segmentType);
        this.segmentType = segmentType;
        this.applicationContext = applicationContext;
    }

    public void matchSegments(NucleotideSequenceList input, LongObjectMap<ClonotypeEntryBuilder> clonotypesWithVAndJ,
                              AbstractClonotypeEntryBuilders<?> clonotypeEntryBuilders, Activity activity) throws InterruptedException, ImmuneRepertoireException {
        // With no references of this segment type, nothing is mapped and the builders are left
        // unchanged.
        if (references.getSegmentsByType(segmentType).isEmpty()) {
            return;
        }

        TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            NucleotideSequenceList readsToMap;
            // A filtered list is built and registered for disposal; otherwise the caller's input
            // is used and never disposed here.
            if (clonotypesWithVAndJ != null) {
                readsToMap = getReadsToMap(input, clonotypesWithVAndJ, tom);
                tom.registerClcObject(readsToMap);
            } else {
                readsToMap = input;
            }

            SequenceList referenceSegments = references.getSegmentsByTypeAsSequenceList(segmentType);
            // Balanced by decreaseUsage in the inner finally, so mapping failures still release
            // it.
            referenceSegments.increaseUsage();

            // Pairing is judged on the original input, not on the filtered list.
            boolean isPaired = PairedSequenceListTools.isValidPairedSequenceList(input);
            try {
                ClusterBasedReadMappingObject mappedReads = mapReadsToReference(referenceSegments, readsToMap, activity);
                tom.registerClcObject(mappedReads);

                // Each cluster's main sequence is a reference segment, identified by the chain and
                // segment id read from its annotations.
                for (AssemblySequenceCluster sequenceCluster : mappedReads.getClusters()) {
                    Sequence ref = sequenceCluster.getMainSequence();
                    Chain chain = ReferenceSegmentAnnotationTools.getChain(ref);
                    String segmentId = ReferenceSegmentAnnotationTools.getSegmentId(ref);

                    ReferenceSegmentImpl refSeg = references.getReferenceSegment(chain, segmentId);

                    if (refSeg == null) {
                        throw new IllegalStateException("Failed to find reference for " + chain + " " + segmentId);
                    }

                    // Every reference found must be of the type this matcher was built for.
                    if (refSeg.getSegmentType() != segmentType) {
                        throw new IllegalArgumentException(
                                "Got unexpected segment type from reference: " + refSeg.getSegmentType() + " but expected " + segmentType);
                    }
                    OptionalInt segmentMotifPos = refSeg.getMotifPos();
                    for (ScatteredLocalAlignment match : sequenceCluster) {
                        // The temporary read index links the hit back to its read's entry in the
                        // clonotype map and builders.
                        Long readIdx = TemporaryReadAnnotator.getTemporaryReadIndex(match.getBasicSequence());
                        // Uses the read's stored match type from the clonotype map; a missing map
                        // accepts every hit.
                        if (!hasRightMatchType(match, clonotypesWithVAndJ, isPaired)) {
                            // need to skip reads in clonotypesWithVAndJ with wrong match type
                            continue;
                        }
                        Match.MatchType matchType = Match.MatchType.get(match);
                        if (matchType == Match.MatchType.INVALID) {
                            continue;
                        }
                        PairwiseAlignmentWithMotifPos alignment = PairwiseAlignmentWithMotifPos.of(match, matchType, ref, segmentMotifPos);
                        // Hits are checked against this matcher's similarity and length fractions,
                        // using the mapped reference's length.
                        if (alignment.isGood(similarityFraction, lengthFraction, ref.getLength())) {
                            clonotypeEntryBuilders.addMatch(readIdx, segmentMotifPos, segmentType,
                                    refSeg.getIdentifier(), alignment);
                        }
                    }
                }
                // Explicit disposal after normal completion; disposeAll in the outer finally
                // covers exceptions and early exits.
                tom.disposeClcObject(mappedReads);
                if (clonotypesWithVAndJ != null) {
                    tom.disposeClcObject(readsToMap);
                }
            } finally {
                referenceSegments.decreaseUsage();
            }
        } finally {
            tom.disposeAll();
        }
    }

    /**
     * Walks the input and keeps only reads with an entry in the clonotype map, looked up by the
     * index of the first read. For each kept read, the sequence chosen by the stored match type
     * from r1 and r2 is added through addClone.
     */
    private static NucleotideSequenceList getReadsToMap(NucleotideSequenceList input,
                                                        LongObjectMap<ClonotypeEntryBuilder> clonotypesWithVAndJ,
                                                        TemporaryObjectManager tom) {
        boolean isPaired = PairedSequenceListTools.isValidPairedSequenceList(input);

        SequenceListBuilder sequenceListBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
        // The builder is registered so an exception before finish cleans it up, then deregistered
        // once the finished list exists.
        tom.registerCleanupable(sequenceListBuilder);

        BasicSequenceAccessor basicSequenceAccessor = input.getBasicSequenceAccessor();
        Iterator<BasicSequence> iterator = basicSequenceAccessor.getBasicSequenceIterator(SequenceType.ALL);
        while (iterator.hasNext()) {
            BasicSequence r1 = iterator.next();
            BasicSequence r2 = null;
            if (isPaired) {
                // For paired input, the next sequence is taken as the mate of r1, so each loop
                // pass consumes two sequences.
                r2 = iterator.next();
            }

            Long readIdx = TemporaryReadAnnotator.getTemporaryReadIndex(r1);
            ClonotypeEntryBuilder clonotype = clonotypesWithVAndJ.get(readIdx);
            if (clonotype == null) {
                continue;
            }

            Match.MatchType matchType = clonotype.getMatchType();

            BasicSequence read = matchType.getRead(r1, r2);
            addClone(read, sequenceListBuilder);
        }
        NucleotideSequenceList outputSequenceList = (NucleotideSequenceList) sequenceListBuilder.finish();
        tom.deregisterCleanupable(sequenceListBuilder);
        return outputSequenceList;
    }

    private static void addClone(BasicSequence seq, SequenceListBuilder builder) {
        // Adds a new BasicSequence created from seq by the sequence factory rather than seq
        // itself.
        BasicSequence clone = FactoryManager.getInstance().getSequenceFactory().createBasicSequence(seq);
        builder.addSequence(clone);
    }

    /**
     * Configures cluster output with no report and no unmapped collection, using local alignment.
     * Non-specific matches are placed randomly. The mapper's length fraction is fixed at 0.1, and
     * the similarity fraction comes from the parameters.
     */
    private ClusterBasedReadMappingObject mapReadsToReference(SequenceList references, NucleotideSequenceSource reads, Activity activity) throws ImmuneRepertoireException, InterruptedException, ImmuneRepertoireUserException {
        Algo algo = createMultiMapperAlgo();
        AlgoParameters params = algo.createNewDefaultParameterObject();
        ReadMappingParameters p = new ReadMappingParameters(params);
        p.references.putClcObject(references);
        p.createReport.put(false);
        p.collectUnmapped.put(false);
        p.outputMode.put(ReadMappingParameters.OutputMode.CLUSTER);
        p.lengthFraction.put(MAPPER_LENGTH_FRACTION);
        p.similarityFraction.put(similarityFraction);
        p.globalAlignment.put(false);
        p.nonSpecificMatchHandling.put(ReadMappingParameters.RepeatMode.RANDOM);

        List<NucleotideSequenceSource> inputObjects = Collections.singletonList(reads);
        SimpleAlgoExecuter executer = new SimpleAlgoExecuter();
        try {
            executer.executeAndThrowExceptions(algo, params, inputObjects, activity);
        } catch (InterruptedException e) {
            // Before rethrowing, each output object gets the same increase and decrease usage pair
            // that is applied below to outputs not returned.
            for (ClcObject o : executer.getOutputObjects()) {
                o.increaseUsage();
                o.decreaseUsage();
            }
            throw e;
        } catch (AlgoWarningException e) {
            // Warnings from the algorithm become user exceptions; any other failure becomes an
            // ImmuneRepertoireException, both with the segment type in the message.
            throw new ImmuneRepertoireUserException(getFailedErrorMessage(e), e);
        } catch (Exception e) {
            throw new ImmuneRepertoireException(getFailedErrorMessage(e), e);
        }
        // Returns the last cluster-based mapping among the outputs, or null if there is none;
        // every other output gets the usage pair.
        ClusterBasedReadMappingObject result = null;
        for (ClcObject o : executer.getOutputObjects()) {
            if (o instanceof ClusterBasedReadMappingObject) {
                result = (ClusterBasedReadMappingObject) o;
            } else {
                o.increaseUsage();
                o.decreaseUsage();
            }
        }
        return result;
    }

    private Algo createMultiMapperAlgo() {
        ReadMappingAlgoVariant algoVariant = new MultiMapperAlgoVariant();
        ReadMappingAlgoExecutableVariant executableVariant = new MultiMapperReadExecutableVariant();
        Algo algo = ReadMappingAlgoFacade.getInstance()
                .createReadMappingAlgoCustomExecutable(applicationContext, executableVariant, algoVariant);
        return algo;
    }

    private String getFailedErrorMessage(Exception e) {
        return "Failed to map reads to " + segmentType + ": " + e.getMessage();
    }

    /**
     * Accepts a hit whose match type has the same read and direction as the read's stored match
     * type, or as any of that type's single-read types. Without a clonotype map, every hit passes.
     * The map lookup assumes the read has an entry, which holds for reads built by getReadsToMap.
     */
    private static boolean hasRightMatchType(
            ScatteredLocalAlignment match,
            LongObjectMap<ClonotypeEntryBuilder> clonotypesWithVAndJ,
            boolean isPaired) {
        if (clonotypesWithVAndJ == null) {
            return true;
        }
        Match.MatchType matchType = Match.MatchType.get(match);
        Long readIdx = TemporaryReadAnnotator.getTemporaryReadIndex(match.getBasicSequence());
        Match.MatchType previousMatchType = clonotypesWithVAndJ.get(readIdx).getMatchType();
        if (matchType.isSameReadAndDirection(previousMatchType)) {
            return true;
        }
        // Example: a stored type covering both reads still accepts a hit on only one of them if
        // that read and its direction agree.
        Set<Match.MatchType> readMatchTypes = previousMatchType.getMatchTypesWithJustR1OrR2();
        for (Match.MatchType readMatchType : readMatchTypes) {
            if (matchType.isSameReadAndDirection(readMatchType)) {
                return true;
            }
        }
        return false;
    }
}
