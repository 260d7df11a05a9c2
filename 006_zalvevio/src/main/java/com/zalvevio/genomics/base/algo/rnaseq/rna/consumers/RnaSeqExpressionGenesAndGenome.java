package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.util.datastructures.IntervalTree;
import com.zalvevio.api.clc.util.datastructures.Segment;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.ExternalInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqMatchInfo;
import com.zalvevio.genomics.base.algo.expression.naming.TranscriptExpressionFeatureNamingStrategy;
import com.zalvevio.genomics.base.algo.rnaseq.biotype.FeatureTypeForBiotype;
import com.zalvevio.genomics.base.algo.rnaseq.rna.computer.RnaSeqInterpreterAsRnaSeqParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A RnaSeqExpression implementation that has genes and the full genome sequence.
 */

public final class RnaSeqExpressionGenesAndGenome extends AbstractRnaExpression {

    /**
     * The key for transcript annotations which indicate a gene has no transcripts, and a transcript is made for it.
     */
    private static final String ARTIFICIAL_TRANSCRIPT_ANNOTATION = "Transcript created for gene without transcript";

    /**
     * The stages the setup goes through.
     */
    private enum InitializationStage {
        /** Accepting genes */
        ADDING_GENES,
        /** Accepting transcripts. */
        ADDING_TRANSCRIPTS,
        /** No more transcripts will be added */
        DONE
    }  
    
    /** The current chromosome being consumed. */
    private Chromosome currentChromosome = null;
    /** The index of the current chromosome. */
    private int currentChromosomeIndex = 0;
    /** The current gene index. */
    private int geneIndex = 0;
    
    /** Allows lookup of genes by name or ID. */
    private RnaSeqGeneIndexLookup geneIndexLookup = new RnaSeqExpressionGenesAndGenomeGeneIndexLookup();
    
    /**
     * Mapping from chromosome index to the searcher for the genes on that chromosome.
     */
    private final Map<Integer, GeneSearcher> chrToGeneSearcher = new HashMap<>();
    /** Genes between startChrGeneIndex and geneIndex belong to the current chromosome. */
    private int startChrGeneIndex = 0;
    /**  The names of resized genes. */
    private final Collection<String> resizedGenes = CreateList.of();
    /** The names of resized transcripts. */
    private final Collection<String> resizedTranscripts = CreateList.of();
    /** The names of transcripts that were dropped because they were circular on a non-circular chromosome. */
    private final Collection<String> invalidCircularTranscripts = CreateList.of();
    /** The names of transcripts that could not be assigned a gene (and were dropped.) */
    private final Collection<String> couldNotBeAssignedGeneTranscripts = CreateList.of();

    /** Genes that have not been given a transcript so far. */
    private Set<GeneInfo> genesWithoutTranscripts;
        
    /** The current stage of setup. */
    private InitializationStage stage = InitializationStage.ADDING_GENES;


    /** 
     * See {@link RnaSeqExpressionBuilder}.
     * 
     * @param input            the input structure
     */
    RnaSeqExpressionGenesAndGenome(RnaSeqExpressionBuilderInput input) {
        super(input);
    }
    /**
     * See  {@link RnaSeqExpressionBuilder}.
     * <P>
     * @param genome                      the full genome sequence
     * @param p                           the parameters describing the alignment
     * @param numSpikeIns                 the number of spike-ins included in the reference list
     * @param countExpressionValuesFromUmis whether or not UMIs should be counted as expression values in per Molecule units
     */
    RnaSeqExpressionGenesAndGenome(
            Genome genome,
            RnaSeqInterpreter p,
            int numSpikeIns,
            boolean countExpressionValuesFromUmis) {
        this(RnaSeqExpressionBuilderInput.begin()
                .genome(genome)
                .parameters(new RnaSeqInterpreterAsRnaSeqParameters(p))
                .numSpikeIns(numSpikeIns)
                .countExpressionValuesFromUmi(countExpressionValuesFromUmis)
                .finish());
    }

    @Override
    public void addChromosome(Chromosome c) {
        // Ignored
    }

