/*
 * Builds an assembly cluster from a clonotype reference and the reads aligned to it, then marks
 * the CDR3 region on its consensus. The reference becomes a DNA sequence with one feature per
 * segment. Each read becomes a sequence with its annotations, point features and quality scores,
 * and is added with its existing local alignment. The builder then runs a reference assembly with
 * unambiguous voting. addCdr3Feature maps the reference V and J motif positions onto consensus
 * coordinates and, when the CDR3 is unique, checks the result against it; the insertion filter
 * also calls it and addFeature.
 */
package com.zalvevio.api.genomics.base.immune.alignment.editor;

import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConsensus;
import com.zalvevio.api.genomics.base.immune.alignment.AlignedRead;
import com.zalvevio.api.genomics.base.immune.alignment.AlignmentsForSequenceCluster;
import com.zalvevio.api.genomics.base.immune.alignment.ClonotypeRead;
import com.zalvevio.api.genomics.base.immune.alignment.ClonotypeReadAnnotation;
import com.zalvevio.api.genomics.base.immune.alignment.ClonotypeReference;

import java.util.Collection;
import java.util.List;

/** Creates sequence clusters from a list of alignments. Performs (CLC) consensus making on top. */
public class SequenceClusterFromAlignmentsCreator
{
    /**
     * Placeholder region for features made from read annotations. The Feature overload of
     * addFeature replaces it with a point derived from the alignment, so it never reaches a
     * sequence.
     */
    private static final Region NO_REGION = new Region(0, 0);

    /**
     * Creates sequence cluster from alignments in {@code alignments}.
     *
     * @param alignments alignments to create sequence cluster from.
     * @return sequence cluster where CDR3 feature matches all CDR3's from {@code alignments}.
     */
    public static AssemblySequenceCluster createSequenceCluster(AlignmentsForSequenceCluster alignments)
    {
        ClonotypeReference reference = alignments.getReference();
        Sequence referenceAsSequence = getReferenceAsSequence(reference);

        SequenceClusterBuilder clusterBuilder = FactoryManager.getInstance().getSequenceClusterFactory().createBuilder(
            referenceAsSequence);

        List<? extends AlignedRead> alignedReads = alignments.getAlignedReads();

        for (AlignedRead aligned : alignedReads)
        {
            ClonotypeRead read = aligned.getRead();
            // Each read keeps the alignment it already has to the reference; nothing is realigned
            // here.
            BasicLocalAlignment bla = aligned.getAlignment().getBasicLocalAlignment();

            BasicSequence readAsSequence = FactoryManager.getInstance().getSequenceFactory().createBasicSequence(
                read.getName(),
                read.getSymbols(),
                ClonotypeAlignmentCommons.getAlphabet().getType());

            Collection<? extends ClonotypeReadAnnotation> annotations = read.getAnnotations();
            if (annotations.size() > 0)
            {
                // ANNOTATION entries become sequence annotations and FEATURE entries become point
                // features; addAnnotation ignores any other type.
                for (ClonotypeReadAnnotation annotation : annotations)
                {
                    // also takes care of features
                    addAnnotation(bla, readAsSequence, annotation);
                }
            }

            byte[] qualityScores = read.getQualityScores();
            // Quality scores are optional; without them the read is added with its symbols only.
            if (qualityScores != null)
            {
                TraceDataTools.addQualityScores(readAsSequence, qualityScores);
            }

            clusterBuilder.addMatch(readAsSequence, 1, bla);
        }

        AssemblySequenceCluster sequenceCluster;
        try
        {
            // The consensus is voted with VOTE_UNAMBIGUOUS, the same mode the insertion filter
            // uses when it reinstalls a consensus.
            sequenceCluster = clusterBuilder.createReferenceAssemblyResult(
                referenceAsSequence.getName(),
                ConflictResolutionMode.VOTE_UNAMBIGUOUS,
                false,
                NullActivity.INSTANCE);
        }
        catch (InterruptedException e)
        {
            throw new IllegalStateException("Unexpected interrupted-exception");
        }

        // Passing true makes a CDR3 length mismatch throw, unlike the filtering path, which passes
        // false.
        addCdr3Feature(alignments, sequenceCluster, true);

        return sequenceCluster;
    }

    private static Sequence getReferenceAsSequence(ClonotypeReference reference)
    {
        // The name joins all segment ids with colons; for example, ids a, b and c give a:b:c.
        String referenceName = String.join(":", reference.getSegmentId());
        SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
        Sequence referenceAsSequence = sequenceFactory.createSequence(
            referenceName,
            reference.getSymbols(),
            AlphabetTools.DNATYPE);

        // Segments are laid end to end. The first starts at 0 whatever getSegmentStart(0) returns,
        // each ends where the next begins, and the last ends at the reference length. For example,
        // starts 0, 300 and 320 with length 360 give regions 0-300, 300-320 and 320-360.
        int start = 0;
        int n = reference.getNumberOfSegments();

        for (int j = 0; j < n; j++)
        {
            String segmentId = reference.getSegmentId(j);
            int end;
            if (j < n - 1)
            {
                end = reference.getSegmentStart(j + 1);
            }
            else
            {
                end = reference.getLength();
            }

            Feature f = getFeature(segmentId, start, end);
            referenceAsSequence.addFeature(f);

            start = end;
        }
        return referenceAsSequence;
    }

