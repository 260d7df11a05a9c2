/*
 * Turns counted read symbol patterns over one region into called variants in three steps:
 * splitGraph cuts the pattern graph at every column boundary that no variation spans, setStats
 * builds one RegionStats per distinct sequence alteration in each sub-graph, and setVariants
 * filters, annotates and emits MappingVariants. The calls must run in that order, because each
 * step reads lists the one before it fills. setVariants then nulls counts, graph, subGraphs,
 * statMaps and alterationMaps, so the sequence runs once per instance. Per-read bin counts are
 * summed into region totals so that each allele's read-position and read-direction tests compare
 * it against the whole region. Forced variants keep columns, and single reference calls, that the
 * split or the filters would otherwise drop.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.framework;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.PrettyOrderedVariantTrackletBuilder;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.VariantTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.AbstractVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceMnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;
import com.zalvevio.api.genomics.base.algo.combinedvariantcaller.CombinedVariantParameters;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.ErrorContext;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.ReadDirectionVariantFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.ReadPositionVariantFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.RegionGraph;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.RegionNode;
import com.zalvevio.genomics.base.combinedvariantcaller.util.ForcedVariantsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.collections.api.set.primitive.MutableIntSet;
import org.eclipse.collections.impl.factory.primitive.IntSets;

public abstract class AbstractVarRegion extends AbstractRegionCollector {

	/**
	 * Null until setVariants runs; getVariants returns this list as it stands.
	 */
	private List<MappingVariant> resultVariants;

	/**
	 * Alteration stats with fewer reads than minCount are never turned into variants.
	 */
	private int minCount;
	/**
	 * Held as a fraction, so it is compared with the variant's percent frequency divided by 100.
	 */
	private double minFrequency;
	/**
	 * Both thresholds stay 0 when their filter is off, and a test probability of at least 0 always
	 * passes.
	 */
	private double readDirectionSignificance;
	private double readPositionSignificance;

	/**
	 * With ploidy -1 the hyper-allelic annotation is skipped, and the homozygous genotype loop
	 * writes an empty string.
	 */
	private int ploidy;
	/**
	 * Filled by addToTotalBinCount and passed as the background to both filter tests in
	 * setVariants.
	 */
	private double[] totalFwdBinCounts; // The total bin counts over all reads of this region
	private double[] totalBwdBinCounts;  //   arrays of length 5, one entry for each bin

	private boolean addGenotype;

	private Filter<MappingVariant> filter;

	/**
	 * Each distinct read pattern over the full region with its read count; createSubGraph cuts
	 * every entry to a window.
	 */
	protected MapOfCounts<RegionSymbols> counts;
	/**
	 * Patterns anchored at the region start or end; createSubGraph carries membership over into
	 * each sub-graph.
	 */
	protected Set<RegionSymbols> startAnchored;
	protected Set<RegionSymbols> endAnchored;

	protected RegionGraph graph;
	/**
	 * subGraphs, statMaps and alterationMaps are parallel: entry k of each belongs to the same
	 * sub-graph, and setVariants walks them in step.
	 */
	protected List<RegionGraph> subGraphs;
	protected List<Map<RegionSymbols, List<RegionStats>>> statMaps;
	protected List<Map<SequenceAlteration, RegionStats>> alterationMaps; // map of sequence alteration to stats-object  
	/**
	 * Must be sorted by start position, because isForced and containsForcedPos binary-search it by
	 * start alone.
	 */
	protected final List<MappingVariant> forcedVars;

    protected boolean containedInSubproblem;

	public AbstractVarRegion(int start, int end, CombinedVariantParameters par, Filter<MappingVariant> filter, int ploidy, SymbolSource symbols,
							 GlobalAlignment alignment, int lastInsert, boolean addGenotype, List<MappingVariant> forcedVars) {
		super(start, end, symbols, alignment, lastInsert);

		this.filter = filter;
		this.minCount = par.minimumCount.get();
		// Example: a minimum frequency of 35 percent becomes 0.35.
		this.minFrequency = par.minimumFrequency.get() / (double) 100; 
		this.readDirectionSignificance = 0;
		this.readPositionSignificance = 0;
		this.ploidy = ploidy;
		this.addGenotype = addGenotype;
		this.forcedVars = forcedVars;
		this.containedInSubproblem = true;

		if(par.useRelativeReadDirectionFilter.get())
			this.readDirectionSignificance = par.relativeReadDirectionSignificance.get() / (double)100;

		if(par.useReadPositionFilter.get())
			this.readPositionSignificance = par.readPositionSignificance.get() / (double)100;

		counts = MapOfCounts.createEmpty();
		this.startAnchored = new LinkedHashSet<>();
		this.endAnchored = new LinkedHashSet<>();
		this.alignmentStartPosList = new ArrayList<>();
		this.alignmentEndPosList = new ArrayList<>();

		// Five bins per direction; addToTotalBinCount loops over fwdBinCounts, so that array must
		// have no more than five entries.
		this.totalFwdBinCounts = new double[5];
		this.totalBwdBinCounts = new double[5];
	}

	/**
	 * Adds the current bin counts into the region totals, one call per read, so the totals sum
	 * over every read collected.
	 */
	protected void addToTotalBinCount() {
		for (int i =0; i < fwdBinCounts.length; i++) {
			this.totalFwdBinCounts[i] += fwdBinCounts[i];
			this.totalBwdBinCounts[i] += bwdBinCounts[i];
		}
	}

	/**
	 * Identify the regions of the main sequence with no variation and split the graphs
	 * into sub-graphs at such points.
	 */
	protected void splitGraph(){
		// Entry j is set when some kept node varies on both sides of the boundary between columns
		// j and j+1; an unset entry becomes a cut.
		boolean[] spans = new boolean[length - 1];  // whether the boundary after each position is spanned by a variation
		
			// Discarded nodes cannot hold sub-graphs together, so only kept nodes mark spans.
			for(RegionNode node : graph.getNodes()){
				if(node.isDiscard())
					continue;
				byte[] symbols = node.getSymbols().getSymbols();
				boolean lastDiff = false;
				boolean lastForced = false;
				for(int i = 0; i < length; ++i){
					// Columns where both the node and the main sequence hold -1 are skipped: they
					// neither extend nor break a run.
					if(symbols[i] == -1 && mainArray[i] == -1)
						continue;
					// A differing column joins the previous counted column only when that column
					// also differed, so runs of differences stay in one sub-graph.
					if(symbols[i] != mainArray[i]){
						setSpans(spans, symbols, lastDiff, i);
						lastDiff = true;
						lastForced = false;
					}else if (isForced(i, symbols)) {
						setSpans(spans, symbols, lastForced, i);
						lastForced = true;
						lastDiff = false;
					}else
						lastDiff = lastForced= false;
				}
			}
		
		// Cuts at every unset boundary. Example: with length 4 and one node differing at columns 1
		// and 2, the pieces are [0,1), [1,3) and [3,4).
		int lastPos = 0;
		subGraphs = new ArrayList<>();
		for(int i = 1; i < length; ++i){
			if(!spans[i - 1]){
				subGraphs.add(createSubGraph(lastPos, i));
				lastPos = i;
			}
		}
		// No cut at all means the whole graph is reused as the only sub-graph instead of being
		// rebuilt.
		if(lastPos == 0)
			subGraphs.add(graph);
		else
			subGraphs.add(createSubGraph(lastPos, length));
		
		// Discarded nodes of every sub-graph get their frequency reset after the split.
		for(RegionGraph subGraph : subGraphs)
			for(RegionNode node : subGraph.getNodes())
				if(node.isDiscard())
					node.resetFreq();
	}

	/**
	 * Marks the boundary before column i and keeps walking left across skipped -1 columns until it
	 * reaches a counted column. Example: with column 2 skipped, a difference at 3 after one at 1
	 * sets spans[2] and spans[1].
	 */
	private void setSpans(boolean[] spans, byte[] symbols, boolean lastDiff, int i) {
		if(lastDiff)
			for(int j = i - 1; j >= 0; --j){
				spans[j] = true;
				if(symbols[j] != -1 || mainArray[j] != -1)
					break;
			}
	}

	/**
	 * Runs statistics on each node, sort out those we like, and set variants of
	 * sub-regions of each sub-graph.
	 */
	protected void setVariants(ErrorContext context) {
		// Rebuilt on each call; it also becomes the flat list that the duplicate merge replaces.
		resultVariants = new ArrayList<>();

        // One list per sub-graph, kept so duplicate alterations can later be merged sub-graph by
        // sub-graph.
        List<List<MappingVariant>> resultsVariants = new ArrayList<>();

		// The stat-map iterator advances only when a context is given; it is not read otherwise.
		Iterator<RegionGraph> graphIter = subGraphs.iterator();
		Iterator<Map<RegionSymbols, List<RegionStats>>> statMapIter = statMaps.iterator();
		for(Map<SequenceAlteration, RegionStats> alterationMap : alterationMaps){
			List<MappingVariant> subResultVariants = new ArrayList<>();
			RegionGraph subGraph = graphIter.next();
			if(context != null){
				Map<RegionSymbols, List<RegionStats>> statMap = statMapIter.next();
				for(RegionNode node: subGraph.getNodes()){
					if(node.isDiscard())
						continue;
					// A logistic of nll2 - nll1 - 1. Example: nll1 = 3 and nll2 = 4 give exp(0) =
					// 1, so p = 0.5 and each stats object is scaled by 0.5. An alteration shared
					// by several nodes is one stats object, so it is scaled once per node.
					double p = 1 / (Math.exp(node.getNll1() + 1 - node.getNll2()) + 1);
					for(RegionStats stats : statMap.get(node.getSymbols()))
						stats.mulInvProbability(1 - p);
				}
			}
			RegionStats refStats = null;

			List<RegionStats> origStats = new ArrayList<>();

			// This local array shadows the counts field and counts, per column, how many kept
			// alleles cover it.
			int[] counts = new int[subGraph.getLength()];

			for(RegionStats stats : alterationMap.values()){
				// Only stats with enough reads and no partial insertion are tested at all.
				if(stats.getCount() >= minCount && !stats.hasPartialInsertion()){
					
					double positionSig = ReadPositionVariantFilter.getTestProbability(stats.getFwdBinCounts(), stats.getBwdBinCounts(), totalFwdBinCounts, totalBwdBinCounts);
					
					double fwdCount = ArrayTools.sum(stats.getFwdBinCounts());
					double bwdCount = ArrayTools.sum(stats.getBwdBinCounts());
					double totalFwdCount = ArrayTools.sum(totalFwdBinCounts);
					double totalBwdCount = ArrayTools.sum(totalBwdBinCounts);

					double directionSig = ReadDirectionVariantFilter.getTestProbability(fwdCount, bwdCount, totalFwdCount, totalBwdCount);

					MappingVariant var = stats.createMappingVariant();
					var.addAnnotation("Read position test probability", positionSig);
					var.addAnnotation("Read direction test probability", directionSig);
					// Coverage comes from the sub-region graph registered for this exact span when
					// one exists, otherwise from the whole sub-graph.
					RegionGraph subRegionOfSubGraph = subGraph.getSubRegion(DoubleInt.with(stats.getStart(), stats.getEnd()));
					RegionGraph g = subRegionOfSubGraph != null ? subRegionOfSubGraph : subGraph;
					var.setCoverage(g.getCoverage());
					var.addAnnotation("Read coverage", g.getReadCoverage());
					var.addAnnotation("Forward read coverage", g.getForwardReadCoverage());
					var.addAnnotation("Reverse read coverage", g.getReverseReadCoverage());
					var.addAnnotation("MadeInVarRegion", true);

					// Keep only those variants that have a high enough frequency,
					// have enough reads in both directions and pass the position test. 
					if(var.getFrequency() / 100.0 >= minFrequency
							&& directionSig >= readDirectionSignificance
							&& positionSig >= readPositionSignificance
							&& filter.doesInclude(var)) 
					{
						// Every column of a kept allele's half-open span gets one more allele
						// counted.
						for(int i = stats.getStart(); i < stats.getEnd(); ++i) {
							++counts[i];
						}
						subResultVariants.add(var);
						origStats.add(stats);
					}

					// Some additional preparation code for setting Z-scores 
					if(var.getSequenceAlteration() instanceof ReferenceSequenceAlteration)
						refStats = stats;
				}
			}
			// A lone reference call means the sub-graph holds no variation and yields nothing,
			// unless that call matches forced variants, in which case isForced also marks it as
			// forced.
			if(subResultVariants.size() == 1 && subResultVariants.get(0).getSequenceAlteration() instanceof ReferenceSequenceAlteration && !isForced(subResultVariants.get(0)))
				subResultVariants.clear();
			else{
				Iterator<RegionStats> statsIter = origStats.iterator();
				for(MappingVariant var : subResultVariants){
					RegionStats stats = statsIter.next();
					boolean hyper = false;
					// Hyper-allelic when any column of the allele's span is covered by more kept
					// alleles than the ploidy allows.
					if(ploidy != -1){
						for(int i = stats.getStart(); i < stats.getEnd(); ++i){
							if(counts[i] > ploidy){
								hyper = true;
								break;
							}
						}
						var.addAnnotation("Hyper-allelic", hyper ? "yes" : "no");
					}
					// Several kept alleles make every one of them heterozygous; a single allele is
					// homozygous.
					if(subResultVariants.size() > 1){
						var.setZygosity(Zygosity.Heterozygous);
						if(addGenotype)
							var.addAnnotation("Genotype", "complex");
					}else{
						var.setZygosity(Zygosity.Homozygous);
						// Example: alternative symbols A and C with ploidy 2 give the genotype
						// "AC/AC"; a call with no alternative symbols gives "-/-".
						if(addGenotype){
							byte[] syms = var.getSequenceAlteration().getAlternativeSymbols();
							StringBuffer sb = new StringBuffer();
							String type = "-";
							if(syms.length > 0){
								for(int i = 0; i < syms.length; ++i)
									sb.append(AlphabetTools.getDnaAlphabet().getSymbol(syms[i]).getCharName());
								type = sb.toString();
							}
							sb = new StringBuffer();
							for(int i = 0; i < ploidy; ++i){
								if(i > 0)
									sb.append("/");
								sb.append(type);
							}
							var.addAnnotation("Genotype", sb.toString());
						}
					}

					// Add Z-scores to each variant
					if(refStats != null)
						stats.setBaseQRankSum(var, refStats);
				}
			}

			// Reference calls are split to match the non-reference spans before their coverage is
			// taken from those spans.
			alignReferenceVariantsToUnionOfNonReferenceVariants(subResultVariants);
			setReferenceVariantCoverageAndReadCoverageFromNonReferenceVariants(subResultVariants);

            resultsVariants.add(subResultVariants);
			resultVariants.addAll(subResultVariants);
		}

        // The same alteration can be called in more than one sub-graph; those calls are folded
        // together.
        if (hasDuplicatedVariants(resultVariants)) {
            // merge duplicated variants and subtract reference depth
            List<Map<SequenceAlteration, MappingVariant>> seqAltToVariants = new ArrayList<>();
            for (List<MappingVariant> variants : resultsVariants) {
                // Keys are the alterations of one sub-graph's list; toMap throws if one list holds
                // the same alteration twice.
                Map<SequenceAlteration, MappingVariant> seqAltToVariant = variants.stream().collect(Collectors.toMap(AbstractVariant::getSequenceAlteration, Function.identity()));
                seqAltToVariants.add(seqAltToVariant);
            }

            resultVariants = new ArrayList<>();
            MutableIntSet mergedDuplicatedVariants = IntSets.mutable.empty();
            // Each list not yet absorbed takes in every later list that shares an alteration with
            // it; absorbed lists are skipped afterwards.
            for (int i = 0; i < resultsVariants.size(); i++) {
                if (!mergedDuplicatedVariants.contains(i)) {
                    Map<SequenceAlteration, MappingVariant> seqAltToVariants1 = seqAltToVariants.get(i);
                    List<MappingVariant> variants1 = resultsVariants.get(i);
                    for (int j = i + 1; j < resultsVariants.size(); j++) {
                        if (!mergedDuplicatedVariants.contains(j)) {
                            Map<SequenceAlteration, MappingVariant> seqAltToVariants2 = seqAltToVariants.get(j);
                            // The test uses list i's alterations as first built, not those it
                            // gained from earlier merges.
                            if (seqAltToVariants1.keySet().stream().anyMatch(seqAlt1 -> seqAltToVariants2.containsKey(seqAlt1))) {
                                List<MappingVariant> mergedVariants = mergeDuplicatedVariants(variants1, seqAltToVariants2);
                                variants1 = mergedVariants;
                                mergedDuplicatedVariants.add(j);
                            }
                        }
                    }
                    // Coverage of the reference call is recomputed because merging changed the
                    // lists.
                    setReferenceVariantCoverageAndReadCoverageFromNonReferenceVariants(variants1);
                    resultVariants.addAll(variants1);
                }
            }
        }

		// Drop some memory here
		this.counts = null;
		// Frees the graph data; setStats and setVariants cannot run again without new sub-graphs.
		this.graph = null;
		this.subGraphs = null;
		this.statMaps = null;
		this.alterationMaps = null;

		// The alignment position lists are cleared rather than nulled, so they stay usable.
		alignmentStartPosList.clear();
		alignmentEndPosList.clear();
	}

    /**
     * An empty list falls through to the sort and gives false; lists of one or two are decided
     * without sorting.
     */
    private static boolean hasDuplicatedVariants(List<MappingVariant> variants) {
        if (variants.size() == 1) {
            return false;
        } else if (variants.size() == 2) {
            return variants.get(0).getSequenceAlteration().equals(variants.get(1).getSequenceAlteration());
        }

        // Relies on the comparator putting equal alterations next to each other, so only
        // neighbours are compared.
        List<MappingVariant> sortedVariants = variants.stream().sorted(new PrettyOrderedVariantTrackletBuilder.PrettyOrderedVariantComparator()).toList();
        MappingVariant prevSortedVariant = null;
        for (MappingVariant sortedVariant : sortedVariants) {
            if ((prevSortedVariant != null) && sortedVariant.getSequenceAlteration().equals(prevSortedVariant.getSequenceAlteration())) {
                return true;
            }
            prevSortedVariant = sortedVariant;
        }
        return false;
    }

    /**
     * Folds list 2 into list 1: shared alterations are added into list 1's variant, and list 2's
     * other variants are appended.
     */
    public static List<MappingVariant> mergeDuplicatedVariants(List<MappingVariant> variants1, Map<SequenceAlteration, MappingVariant> seqAltToVariants2) {
        List<MappingVariant> output = new ArrayList<>();

        List<MappingVariant> references1 = new ArrayList<>();
        for (MappingVariant variant1 : variants1) {
            if (variant1.getSequenceAlteration().getType().isReference()) {
                references1.add(variant1);
            }
        }
        // Depth is subtracted from list 1's reference call only when list 1 has exactly one;
        // otherwise no subtraction happens.
        MappingVariant variant1Reference = (references1.size() == 1) ? references1.get(0) : null;

        // Alterations of list 2 not met in list 1; they are appended after all of list 1.
        Set<SequenceAlteration> notDuplicatedVariants2 = new HashSet<>(seqAltToVariants2.keySet());
        for (MappingVariant variant1 : variants1) {
            output.add(variant1);
            MappingVariant variant2 = seqAltToVariants2.get(variant1.getSequenceAlteration());
            if (variant2 != null) {
                notDuplicatedVariants2.remove(variant1.getSequenceAlteration());
                RegionStats.addVariantToFirst(variant1, variant2);
                if (variant1Reference != null) {
                    RegionStats.subtractVariantToFirst(variant1Reference, variant2);
                }
            }
        }
        // Iterates a HashSet, so the appended variants are not in list 2's order.
        for (SequenceAlteration notDuplicatedVariant2 : notDuplicatedVariants2) {
            MappingVariant variant2 = seqAltToVariants2.get(notDuplicatedVariant2);
            output.add(variant2);
            if (variant1Reference != null) {
                RegionStats.subtractVariantToFirst(variant1Reference, variant2);
            }
        }
        return output;
    }

    /**
     * This method increases the coverage of a ReferenceVariant based on
     * variants that are not ReferenceVariants and lie within its span.
     *
     * @param subResultVariants the variants of one sub-graph
     */
    void setReferenceVariantCoverageAndReadCoverageFromNonReferenceVariants(List<MappingVariant> subResultVariants) {
        // Make a double loop through the variants to find potential ReferenceVariants
        for (MappingVariant v1 : subResultVariants) {
            if (v1.getSequenceAlteration() instanceof ReferenceSequenceAlteration) {
                MappingVariant refVar = v1;
                // -1 marks that no contained variant was seen, and leaves the reference call's
                // values unchanged.
                int coverage = -1;
                int readCoverage = -1;
                // The variant is ReferenceVariant so we find the other variants which are within its scope
                for (MappingVariant v2 : subResultVariants) {
                    if (!(v2.getSequenceAlteration() instanceof ReferenceSequenceAlteration)) {
                        // Not Reference variant
                        // Test if the relevant ReferenceVariant contains v2
                        MappingVariant nonRefVar = v2;
                        // Example: a reference call over [10,14) containing an SNV at [11,12) with
                        // coverage 30 and a deletion at [12,14) with coverage 25 gets coverage 30.
                        if (contains(refVar, nonRefVar)) {
                            coverage = Math.max(coverage, nonRefVar.getCoverage());
                            Object[] readCoverageAnnotation = nonRefVar.getAnnotation("Read coverage");
                            // Only the first value of the annotation is read, and it is cast to
                            // Integer.
                            if (readCoverageAnnotation.length > 0) {
                                readCoverage = Math.max(readCoverage, ((Integer) readCoverageAnnotation[0]));
                            }
                        }
                    }
                }
                if (coverage != -1) {
                    refVar.setCoverage(coverage);
                }
                if (readCoverage != -1) {
                    refVar.setAnnotation("Read coverage", readCoverage);
                }
            }
        }
    }

    /**
     * Containment on start and end coordinates; equal spans count as contained.
     */
    private boolean contains(MappingVariant v1, MappingVariant v2) {
        SequenceAlteration s1 = v1.getSequenceAlteration();
        int start1 = s1.getStart();
        int end1 = s1.getEnd();
        SequenceAlteration s2 = v2.getSequenceAlteration();
        int start2 = s2.getStart();
        int end2 = s2.getEnd();
        return (start1 <= start2) && (end2 <= end1);
    }

	/**
	 * Built on first use and shared by both forced-position searches; it orders by start position
	 * alone.
	 */
	Comparator<MappingVariant> isForcedComparator = null;
	/**
	 * Checks that the variant's alteration is made up of forced variants and marks the variant as
	 * forced when it is.
	 */
	private boolean isForced(MappingVariant var) {
		if (forcedVars.isEmpty())
			return false;
		if (isForcedComparator == null) {
			isForcedComparator = new Comparator<MappingVariant>() {

				public int compare(MappingVariant v1, MappingVariant v2) {
					SequenceAlteration s1 = v1.getSequenceAlteration();
					SequenceAlteration s2 = v2.getSequenceAlteration();
					int pos1 = s1.getStart();
					int pos2 = s2.getStart();
					if (pos1 == pos2)
						return 0;
					return pos1 - pos2;
				}
			};
		}

		// Any forced variant with the same start is a hit; a miss means none starts here.
		int pos = Collections.binarySearch(forcedVars, var, isForcedComparator);

		if (pos >= 0) {
			int wantedPos = var.getSequenceAlteration().getStart();
			int wantedLength = var.getSequenceAlteration().getAlternativeSymbols().length;
			// Binary search can land on any entry with this start, so it steps back to the first
			// one.
			while (pos > 0 && forcedVars.get(pos - 1).getSequenceAlteration().getStart() == wantedPos) {
				--pos;
			}
			// No alternative symbols: matched by any forced variant at this start that also has
			// none, and the scan stops at the first different start.
			if (wantedLength == 0) {
				// The alternative symbols are empty here
				while (pos < forcedVars.size()) {
					if (forcedVars.get(pos).getSequenceAlteration().getAlternativeSymbols().length == 0) {
						return true;
					}
					if (forcedVars.get(pos).getSequenceAlteration().getStart() != wantedPos) {
						return false;
					}
					pos++;
				}
				return false;
			} else {
				// Each alternative symbol must be a one-symbol forced variant at consecutive
				// positions. Example: a call at 100 with symbols G and T needs forced G at 100 and
				// forced T at 101.
				for (int i = 0; i < wantedLength; i++) {
					byte wantedAltSymbol = var.getSequenceAlteration().getAlternativeSymbols()[i];
					boolean foundIt = false;
					while (pos < forcedVars.size()) {
						SequenceAlteration thisSeqAlt = forcedVars.get(pos).getSequenceAlteration();
						byte[] thisAltSymbols = thisSeqAlt.getAlternativeSymbols();

						if (thisSeqAlt.getStart() == wantedPos && thisAltSymbols.length == 1
								&& thisAltSymbols[0] == wantedAltSymbol) {
							// In this case we have found one of the forced
							// symbols
							foundIt = true;
							break;
						}
						// The list is sorted, so passing the wanted position means that symbol is
						// not forced.
						if (thisSeqAlt.getStart() > wantedPos) {
							return false;
						}
						pos++;
					}
					if (!foundIt)
						return false;
					// Moves to the next symbol's position and past the entry just matched.
					wantedPos++;
					pos++;
				}
				ForcedVariantsUtil.markAsForcedVariant(var);
				return true;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * True when some one-symbol forced variant starts inside the variant's half-open span with the
	 * same symbol at that offset. Example: a call over [100,103) with symbols A, C, G matches
	 * forced C at 101.
	 */
	private boolean containsForcedPos(MappingVariant var) {
		if (forcedVars.isEmpty())
			return false;
		if (isForcedComparator == null) {
			isForcedComparator = new Comparator<MappingVariant>() {

				public int compare(MappingVariant v1, MappingVariant v2) {
					SequenceAlteration s1 = v1.getSequenceAlteration();
					SequenceAlteration s2 = v2.getSequenceAlteration();
					int pos1 = s1.getStart();
					int pos2 = s2.getStart();
					if (pos1 == pos2)
						return 0;
					return pos1 - pos2;
				}
			};
		}

		// A miss still gives the insertion point, so the scan can start near the wanted start.
		int pos = Collections.binarySearch(forcedVars, var, isForcedComparator);
		if (pos < 0)
			pos = -pos - 1;

		int wantedStart = var.getSequenceAlteration().getStart();
		int wantedEnd = var.getSequenceAlteration().getEnd();
		byte[] wantedAltSymbols = var.getSequenceAlteration().getAlternativeSymbols();
		// Steps back to the first forced variant whose start is not before the wanted start.
		while (pos > 0 && forcedVars.get(pos - 1).getSequenceAlteration().getStart() >= wantedStart)
			--pos;
		while (pos < forcedVars.size()) {
			SequenceAlteration thisSeqAlt = forcedVars.get(pos).getSequenceAlteration();
			// An empty span (start equals end) returns here at once, so insertions never contain a
			// forced position.
			if (thisSeqAlt.getStart() >= wantedEnd)
				return false;
			byte[] thisAltSymbols = thisSeqAlt.getAlternativeSymbols();
			if (thisSeqAlt.getStart() >= wantedStart && 
					thisAltSymbols.length == 1 &&
					thisAltSymbols[0] == wantedAltSymbols[thisSeqAlt.getStart() -wantedStart]) {
				return true;
			}
			pos++;
		}
		
		return false;
	}

	/**
	 * Local column i, in a column that matches the main sequence, is forced when a forced variant
	 * covers exactly the single global position i + start.
	 */
	private boolean isForced(int i, byte[] symbols) {
		if (forcedVars.isEmpty())
			return false;
		// An empty region has no columns to force.
		if (start == end) {
			return false;
		}
		if (mainArray[i] != symbols[i])
			return false;
		int iGlobal = i + start;
		for (int j = 0; j < forcedVars.size(); j++) {
			SequenceAlteration seqAlt = forcedVars.get(j).getSequenceAlteration();
			if (seqAlt.getStart() == iGlobal && seqAlt.getEnd() == iGlobal + 1) {
				return true;
			}
		}

		return false;
	}

	/*
	 * This method aligns the ReferenceVariants to the nonreference variants.
	 * 
	 * The ReferenceVariant is made to span the same region as a
	 * sorted union of all the nonreference variants (if any).
	 */

	void alignReferenceVariantsToUnionOfNonReferenceVariants(List<MappingVariant> subResultVariants) {
		// With fewer than two calls there is nothing to split the reference call against.
		if (subResultVariants == null || subResultVariants.size() < 2)
			return;
		int refCount = 0;
		MappingVariant refVar = null;
		List<Interval> intervals = CreateList.of();
		for (MappingVariant var : subResultVariants) {
			if (var.getSequenceAlteration() instanceof ReferenceSequenceAlteration) {
				refCount++;
				refVar = var;
			} else {
				int variantStart = var.getSequenceAlteration().getStart();
				int variantEnd = var.getSequenceAlteration().getEnd();
				intervals.add(new SimpleInterval(variantStart, variantEnd));
			}
		}
		/* Now replace the single Reference variant by pieces matching the non-reference intervals */
		if (refCount == 1 && intervals.size() >= 1) {
			// A reference call that holds a forced position stays whole.
			if (!containsForcedPos(refVar)) {
				// The merged non-reference spans, plus insertion points on their edges, become the
				// pieces of the reference call.
				Region referenceRegion = getOrderedRegionWithoutOverlapsPlusEmptyIntervals(intervals);

				// The copy still holds the reference call, so the symbol holder can read reference
				// symbols from every span.
				Collection<MappingVariant> originalSubResultVariants = new ArrayList<>(subResultVariants);
				subResultVariants.remove(refVar);

				ReferenceSymbolHolder symbolHolder = new ReferenceSymbolHolder(originalSubResultVariants);

				for (Interval refInterval : referenceRegion) {
					int refLength = refInterval.getLastPos().getMin() - refInterval.getFirstPos().getMin();
					int refStart = refInterval.getFirstPos().getMin();
					// A zero-length piece is an insertion point; a reference insertion is added
					// only if an insertion call starts there.
					if (refLength == 0) {
						for (MappingVariant v : subResultVariants) {
							if (v.getSequenceAlteration() instanceof Insertion) {
								if (v.getSequenceAlteration().getStart() == refStart) {
									subResultVariants.add(
										VariantTools.createVariant(refVar, new ReferenceInsertion(refStart)));
									// Breaking right after the add keeps the loop from iterating a
									// list it just changed.
									break;
								}
							}
						}
					} else {
						// Each piece keeps the reference call's kind. Example: a reference MNV
						// over [10,15) with an SNV at [11,12) and a deletion at [13,15) becomes a
						// reference SNV at 11 and a reference MNV over [13,15).
						if (refVar.getSequenceAlteration() instanceof ReferenceMnv) {
							if (refLength > 1) {
								subResultVariants.add(VariantTools.createVariant(refVar, new ReferenceMnv(refStart,
										symbolHolder.getSymbols(refStart, refStart + refLength))));
							} else {
								subResultVariants.add(VariantTools.createVariant(refVar,
										new ReferenceSnv(refStart, symbolHolder.getSymbol(refStart))));
							}
						} else if (refVar.getSequenceAlteration() instanceof ReferenceInsertion) {
							subResultVariants.add(VariantTools.createVariant(refVar, new ReferenceInsertion(refStart)));
						} else if (refVar.getSequenceAlteration() instanceof ReferenceSnv) {
							subResultVariants.add(VariantTools.createVariant(refVar,
									new ReferenceSnv(refStart, symbolHolder.getSymbol(refStart))));
						}
					}
				}
			}
		}
	}

	/**
	 * Returns an ordered Region of non overlapping intervals created
	 * by merging given intervals.
	 * Points (i.e., empty intervals) that are on the boundary of given
	 * intervals are also added (since they are technically not overlapping).
	 * Still points within the interior of given intervals are ignored (as they are
	 * overlapping).
	 *
	 * @param intervals
	 *            list of intervals
	 */
	private Region getOrderedRegionWithoutOverlapsPlusEmptyIntervals(List<Interval> intervals) {
		// Merges the spans into non-overlapping intervals, then adds the empty intervals that
		// qualify.
		List<Interval> nonOverlappingIntervals = asSimpleIntervals(RegionTools.getOrderedRegionWithoutOverlaps(new Region(intervals)));
		for (Interval interval: intervals ) {
			if (interval.getMaxLength() == 0 ) {
				// A point on an endpoint of a merged interval is kept; one strictly inside is
				// dropped. Example: a point at 12 next to [10,12) is kept; a point at 11 inside
				// [10,13) is not.
				if (!nonOverlappingIntervals.contains(interval) && !isPointInInteriorOfIntervals(interval.getFirstPos().getMin(), nonOverlappingIntervals)) {
					nonOverlappingIntervals.add(interval);
				}
			}
		}
		return new Region(nonOverlappingIntervals);
	}

	/**
	 * Strict bounds, so endpoints never count as interior.
	 */
	private boolean isPointInInteriorOfIntervals(int value, List<Interval> intervals) {
		for (Interval interval: intervals) {
			int start = interval.getFirstPos().getMin();
			int end = interval.getLastPos().getMax();
			if (value > start && value < end) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds each interval from its first position's minimum and last position's maximum.
	 */
	private List<Interval> asSimpleIntervals(Region region) {
		List<Interval> intervals = CreateList.of();
		int regionSize = region.numIntervals();
		for (int i = 0; i < regionSize; i++) {
			int start = region.getIntervalAt(i).getFirstPos().getMin();
			int end = region.getIntervalAt(i).getLastPos().getMax();
			intervals.add(new SimpleInterval(start, end));
		}
		return intervals;
	}

	/**
	 * Reference symbols over the union of all calls' spans, read by chromosome coordinate.
	 */
	private static class ReferenceSymbolHolder {
		private final int startOffset;
		private final byte[] referenceSymbols;

		ReferenceSymbolHolder(Collection<MappingVariant> subResultVariants) {
			// A null or empty collection leaves no array and offset -1.
			boolean isValid = !Null.isEmpty(subResultVariants);
			if (isValid) {
				int min = Integer.MAX_VALUE;
				int max = 0;
				for (MappingVariant var : subResultVariants) {
					if (var.getSequenceAlteration().getStart() < min) {
						min = var.getSequenceAlteration().getStart();
					}
					if (var.getSequenceAlteration().getEnd() > max) {
						max = var.getSequenceAlteration().getEnd();
					}
				}
				this.startOffset = min;
				// Covers from the smallest start to the largest end; columns no call covers stay
				// 0.
				this.referenceSymbols = new byte[max - min];
				for (MappingVariant var : subResultVariants) {
					for (int i = var.getSequenceAlteration().getStart(), j = 0;
					     i < var.getSequenceAlteration().getEnd(); i++, j++) {
						// Overlapping calls write the same columns, and the later call's symbols
						// are the ones kept.
						this.referenceSymbols[i - startOffset] = var.getSequenceAlteration().getReferenceSymbols()[j];
					}
				}
			} else {
				this.startOffset = -1;
				this.referenceSymbols = null;
			}
		}

		private byte getSymbol(int chromosomeCoordinate) {
			return referenceSymbols[chromosomeCoordinate - startOffset];
		}

		/**
		 * Half-open range in chromosome coordinates.
		 */
		private byte[] getSymbols(int start, int stop) {
			return Arrays.copyOfRange(referenceSymbols, start - startOffset, stop - startOffset);
		}
	}

	/**
	 * Make stats for each node in each graph
	 */
	protected void setStats(){
		// Column offset of the current sub-graph within the region, used to look up global
		// positions.
		int subStart = 0;
		statMaps = new ArrayList<>();
		alterationMaps = new ArrayList<>();
		// The two maps are appended in sub-graph order, which keeps them parallel to subGraphs for
		// setVariants.
		for(RegionGraph subGraph : subGraphs){
			Map<SequenceAlteration, RegionStats> alterationMap = new HashMap<>();
			alterationMaps.add(alterationMap);
			Map<RegionSymbols, List<RegionStats>> statMap = new HashMap<>();
			statMaps.add(statMap);
			int subLen = subGraph.getLength();
			int subEnd = subStart + subLen;
			byte[] subMainSymbols = subGraph.getMainSymbols().getSymbols();
			for(RegionNode subNode : subGraph.getNodes()){
				if(subNode.isDiscard())
					continue;
				boolean allRef = true;
				byte[] nodeSymbols = subNode.getSymbols().getSymbols();
				List<RegionStats> statList = new ArrayList<>();
				statMap.put(subNode.getSymbols(), statList);
				boolean currentDiff = false;
				int statStart = 0;
				int statEnd = 0;
				for(int i = 0; i < subLen; ++i){
					// Each maximal run of columns that differ from the main symbols becomes one
					// stats span; statEnd stops at the last differing column.
					if(nodeSymbols[i] != subMainSymbols[i]){
						if(!currentDiff){
							statStart = i;
							currentDiff = true;
						}
						statEnd = i + 1;
						allRef = false;
					}else if(nodeSymbols[i] != -1){
						if(currentDiff){
							addStats(statList, alterationMap, subGraph, subNode, statStart, statEnd, positions.get(subStart + statStart));
							currentDiff = false;
						}
					}
				}
				// A run reaching the end is closed here; a node with no difference gets one
				// reference span over the whole sub-graph.
				if(currentDiff){
					addStats(statList, alterationMap, subGraph, subNode, statStart, statEnd, positions.get(subStart + statStart));
				}else if(allRef){
					addStats(statList, alterationMap, subGraph, subNode, 0, subLen, positions.get(subStart + statStart));
				}
			}
			subStart = subEnd;
		}
	}
	
	private void addStats(List<RegionStats> statList, Map<SequenceAlteration, RegionStats> alterationMap,
			RegionGraph subGraph,RegionNode subNode, int statStart, int statEnd, int position) {
		// Shorter spans are registered as sub-regions so coverage can be counted for them
		// separately.
		if(statEnd - statStart < subGraph.getLength()){
			subGraph.addSubRegion(DoubleInt.with(statStart, statEnd));
		}
		RegionStats stats = new RegionStats(subGraph.getMainSymbols().getSymbols(), subNode.getSymbols().getSymbols(), statStart, statEnd, position, subNode.hasPartialInsertion(statStart, statEnd));
		// Nodes with the same alteration share one stats object, which also appears in each of
		// their stat lists.
		RegionStats oldStats = alterationMap.get(stats.getSequenceAlteration());
		if(oldStats != null){
			stats = oldStats;
		}else{
			alterationMap.put(stats.getSequenceAlteration(), stats);
		}
		statList.add(stats);		
	}

	/**
	 * Rebuilds a graph for columns [start, end) from the full-region pattern counts.
	 */
	private RegionGraph createSubGraph(int start, int end) {
		MapOfCounts<RegionSymbols> subCounts = MapOfCounts.createEmpty();
		Set<RegionSymbols> subStartAnchored = new LinkedHashSet<>();
		Set<RegionSymbols> subEndAnchored = new LinkedHashSet<>();
		Set<RegionSymbols> noDiscard = new HashSet<>();  // Which one are kept in the graph
		for(Iterator<Map.Entry<RegionSymbols, Integer>> iterator = counts.iterator(); iterator.hasNext();){
			Map.Entry<RegionSymbols, Integer> entry = iterator.next();
			// Each pattern is cut to the window; a window of only unknown symbols is left out.
			RegionSymbols subSymbols = new RegionSymbols(entry.getKey(), start, end);
			if(subSymbols.isAllUnknown())
				continue;
			RegionNode node = graph.getNode(entry.getKey());
			// Windows cut from kept nodes are collected; after building, every node not in that
			// set is discarded.
			if(node != null && !node.isDiscard()){
				byte[] syms = subSymbols.getSymbols();
				syms = Arrays.copyOf(syms, syms.length);
				for(int i = 0; i < syms.length; ++i)
					if(syms[i] == -3)
						syms[i] = mainArray[i];
				noDiscard.add(new RegionSymbols(syms));
			}
			subCounts.add(subSymbols, entry.getValue());
			// Anchoring also holds if the pattern aligns at or before the column just before the
			// window, or at or after its end.
			if(startAnchored.contains(entry.getKey()) || entry.getKey().hasAlignedAtOrUpstream(start - 1))
				subStartAnchored.add(subSymbols);
			if(endAnchored.contains(entry.getKey()) || entry.getKey().hasAlignedAtOrDownstream(end))
				subEndAnchored.add(subSymbols);
		}
		RegionGraph subGraph = new RegionGraph(subCounts, subStartAnchored, subEndAnchored, new RegionSymbols(Arrays.copyOfRange(mainArray, start, end)));
		for(RegionNode node : subGraph.getNodes())
			if(!noDiscard.contains(node.getSymbols()))
				node.setDiscard();
		return subGraph;
	}

	@Override
	public final List<MappingVariant> getVariants() {
		// Null until setVariants has run.
		return resultVariants;
	}

	@Override
	public boolean isContainedInSubProblem(){
	    return containedInSubproblem;
    }

	@Override
    public void setContainedInSubProblem(boolean contained){
	    containedInSubproblem = contained;
    }

	protected void increaseCoverageForSubRegionsOfSubGraph(RegionGraph subGraph, RegionSymbols rsubSymbols, boolean[] rsubFromFirstOrig, boolean[] rsubFromLastOrig,
			Region.Strand firstOrigReadStrand, Region.Strand lastOrigReadStrand) {
		// Increase coverage by one for each sub-region of the sub-graph covered by the read
		for(DoubleInt r : subGraph.getSubRegions()){
			// The read's symbols are cut to each registered sub-region; sub-regions where the read
			// is all unknown get no coverage.
			RegionSymbols subRegionSymbols = new RegionSymbols(rsubSymbols, r.n1, r.n2);
			if(subRegionSymbols.isAllUnknown())
				continue;  // Skip regions with all unknown symbols
			boolean[] firstOrig = Arrays.copyOfRange(rsubFromFirstOrig, r.n1, r.n2);
			boolean[] lastOrig = Arrays.copyOfRange(rsubFromLastOrig, r.n1, r.n2);
			RegionGraph subRegionOfSubGraph = subGraph.getSubRegion(r); // Get the Region graph of the subregion
			// Every registered sub-region has its own graph here, so this lookup gives a graph to
			// update.
			subRegionOfSubGraph.increaseCoverage();
			// Increase read amount
			subRegionOfSubGraph.increaseReadCoverage(firstOrig, lastOrig, firstOrigReadStrand, lastOrigReadStrand);
		}
	}

	/**
	 * Checks the half-open range [start, end).
	 */
	protected boolean isAnyTrue(boolean[] a, int start, int end) {
		for (int i=start; i < end; i++) {
			if (a[i]) {
				return true;
			}
		}
		return false;
	}

	protected void addCount(boolean[] first, boolean[] last, int[] subQualities, 
			RegionStats stats, double c) {
		boolean anyFirst = isAnyTrue(first, stats.getStart(), stats.getEnd());
		boolean anyLast = isAnyTrue(last, stats.getStart(), stats.getEnd());
		// One for each end of the read whose origin flags touch the stats span: 0, 1 or 2.
		int increaseReadAmount = (anyFirst ? 1 : 0) + (anyLast ? 1 : 0);
		// For a single-count read the forward count uses the last flags; otherwise it uses the
		// first. Example: readCount 2 with only the first flags set gives amount 1, forward if
		// isForward, and no reverse.
		boolean increaseForward = isForward && (readCount != 1 ? anyFirst : anyLast);
		boolean increaseReverse = isReverse && anyLast;		

		stats.addCount(c,increaseReadAmount,increaseForward,increaseReverse, subQualities, fwdBinCounts, bwdBinCounts);	
	}

}