    @Override
    public void startChromosome(int chrIndex) {
        if (currentChromosome != null) {
            throw new IllegalStateException("Already consuming");
        }

        currentChromosome = genome.chromosome(chrIndex);
        currentChromosomeIndex = chrIndex;

        startChrGeneIndex = geneIndex;
    }
    
    @Override
    public void addGene(Feature gene) {
    	if (stage == InitializationStage.ADDING_TRANSCRIPTS) {
    		throw new IllegalStateException(
    				"All genes must be added before the first transcript is added.");
    	}
    	if (stage == InitializationStage.DONE) {
    	    throwIllegalStateCalledAfterSetupComplete();
    	}
        // Ignore genes that contain ExternalIntervals.
    	if (hasExternalInterval(gene.getRegion())) {
			return;
		}	
        // Needs currentChromosome for its length, so genes can only be added between
        // startChromosome and endChromosome.
        Region contiguousGeneRegion = contiguousRegionSpanning(gene.getRegion(), currentChromosome.getLength());
        // The gene list and geneIndexLookup must both receive the same geneIndex. The lookup
        // rejects any index other than its next one.
        addGeneInfo(currentChromosomeIndex, gene.getName(), contiguousGeneRegion, gene);
        // For example, a gene of two separate exons becomes one span and is reported as resized.
        if (!contiguousGeneRegion.equals(gene.getRegion())) {
            resizedGenes.add(gene.getName());
        }
        // The lookup keeps the gene's original region, not the contiguous one, for its containment
        // tests.
        geneIndexLookup.addGene(currentChromosomeIndex, gene, geneIndex);
        geneIndex++;
        registerBiotypes(gene, FeatureTypeForBiotype.GENE);
    } 
    