    /**
     * Adds CDR3 feature to the consensus sequence of {@code sequenceCluster}.
     * The CDR3 feature spans the V-Motif to J-Motif region of the reference in {@code alignments}. If
     * {@code alignments} has a unique CDR3, the consensus CDR3 is checked against it.
     *
     * @param alignments source of reference and CDR3.
     * @param sequenceCluster sequence cluster to add CDR3 feature to.
     * @param shouldCdr3Match whether a CDR3 length mismatch is treated as an error.
     */
    public static void addCdr3Feature(
        AlignmentsForSequenceCluster alignments,
        AssemblySequenceCluster sequenceCluster,
        boolean shouldCdr3Match)
    {
        SequenceClusterConsensus consensus = sequenceCluster.getConsensus();
        LocalAlignment alignment = consensus.getLocalAlignment();

        ClonotypeReference reference = alignments.getReference();
        // Motif positions are in reference coordinates and are translated through the consensus
        // alignment; a position the walk never reaches throws IllegalStateException.
        int vMotifPos = mainToMatchIndex(reference.getVMotifPos(), alignment);
        int jMotifPos = mainToMatchIndex(reference.getJMotifPos(), alignment);
        Feature cdr3Feature = new Feature("CDR3", new Region(vMotifPos, jMotifPos), "CDR");

        // The feature is added before verification, so it stays on the consensus even if a check
        // below throws.
        consensus.getSequence().addFeature(cdr3Feature);

        if (alignments.hasUniqueCdr3())
        {
            // verify that consensus CDR3 matches alignments CDR3
            byte[] cdr3Symbols = alignments.getCdr3Symbols();
            byte[] consensusCdr3Symbols = consensus.getSequence().getSymbols(vMotifPos, jMotifPos);

            int n = cdr3Symbols.length;
            // A length mismatch throws only when shouldCdr3Match is true; otherwise the method
            // returns with the feature already in place.
            if (n != consensusCdr3Symbols.length)
            {
                if (shouldCdr3Match)
                    unexpectedCdr3(consensusCdr3Symbols, cdr3Symbols);

                return;
            }

            Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();
            for (int i = 0; i < n; i++)
            {
                // Symbols are compared with the DNA alphabet's couldBeIdentical rather than byte
                // equality, and a failed comparison throws regardless of shouldCdr3Match.
                if (!dnaAlphabet.couldBeIdentical(consensusCdr3Symbols[i], cdr3Symbols[i]))
                {
                    unexpectedCdr3(consensusCdr3Symbols, cdr3Symbols);
                }
            }
        }
    }

    private static void unexpectedCdr3(byte[] consensusCdr3Symbols, byte[] cdr3Symbols)
    {
        // The message prints the clonotype CDR3 first, although it is the second parameter.
        throw new IllegalStateException("CDR3 sequences do not agree, got " +
            AlphabetTools.convertDnaToString(cdr3Symbols) + " from clonotype and " +
            AlphabetTools.convertDnaToString(consensusCdr3Symbols) + " from consensus");
    }

    private static Feature getFeature(String segmentId, int start, int end)
    {
        SequenceClusterFromAlignmentsFeatureTypes.assertSegmentIdTypesAreSegmentTypeSymbol();

        // The feature type is the first character of the segment id, so an empty id throws
        // StringIndexOutOfBoundsException.
        String segmentType = "" + segmentId.charAt(0);
        return new Feature(segmentId, new Region(start, end), segmentType);
    }

    /**
     * Walks the columns from both start positions, advancing the main and match counters on their
     * residue flags. It returns the match counter at the first column whose main counter equals
     * the target. For example, main start 10, match start 0, main flags T F T, match flags T T T
     * and target 11 give 1 at the second column. A target never reached throws.
     */
    private static int mainToMatchIndex(
        int mainIndexToTranslate,
        LocalAlignment alignment)
    {
        int matchLength = alignment.getMatchLength();

        boolean[] mainResidues = alignment.getMainResidues(0, matchLength);
        boolean[] matchResidues = alignment.getMatchResidues(0, matchLength);

        int mainIndex = alignment.getMainStartPosition();
        int matchIndex = alignment.getMatchStartPosition();

        for (int i = 0; i < matchLength; i++)
        {
            if (mainIndex == mainIndexToTranslate) return matchIndex;

            if (mainResidues[i]) mainIndex++;
            if (matchResidues[i]) matchIndex++;
        }

        throw new IllegalStateException("Failed to find " + mainIndexToTranslate);
    }

    private static void addAnnotation(
        BasicLocalAlignment bla,
        BasicSequence readAsSequence,
        ClonotypeReadAnnotation annotation)
    {
        String key = annotation.getKey();
        String value = annotation.getValue();

        ClonotypeReadAnnotation.AnnotationType type = annotation.getType();
        // Only ANNOTATION and FEATURE are handled; any other type adds nothing to the read.
        switch (type)
        {
            case ANNOTATION:
                readAsSequence.addAnnotation(key, value);
                break;
            case FEATURE:
                // For features, the annotation key becomes the feature type and the value becomes
                // its name.
                addFeature(bla, readAsSequence, key, value);
                break;
            default:
                break;
        }
    }

    static void addFeature(BasicLocalAlignment bla, BasicSequence readAsSequence, String key, String value)
    {
        Feature feature = new Feature(value, NO_REGION, key);
        addFeature(bla, readAsSequence, feature);
    }

    /**
     * The original region is dropped. The new feature keeps the name and type, with start and end
     * both set to the BLA match start plus one.
     */
    static void addFeature(BasicLocalAlignment bla, BasicSequence readAsSequence, Feature feature)
    {
        int start = bla.getMatchStartPosition() + 1; // trim-off preceding gaps
        Region region = new Region(start, start);
        Feature updatedFeature = new Feature(feature.getName(), region, feature.getType());
        readAsSequence.addFeature(updatedFeature);
    }
}
