/*
 * Indexes gene loci per chromosome, then pairs incoming transcript features with them, in a fixed
 * call order. Genes arrive through addFeature between startChromosome and endChromosome, and
 * endChromosome builds an interval tree over that chromosome's block of loci. The first
 * removeFeature or createTranscripts call switches to the transcript phase, where matched loci
 * leave the pending set. finish then renumbers duplicate names and blocks further adds. Matches
 * resolve either against chromosome references through the trees or against gene references
 * numbered past the genome's chromosome count.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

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
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;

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

public final class GeneTranscriptIndex extends AbstractRnaReference {
    /**
     * Non-null only between startChromosome and endChromosome; its length clips added regions and
     * sizes the interval tree.
     */
    private Chromosome currentChromosome = null;
    /**
     * Kept after endChromosome, so matchingIndex compares against the most recently started
     * chromosome.
     */
    private int chromosomeNumber = 0;
    /**
     * Running count of added features; each value is the locus position stored in indicesByName
     * and bounds the per-chromosome blocks.
     */
    private int featureIndex = 0;
    /**
     * Feature name to every locus position with that name, in insertion order; set to null by
     * finish.
     */
    private Map<String, List<Integer>> indicesByName = new HashMap<>();
    /**
     * ID annotation to feature name, used to resolve transcripts' Parent annotations back to gene
     * names.
     */
    private Map<String, String> namesById = new HashMap<>();
    /**
     * One interval index per chromosome number, built at the first endChromosome for that number.
     */
    private final Map<Integer, GeneTranscriptIndex.SegmentIndex> blocksByChromosome = new HashMap<>();
    /**
     * featureIndex when the current chromosome started, so [blockStart, featureIndex) covers
     * exactly its loci.
     */
    private int blockStart = 0;
    private final Collection<String> adjustedNameList;
    private final Collection<String> rejectedNameList;
    private int rejections;
    // Loci that no transcript has been matched to yet
    private Set<AbstractRnaReference.Locus> pendingTranscripts;
    private GeneTranscriptIndex.Phase phase;

    GeneTranscriptIndex(Genome genome, ReferenceSettings settings, RnaSeqInterpreter interpreter, int count) {
        super(genome, settings, interpreter, count);
        this.adjustedNameList = CreateList.of(new String[0]);
        this.rejectedNameList = CreateList.of(new String[0]);
        this.rejections = 0;
        this.phase = GeneTranscriptIndex.Phase.ADDING_GENES;
    }

    @Override
    public void addChromosome(Chromosome chromosome) {
    }

    /**
     * Throws if the previous chromosome was not ended, so calls must alternate with endChromosome.
     */
    @Override
    public void startChromosome(int chromosomeIndex) {
        if(this.currentChromosome != null) {
            throw new IllegalStateException("Already consuming");
        } else {
            this.currentChromosome = this.genome.chromosome(chromosomeIndex);
            this.chromosomeNumber = chromosomeIndex;
            this.blockStart = this.featureIndex;
        }
    }

    /**
     * Legal only in the gene phase. Each gene is clipped to the chromosome length, stored as a
     * locus, and indexed by name and ID. It requires startChromosome first, since the clip reads
     * currentChromosome.
     */
    @Override
    public void addFeature(Feature feature) {
        if(this.phase == GeneTranscriptIndex.Phase.ADDING_TRANSCRIPTS) {
            throw new IllegalStateException("All genes must be added before the first transcript is added.");
        } else if(this.phase == GeneTranscriptIndex.Phase.DONE) {
            this.checkNotDone();
        } else {
            Region region = this.clipRegion(feature.getRegion(), this.currentChromosome.getLength());
            super.addLocus(this.chromosomeNumber, feature.getName(), region, feature);
            if(!region.equals(feature.getRegion())) {
                this.adjustedNameList.add(feature.getName());
            }

            // Genes with the same name are all kept, each under its own locus position, and finish
            // numbers them later.
            if(this.indicesByName.containsKey(feature.getName())) {
                ((List)this.indicesByName.get(feature.getName())).add(Integer.valueOf(this.featureIndex));
            } else {
                this.indicesByName.put(feature.getName(), CreateList.of(new Integer[]{Integer.valueOf(this.featureIndex)}));
            }

            Object id = feature.getFirstAnnotation("ID");
            if(id != null && id instanceof String) {
                String idString = (String)id;
                this.namesById.put(idString, feature.getName());
            }

            ++this.featureIndex;
        }
    }

    // Splits a region that runs past the chromosome end (its intervals stop increasing) at that end
    private Region clipRegion(Region region, int length) {
        // Ignoring external intervals, the result is one span from the first interval's start to
        // the largest end seen. Once an interval's end fails to exceed that largest end, a leading
        // piece running up to the chromosome length is added as well. Example with length 1000 and
        // intervals 100-200, 300-400, 10-50: the end grows to 400, then 50 marks the wrap, giving
        // 100-1000 and 0-50.
        Iterator intervals = region.getIntervalIterator();
        List clipped = CreateList.of(new Interval[0]);
        Integer start = null;
        Integer end = null;
        boolean wrapped = false;

        Interval interval;
        while(intervals.hasNext()) {
            interval = (Interval)intervals.next();
            if(!(interval instanceof ExternalInterval)) {
                int min = interval.getFirstPos().getMin();
                if(start == null) {
                    start = Integer.valueOf(min);
                }

                int max = interval.getLastPos().getMax();
                if(end != null && max <= end.intValue()) {
                    wrapped = true;
                } else {
                    end = Integer.valueOf(max);
                }

                // After a wrap, the piece so far ends at the chromosome length and the rest
                // restarts at 0.
                if(wrapped) {
                    clipped.add(new SimpleInterval(start.intValue(), length, region.getStrand()));
                    start = Integer.valueOf(0);
                    end = Integer.valueOf(max);
                }
            }
        }

        clipped.add(new SimpleInterval(start.intValue(), end.intValue(), region.getStrand()));
        region = new Region(clipped);
        return region;
    }

    private void checkNotDone() {
        throw new IllegalStateException("Cannot add more features after setup is done.");
    }

    /**
     * Offers a transcript for pairing with a gene locus; the first call ends the gene phase. It
     * returns true only if a locus is found and acceptTranscript takes it, which also drops that
     * locus from pendingTranscripts. Otherwise the rejection count grows.
     */
    @Override
    public boolean removeFeature(Feature feature) {
        if(this.phase == GeneTranscriptIndex.Phase.ADDING_GENES) {
            this.startTranscripts();
        }

        if(this.phase == GeneTranscriptIndex.Phase.DONE) {
            this.checkNotDone();
        }

        int index = this.findFeatureIndex(feature);
        if(index >= 0 && this.acceptTranscript(Integer.valueOf(index), feature, this.rejectedNameList)) {
            this.pendingTranscripts.remove(this.loci.get(index));
            return true;
        } else {
            ++this.rejections;
            return false;
        }
    }

    private void startTranscripts() {
        // Copies all loci in insertion order, so each starts unmatched and createTranscripts walks
        // them in locus order.
        this.pendingTranscripts = new LinkedHashSet<>(this.loci);
        this.phase = GeneTranscriptIndex.Phase.ADDING_TRANSCRIPTS;
    }

    private int findFeatureIndex(Feature feature) {
        List candidates = this.candidateIndices(feature);
        // No candidate gives -1. A single candidate is taken without any chromosome or region
        // check, and several candidates go to matchingIndex.
        return candidates.isEmpty()?-1:(candidates.size() == 1?((Integer)candidates.get(0)).intValue():this.matchingIndex(feature, candidates));
    }

    private List<Integer> candidateIndices(Feature feature) {
        ArrayList candidates = new ArrayList();
        String name = feature.getName();
        List byName = (List)this.indicesByName.get(name);
        if(byName != null) {
            candidates.addAll(byName);
        }

        // Parent IDs are consulted only when the transcript's own name matches no gene.
        if(candidates.isEmpty()) {
            candidates.addAll(this.parentIndices(feature));
        }

        return candidates;
    }

    /**
     * Resolves each String Parent value through namesById to a gene name, then to every locus with
     * that name; unknown IDs are skipped.
     */
    private List<Integer> parentIndices(Feature feature) {
        ArrayList indices = new ArrayList();
        Iterator parents = feature.getAnnotation("Parent").iterator();

        while(parents.hasNext()) {
            Object parent = parents.next();
            if(parent instanceof String) {
                String name = this.namesById.get((String)parent);
                if(name != null) {
                    List byName = (List)this.indicesByName.get(name);
                    if(byName != null) {
                        indices.addAll(byName);
                    }
                }
            }
        }

        return indices;
    }

    /**
     * Returns the first candidate, in list order, that sits on the last started chromosome.
     * Synthetic transcripts need exactly its region; other transcripts need a region the locus
     * contains. Returns -1 if none qualifies.
     */
    private int matchingIndex(Feature feature, List<Integer> candidates) {
        Iterator iterator = candidates.iterator();

        while(iterator.hasNext()) {
            int index = ((Integer)iterator.next()).intValue();
            AbstractRnaReference.Locus locus = this.loci.get(index);
            if(this.chromosomeNumber == locus.chromosomeIndex) {
                Region region = feature.getRegion();
                if(this.isSyntheticTranscript(feature)) {
                    if(locus.region.equals(feature.getRegion())) {
                        return index;
                    }
                } else if(locus.containsRegion(region)) {
                    return index;
                }
            }
        }

        return -1;
    }

    private boolean isSyntheticTranscript(Feature feature) {
        return feature.getFirstAnnotation("Transcript created for gene without transcript") != null;
    }

    /**
     * Builds a feature, tagged as synthetic, for each still-pending locus on the chromosome. It
     * does not remove them from pendingTranscripts; they leave only when offered back through
     * removeFeature, where an exact region match is required.
     */
    public List<Feature> createTranscripts(int chromosomeIndex) {
        if(this.phase == GeneTranscriptIndex.Phase.ADDING_GENES) {
            this.startTranscripts();
        }

        ArrayList created = new ArrayList();
        Iterator iterator = this.pendingTranscripts.iterator();

        while(iterator.hasNext()) {
            AbstractRnaReference.Locus locus = (AbstractRnaReference.Locus)iterator.next();
            if(locus.chromosomeIndex == chromosomeIndex) {
                Feature feature = locus.toFeature();
                feature.addAnnotation("Transcript created for gene without transcript", Boolean.valueOf(true));
                created.add(feature);
            }
        }

        return created;
    }

    @Override
    public Collection<String> adjustedNames() {
        return this.adjustedNameList;
    }

    @Override
    public Collection<String> rejectedNames() {
        return this.rejectedNameList;
    }

    @Override
    public int rejectionCount() {
        return this.rejections;
    }

    /**
     * Builds the tree before clearing currentChromosome, because SegmentIndex reads that
     * chromosome's length. A chromosome number already indexed keeps its first tree.
     */
    @Override
    public void endChromosome() {
        if(this.currentChromosome == null) {
            throw new IllegalStateException("not consuming");
        } else {
            if(!this.blocksByChromosome.containsKey(Integer.valueOf(this.chromosomeNumber))) {
                this.blocksByChromosome.put(Integer.valueOf(this.chromosomeNumber), new GeneTranscriptIndex.SegmentIndex(this.loci, this.blockStart, this.featureIndex));
            }

            this.currentChromosome = null;
        }
    }

    /**
     * Once the phase is DONE, addFeature and removeFeature throw before reading indicesByName,
     * which is why it can be dropped here.
     */
    @Override
    protected void finish() {
        this.phase = GeneTranscriptIndex.Phase.DONE;
        this.numberDuplicates();
        this.indicesByName = null;
    }

    /**
     * Appends _1, _2 and so on, in insertion order, to loci sharing a name. For example, two genes
     * named X at positions 4 and 9 become X_1 and X_2, while unique names stay as they are.
     */
    private void numberDuplicates() {
        Iterator lists = this.indicesByName.values().iterator();

        while(lists.hasNext()) {
            List indices = (List)lists.next();
            if(indices.size() > 1) {
                int number = 1;
                Iterator iterator = indices.iterator();

                while(iterator.hasNext()) {
                    int index = ((Integer)iterator.next()).intValue();
                    AbstractRnaReference.Locus locus = this.loci.get(index);
                    this.loci.set(index, locus.withName(locus.name + "_" + number));
                    ++number;
                }
            }
        }

    }

    /**
     * Reference numbers below the chromosome count go through that chromosome's tree, which
     * endChromosome must have built. Higher numbers are gene references, answered with the gene's
     * locus position when positionOf accepts the strand.
     */
    @Override
    public Set<Integer> positionsOf(CasBuilder.MatchInfo match, RnaSeqInterpreter.StrandSpecific specific, boolean secondRead) {
        int referenceNumber = match.getReferenceNumber();
        if(referenceNumber < this.genome.size()) {
            return ((GeneTranscriptIndex.SegmentIndex)this.blocksByChromosome.get(Integer.valueOf(referenceNumber))).overlappingIndices(match, this.loci, specific, secondRead);
        } else {
            Optional found = this.positionOf(match, specific, secondRead);
            return found.isPresent()?Collections.singleton(Integer.valueOf((this.genes.get(((Integer)found.get()).intValue())).locusIndex())):Collections.emptySet();
        }
    }

    /**
     * Only gene references yield a value, and it is a gene index, not a locus position. With 24
     * chromosomes, reference 30 gives gene 6 if the strand rule accepts the match.
     */
    @Override
    public final Optional<Integer> positionOf(CasBuilder.MatchInfo match, RnaSeqInterpreter.StrandSpecific specific, boolean secondRead) {
        int referenceNumber = match.getReferenceNumber();
        if(referenceNumber >= this.genome.size()) {
            int geneIndex = referenceNumber - this.genome.size();
            AbstractRnaReference.Gene gene = (AbstractRnaReference.Gene)this.genes.get(geneIndex);
            if(specific.rightStrand(gene.strand, match.isReversed(), secondRead)) {
                return Optional.of(Integer.valueOf(geneIndex));
            }
        }

        return Optional.empty();
    }

    /**
     * Interval tree over one chromosome's block of loci: one segment per locus interval, carrying
     * the locus position as its value. It must be built while that chromosome is current.
     */
    private final class SegmentIndex {
        private IntervalTree tree;

        private SegmentIndex(List<AbstractRnaReference.Locus> locusList, int start, int end) {
            this.tree = new IntervalTree(0, GeneTranscriptIndex.this.currentChromosome.getLength());
            for(int index = start; index < end; ++index) {
                AbstractRnaReference.Locus locus = locusList.get(index);
                Iterator intervals = locus.region.getIntervalIterator();
                while(intervals.hasNext()) {
                    Interval interval = (Interval)intervals.next();
                    this.tree.add(new Segment(interval.getFirstPos().getMin(), interval.getLastPos().getMax(), Integer.valueOf(index)));
                }
            }

        }

        /**
         * Finds segments covering the match start, then keeps loci that pass the strand rule and
         * contain the whole range. Positions past the tree end, built from the chromosome length,
         * are folded back by it. With end 1000, position 1010 and 30 residues, the start becomes
         * 10 and the end 1040 becomes 40.
         */
        Set<Integer> overlappingIndices(CasBuilder.MatchInfo match, List<AbstractRnaReference.Locus> locusList, RnaSeqInterpreter.StrandSpecific specific, boolean secondRead) {
            int start = match.getReferencePosition();
            int end = start + CasTools.getMainResidueCount(match.getMatchData());
            HashSet indices = new HashSet();
            if(start > this.tree.getEnd()) {
                start -= this.tree.getEnd();
            }

            Iterator segments = this.tree.getSegmentsContaining(start).iterator();

            while(segments.hasNext()) {
                Segment segment = (Segment)segments.next();
                int index = ((Integer)segment.getValue()).intValue();
                AbstractRnaReference.Locus locus = locusList.get(index);
                if(end > this.tree.getEnd()) {
                    end -= this.tree.getEnd();
                }

                if(specific.rightStrand(locus.strand, match.isReversed(), secondRead) && locus.containsRange(start, end)) {
                    indices.add(Integer.valueOf(index));
                }
            }

            return indices;
        }
    }

    private static enum Phase {
        ADDING_GENES,
        ADDING_TRANSCRIPTS,
        DONE;
    }

    @Override
    public boolean hasEntries() {
        return !this.genes.isEmpty();
    }

    /**
     * Passes BOTH_STRANDS instead of strandSpecific, and always as second read.
     */
    @Override
    public boolean hasNoPositions(CasBuilder.MatchInfo match) {
        return this.positionsOf(match, RnaSeqInterpreter.StrandSpecific.BOTH_STRANDS, true).isEmpty();
    }

    /**
     * Counts matches with distinct spans per chromosome. Gene matches are keyed by their gene's
     * chromosome and mapped to genome coordinates, so a chromosome hit and a gene hit that map to
     * the same span count once. Gene matches rejected by the strand rule get a null interval and
     * are not counted.
     */
    @Override
    public int countUniqueMatches(List<CasBuilder.MatchInfo> matches, boolean secondRead) {
        int count = 0;
        HashMap intervalsByKey = new HashMap();
        Iterator iterator = matches.iterator();

        while(iterator.hasNext()) {
            CasBuilder.MatchInfo match = (CasBuilder.MatchInfo)iterator.next();
            int key = this.referenceKey(match, secondRead);
            intervalsByKey.putIfAbsent(Integer.valueOf(key), new HashSet());
            HashSet seen = (HashSet)intervalsByKey.get(Integer.valueOf(key));
            DoubleInt interval = this.intervalOf(match, secondRead);
            if(interval != null && seen.add(interval)) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Chromosome references key by their own number. Gene references key by the chromosome of the
     * gene's locus, or by -1 when the strand rule rejects the match.
     */
    private int referenceKey(CasBuilder.MatchInfo match, boolean secondRead) {
        if(match.getReferenceNumber() < this.genome.size()) {
            return match.getReferenceNumber();
        } else {
            Optional found = this.positionOf(match, this.strandSpecific, secondRead);
            return found.isPresent()?this.loci.get(((AbstractRnaReference.Gene)this.genes.get(((Integer)found.get()).intValue())).locusIndex()).chromosomeIndex:-1;
        }
    }

    /**
     * Chromosome matches fold positions past the length as overlappingIndices does, though here a
     * start equal to the length already folds to 0. Gene matches are converted from gene-relative
     * to genome coordinates through the gene's region, or give null on the wrong strand.
     */
    private DoubleInt intervalOf(CasBuilder.MatchInfo match, boolean secondRead) {
        int referenceNumber = match.getReferenceNumber();
        int residueCount = CasTools.getMainResidueCount(match.getMatchData());
        if(referenceNumber < this.genome.size()) {
            int start = match.getReferencePosition();
            int end = start + residueCount;
            int length = this.genome.chromosome(referenceNumber).getLength();
            if(start >= length) {
                start -= length;
            }

            if(end > length) {
                end -= length;
            }

            return new DoubleInt(start, end);
        } else {
            int geneIndex = referenceNumber - this.genome.size();
            AbstractRnaReference.Gene gene = (AbstractRnaReference.Gene)this.genes.get(geneIndex);
            if(!this.strandSpecific.rightStrand(gene.strand, match.isReversed(), secondRead)) {
                return null;
            } else {
                Region region = gene.region();
                int position = match.getReferencePosition();
                int start = RegionMapping.toGenomePosition(position, region, true);
                int end = RegionMapping.toGenomePosition(position + residueCount, region, false);
                return new DoubleInt(start, end);
            }
        }
    }

    /**
     * Larger unique count of the two mates, never below 1, so two empty lists give 1.
     */
    @Override
    public int maxCount(List<CasBuilder.MatchInfo> firstMatches, List<CasBuilder.MatchInfo> secondMatches) {
        return Math.max(1, Math.max(this.countUniqueMatches(firstMatches, false), this.countUniqueMatches(secondMatches, true)));
    }
}