    private boolean hasExternalInterval(Region r) {
    	for (Interval i:r) {
    		if (i instanceof ExternalInterval) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Collapses a region into one span from the first interval's start to the furthest end, or two
     * spans when it wraps past the chromosome end. Example, length 1000, intervals 900-950,
     * 980-1000, 10-50: the third interval ends at 50, not past 1000, which marks the wrap. The
     * result is 900-1000 and 0-50.
     */
    private Region contiguousRegionSpanning(Region r, int currentChromosomeLength) {
        Iterator<Interval> ii = r.getIntervalIterator();
        List<Interval> contiguousIntervals = CreateList.of();
        Integer startPos = null;
        Integer endPos = null;
        boolean wrappingDetected = false;
        while (ii.hasNext()) {
            Interval i = ii.next();
            int currentStart = i.getFirstPos().getMin();
            if (startPos == null) {
                startPos = currentStart;
            }
            int currentEnd = i.getLastPos().getMax();
            if (endPos != null && currentEnd <= endPos) {
                wrappingDetected = true;
            } else {
                endPos = currentEnd;
            } 
            if (wrappingDetected) {
                contiguousIntervals.add(
                        new SimpleInterval(startPos, currentChromosomeLength, r.getStrand()));
                startPos = 0;
                endPos = currentEnd;
            }
        }
        contiguousIntervals.add(new SimpleInterval(startPos, endPos, r.getStrand()));
        return new Region(contiguousIntervals);
    }

    private void throwIllegalStateCalledAfterSetupComplete() {
        throw new IllegalStateException("Cannot add more features after setup is done.");
    }

    @Override
    public boolean addTranscript(Feature transcript) {
    	// The first transcript closes gene setup, so any later addGene throws.
    	if (stage == InitializationStage.ADDING_GENES) {
    		finishSettingUpGenes();
    	}
    	if (stage == InitializationStage.DONE) {
    	    throwIllegalStateCalledAfterSetupComplete();
    	}
    	Integer geneIndex = getGeneIndex(transcript);

    	// Transcripts with external intervals are dropped without being recorded in any list.
    	if (hasExternalInterval(transcript.getRegion())) {
			return false;
		}
    	if (!currentChromosome.isCircular()) {
    	    // A transcript that wraps past the end cannot lie on a linear chromosome, so it is
    	    // dropped and recorded.
    	    if (transcript.getRegion().isWrapping(currentChromosome.getLength())) {
    	        invalidCircularTranscripts.add(transcript.getName());
    	        return false;
    	    }
    	}

        // This local geneIndex hides the field. The transcript is dropped when no gene is found or
        // addTranscriptInfo refuses it. Both cases are recorded as unassigned.
        if (geneIndex != null && addTranscriptInfo(geneIndex, transcript, resizedTranscripts)) {
            // Once a gene has a real transcript, it gets no artificial one later.
            genesWithoutTranscripts.remove(genes.get(geneIndex));
    		registerBiotypes(transcript, FeatureTypeForBiotype.TRANSCRIPT);
            return true;
    	} else {
            couldNotBeAssignedGeneTranscripts.add(transcript.getName());
    		return false;
    	}
    }
        
    /**
     * The list of genes without transcripts is built by eliminating genes that we have seen to have transcripts as we
     * see the transcripts.
     * <p>
     * This method takes the genes added so far and marks them as all not having transcripts. It also switches the
     * state of the expression builder.
     */
    private void finishSettingUpGenes() {
        // The LinkedHashSet keeps gene order, so artificial transcripts come out in gene-index
        // order.
        genesWithoutTranscripts = new LinkedHashSet<>(this.genes);
        stage = InitializationStage.ADDING_TRANSCRIPTS;
    }
    
    private Integer getGeneIndex(Feature transcript) {
        return geneIndexLookup.getGeneIndex(currentChromosomeIndex, transcript);
    }

    private boolean isArtificialTranscript(Feature transcript) {
        return transcript.getFirstAnnotation(ARTIFICIAL_TRANSCRIPT_ANNOTATION) != null;
    }

    /**
     * Create artificial transcripts for all genes on this chromosome without transcripts so far.
     * <p>
     * Will switch over to accepting only transcripts, if genes is being accepted.
     * <p>
     * @param chrIndex    the chr to create transcripts for genes on. The gene list is filtered to create the list of
     *        transcripts
     * @return transcripts
     */
    public List<Feature> createTranscriptsForGenesWithoutTranscriptsOnChr(int chrIndex) {
        if (stage == InitializationStage.ADDING_GENES) {
            finishSettingUpGenes();
        }
        List<Feature> artificialTranscriptList = new ArrayList<>();

        for (GeneInfo gi : genesWithoutTranscripts) {
            if (gi.chrIndex == chrIndex) {
                Feature artificialTranscript = gi.createTranscriptFromGeneInfo();
                // The annotation makes the lookup require an exact region match with the gene when
                // these are added as transcripts and several genes share the name or ID.
                artificialTranscript.addAnnotation(ARTIFICIAL_TRANSCRIPT_ANNOTATION, true);
                artificialTranscriptList.add(artificialTranscript);
            }
        }
        return artificialTranscriptList;
    }
    

    @Override
    public Collection<String> getResizedGenes() {
        return resizedGenes;
    }

    @Override
    public Collection<String> getResizedTranscripts() {
        return resizedTranscripts;
    }


    @Override
    public Collection<String> getInvalidCircularTranscripts() {
        return invalidCircularTranscripts;
    }
    
    @Override
    public Collection<String> getCouldNotBeAssignedGeneTranscripts() {
        return couldNotBeAssignedGeneTranscripts;
    }

    @Override
    public void endChromosome() {
        if (currentChromosome == null) {
            throw new IllegalStateException("not consuming");
        }
        // A searcher is built only the first time a chromosome index ends. It covers the genes
        // added since startChromosome, [startChrGeneIndex, geneIndex).
        if (!chrToGeneSearcher.containsKey(currentChromosomeIndex)) {
            // GeneSearcher reads currentChromosome for the tree size, so it must be built before
            // currentChromosome is cleared below.
            chrToGeneSearcher.put(currentChromosomeIndex, new GeneSearcher(genes, startChrGeneIndex, geneIndex));
        }
        currentChromosome = null;
    }

    @Override
    protected void doneSetupInner() {
        stage = InitializationStage.DONE;
        // Both renames rely on geneIndexLookup, so it is only dropped after them.
        renameGenesWithDuplicateNames();
        renameTranscriptsWithDuplicateNames();

        geneIndexLookup = null;
    }

    public static String getDuplicatedGeneName(String name, int occurrence) {
        // Occurrence is 0-based, so two genes named "A" become "A_1" and "A_2". The first
        // occurrence is renamed too.
        return name + "_" + (occurrence + 1);
    }

    private void renameGenesWithDuplicateNames() {
        Map<String, List<Integer>> geneNamesToIndex = geneIndexLookup.getGeneNamesToIndex();


        for (List<Integer> indexes : geneNamesToIndex.values()) {
            if (indexes.size() > 1) {

                int currentOccurrence = 0;
                for (int index : indexes) {
                    GeneInfo gi = genes.get(index);
                    String newName = getDuplicatedGeneName(gi.name, currentOccurrence);
                    genes.set(index, gi.rename(newName));
                    currentOccurrence++;
                }

            }
        }


    }

    private void renameTranscriptsWithDuplicateNames() {
        TranscriptExpressionFeatureNamingStrategy.TranscriptRenamer renamer =
                new TranscriptExpressionFeatureNamingStrategy.TranscriptRenamer();

        // Every name is registered before any is issued, so each issued name can take all
        // transcript names into account.
        for (TranscriptInfo ti : transcripts) {
            String name = ti.getName();
            renamer.registerName(name);
        }

        for (TranscriptInfo ti : transcripts) {
            String name = ti.getName();
            String newName = renamer.issueName(name);
            ti.setName(newName);
        }
    }
    @Override
    public Set<Integer> geneIndex(RnaSeqMatchInfo mi, RnaSeqInterpreter.StrandSpecific strand, boolean secondOfPair) {
        int referenceNumber = mi.getReferenceNumber();

        // Reference numbers below genome.size() are chromosomes. Higher ones are transcripts at
        // referenceNumber - genome.size(), e.g. with 3 chromosomes, reference 5 is transcript 2.
        if (referenceNumber < genome.size()) {

            GeneSearcher searcher = chrToGeneSearcher.get(referenceNumber);

            return searcher.getIndex(mi, genes, strand, secondOfPair);
        }

        Optional<Integer> transcriptIndex = transcriptIndex(mi, strand, secondOfPair);

        if (transcriptIndex.isPresent()) {
            TranscriptInfo ti = transcripts.get(transcriptIndex.get());
            // A transcript match yields exactly the gene its transcript belongs to.
            return Collections.singleton(ti.getGeneIndex());
        }

        return Collections.emptySet();
    }

    @Override
    public final Optional<Integer> transcriptIndex(RnaSeqMatchInfo mi, RnaSeqInterpreter.StrandSpecific strand, boolean secondOfPair) {
        int referenceNumber = mi.getReferenceNumber();
        // Chromosome matches and matches on the wrong strand of their transcript give an empty
        // result.
        if (referenceNumber >= genome.size()) {
            int transcriptIndex = referenceNumber - genome.size();
            TranscriptInfo ti = transcripts.get(transcriptIndex);

            if (strand.rightStrand(ti.strand, mi.isReversed(), secondOfPair)) {
                return Optional.of(transcriptIndex);
            }
        }
        return Optional.empty();
    }
    /**
     * Allows the quick determination of the genes encompassing chromosome positions. Initialize with the range of
     * genes for a chromosome.
     */
    private final class GeneSearcher {
        /**
         * Interval tree over the gene intervals. The values stored in the segments are indexes into the gene list.
         */
        private IntervalTree tree;

        /**
         * The constructor. Construct with the list of genes, and a range between startIndex and endIndex, which holds
         * the genes of the current chromosome.
         *
         * @param genes        the genes
         * @param startIndex   the start index
         * @param endIndex     the end index
         */
        private GeneSearcher(List<GeneInfo> genes, int startIndex, int endIndex) {
            // The tree spans the current chromosome. Each gene interval becomes a segment whose
            // value is the gene index, so a wrapped gene adds two segments.
            tree = new IntervalTree(0, currentChromosome.getLength());
            for (int index = startIndex; index < endIndex; index++) {
                GeneInfo gi = genes.get(index);
                Iterator<Interval> ii = gi.region.getIntervalIterator();
                while (ii.hasNext()) {
                    Interval interval = ii.next();
                    tree.add(new Segment(interval.getFirstPos().getMin(), interval.getLastPos().getMax(), index));
                }
            }

        }

        /**
         * Find indexes of all genes containing this region.
         *
         * @param mi              matched read
         * @param genes           the full list of genes. Must be the same content as given when genes were added
         * @param strand          strand specification
         * @param secondOfPair when secondOfPair is true, the feature and alignment strands should allow opposite
         *                        directions (if strand specific).
         *                        If secondOfPair is false, the feature and alignment direction should allow
         *                        the same strands.
         * @return set of gene indexes. There may be more than one.
         */
        Set<Integer> getIndex(RnaSeqMatchInfo mi, List<GeneInfo> genes, RnaSeqInterpreter.StrandSpecific strand, boolean secondOfPair) {
            int mainStart = mi.getReferenceStartPosition();
            int mainEnd = mi.getReferenceEndPosition();

            Set<Integer> indexes = new HashSet<>();

            // Positions past the chromosome end are folded back by one length. With length 1000,
            // start 1005 becomes 5.
            if (mainStart > tree.getEnd()) {
                mainStart -= tree.getEnd();
            }

            // Candidates are found by start position only. Containment of the whole match is
            // checked per gene below.
            List<Segment> potentialSegments = tree.getSegmentsContaining(mainStart);

            for (Segment s: potentialSegments) {
                int index = (int) s.getValue();

                GeneInfo gi = genes.get(index);

                // With length 1000, a match 990-1010 becomes start 990, end 10.
                if (mainEnd > tree.getEnd()) {
                    mainEnd -= tree.getEnd();
                }


                if (strand.rightStrand(gi.strand, mi.isReversed(), secondOfPair) && gi.isContaining(mainStart, mainEnd)) {
                    indexes.add(index);
                }
            }

            return indexes;
        }


    }


    @Override
    public boolean hasTranscripts() {
        return !transcripts.isEmpty();
    }

    @Override
    public boolean isIntergenic(RnaSeqMatchInfo mi) {
        // A match is intergenic when no gene is found for it, checked with BOTH_STRANDS.
        return geneIndex(mi, RnaSeqInterpreter.StrandSpecific.BOTH_STRANDS, true).isEmpty();
    }



    /**
     * Count the number of unique explained matches for this transcript region(s)
     * @param matches The set of matches to count unique explained matches on.
     * @param secondOfPair if true, then feature strand is anti parallel to match direction in order to do a match.
     * @return the number of unique explained matches found among the matches.
     */
    @Override
    public int getMultiMatchCount(List<? extends RnaSeqMatchInfo> matches, boolean secondOfPair) {
        // There is nothing to search for, it has to be unique
        if (matches.size() == 1) {
            // A single match counts as 1 without any strand check.
            return 1;
        }

        /*
         * Count the distinct genomic positions among the matches.
         */

        int count = 0;

        Set<ReferenceStartEnd> referenceNumberStartEndPositions = new HashSet<>();
        for (RnaSeqMatchInfo match : matches) {
            // Always map to the positions on the genome
            int refNr = getRefNr(match, secondOfPair);
            DoubleInt pos = getStartEnd(match, secondOfPair);
            // pos == null when the match is on the wrong strand of its transcript
            if (pos != null) {
                // Transcript matches are mapped to genome coordinates first. The same genomic hit
                // through two transcripts therefore counts once.
                ReferenceStartEnd rsse = new ReferenceStartEnd(refNr, pos.n1, pos.n2);
                // only counted when not seen before
                if (referenceNumberStartEndPositions.add(rsse)) {
                    count++;
                }
            }
        }
        // Can be 0 when every transcript match is on the wrong strand.
        return count;
    }

    /**
     * Reference number with start and end position of a match.
     * @param ref reference number
     * @param start start position
     * @param end end position
     */
    private record ReferenceStartEnd(int ref, int start, int end) {}

    private int getRefNr(RnaSeqMatchInfo matchInfo, boolean secondOfPair) {
        if (matchInfo.getReferenceNumber() < genome.size()) {
            return matchInfo.getReferenceNumber();
        } else {

            Optional<Integer> ti = transcriptIndex(matchInfo, strand, secondOfPair);

            if (!ti.isPresent()) {
                // Only reached for wrong-strand matches. getStartEnd then returns null, so -1
                // never enters the counted set.
                return -1;
            }
            // use the chromosome of the transcript's gene
            TranscriptInfo info = transcripts.get(ti.get());
            return genes.get(info.getGeneIndex()).chrIndex;
        }
    }

    /**
     * 
     * @param m the read align match info
     * @param secondOfPair if true, the read/fragment is regarded as being the second read of a pair
     * @return start end positions on the genome, or null if the match is on the wrong strand of its transcript.
     */
    private DoubleInt getStartEnd(RnaSeqMatchInfo m, boolean secondOfPair) {
        int refNr = m.getReferenceNumber();
        int startPosition;
        int endPosition;
        if (refNr < genome.size()) {
            startPosition = m.getReferenceStartPosition();
            endPosition = m.getReferenceEndPosition();

            int refLength = genome.chromosome(refNr).getLength();

            // Folds positions past the origin. With length 1000, start 1000 becomes 0, while end
            // 1000 stays 1000.
            if (startPosition >= refLength) {
                startPosition  -=  refLength;
            }
            if (endPosition > refLength) {
                endPosition -= refLength;
            }

            return new DoubleInt(startPosition, endPosition);
        } else {
            int index = refNr - genome.size();
            // the positions are in transcript coordinates
            TranscriptInfo transcriptInfo = transcripts.get(index);


            if (!strand.rightStrand(transcriptInfo.strand, m.isReversed(), secondOfPair)) {
                 return null;
            }

            Region transcriptRegion = transcriptInfo.getRegion();

            int refStartPos;
            int refEndPos;
            int startPos;
            int endPos;

            refStartPos = m.getReferenceStartPosition();
            refEndPos = m.getReferenceEndPosition();


            // The start maps as leftmost and the end does not, so a position on an exon boundary
            // lands on different exons for each.
            startPos = getGenomicPosition(refStartPos, transcriptRegion, true);

            endPos = getGenomicPosition(refEndPos, transcriptRegion, false);

            return new DoubleInt(startPos, endPos);
        }
    }

    @Override
    public int getMultiMatchCount(List<? extends RnaSeqMatchInfo> matchesLeft, List<? extends RnaSeqMatchInfo> matchesRight) {
        // The left mate is counted as first of pair, the right mate as second. The result is at
        // least 1.
        return Math.max(1, Math.max(getMultiMatchCount(matchesLeft, false),
                getMultiMatchCount(matchesRight, true)));
    }

    /**
     * Walks exons in region order, summing their lengths. Example, exons of length 50 starting at
     * 100 and at 300: position 50 as a start maps to 300, as an end maps to 150. Positions beyond
     * the total length throw.
     */
    private static int getGenomicPosition(int pos, Region region, boolean leftMost) {
        // keeps track of when a given exon ends
        int lastPositionInExon = 0;

        for (Interval interval : region) {
            lastPositionInExon += interval.getMaxLength();

            if ((leftMost && pos < lastPositionInExon) || (!leftMost && pos <= lastPositionInExon)) {
                return interval.getFirstPos().getMin() + (pos - (lastPositionInExon - interval.getMaxLength()));
            }
        }

        throw new IllegalArgumentException("position " + pos + " not within transcript");
    }

    private class RnaSeqExpressionGenesAndGenomeGeneIndexLookup extends RnaSeqGeneIndexLookup {

        /**
         * Creates the gene to index.
         *
         */
        public RnaSeqExpressionGenesAndGenomeGeneIndexLookup() {
            super(featureIdStrategy);
        }

        @Override
        protected boolean isRegionMustMatchExactly(Feature transcript) {
            // Artificial transcripts must equal their gene's region when several genes are
            // candidates.
            return isArtificialTranscript(transcript);
        }
    }
}
