/*
 * Calls variants over a region from counted column patterns (WildcardSequence keys in
 * patternCounts) laid against a consensus row, instead of one reference position at a time.
 * splitIntoGroups cuts the columns into groups wherever no pattern links neighbouring columns.
 * buildAlleleMaps turns each pattern's runs of differences from a group's reference into shared
 * VariantCallAccumulator entries and registers sub-graphs for them. scoreAllele and
 * recordGroupSupport feed those entries and sub-graph tallies, and callVariants filters, annotates
 * and splits them into MappingVariants. The fields demand that order: groups before allele maps
 * before calling, and callVariants releases the intermediate state once it is done.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.VariantTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Variant caller for regions (possibly containing repetitive sequence
 * or other highly diverse regions).
 */

public abstract class RegionVariantCaller extends CallingRegion
{    
    /**
     * Result list: null until callVariants runs, then rebuilt on each call and returned by
     * getVariants.
     */
    private List<MappingVariant> variants;

    private int minimumCount;
    /**
     * Stored as a fraction: the percentage from the parameters is divided by 100, so 5 becomes
     * 0.05 and is compared with the variant frequency divided by 100.
     */
    private double minimumFrequency;
    /**
     * Stays 0 when its filter is disabled, so any p-value of 0 or more passes the test in
     * callVariants.
     */
    private double relativeReadDirectionSignificance;
    private double readPositionSignificance;
    private int maxAlleles;  //when -1, no maximum number of alleles is checked.
    /**
     * Five strand-count slots filled only by accumulateStrandCounts and used in callVariants as
     * the background for the read position and read direction tests.
     */
    private double[] forwardCounts2;
    private double[] reverseCounts2;
    private boolean annotateGenotype;

    //////////////////////////////////////////////////////////////////////
    
    public RegionVariantCaller(
            int start, 
            int end, 
            CombinedVariantParameters cvp,
            Filter<MappingVariant> variantFilter,
            int maxAlleles, 
            SymbolSource ss, 
            GlobalAlignment globalAlignment, 
            int readCount, 
            boolean annotateGenotype,
            List<MappingVariant> knownVariants)                    
    {
        // The superclass keeps start, end, the symbol source, alignment and read count;
        // hasSupportingKnownSnv reads start and end as region coordinates.
        super(start, end, ss, globalAlignment, readCount);
        
        this.variantFilter = variantFilter;

        this.minimumCount = (Integer)cvp.minimumCount.get();
        this.minimumFrequency = (Double)cvp.minimumFrequency.get() / 100d;
        this.relativeReadDirectionSignificance = 0d;
        this.readPositionSignificance = 0d;
        this.maxAlleles = maxAlleles;

        this.annotateGenotype = annotateGenotype;

        this.knownVariants = knownVariants;
        // Calling starts enabled; isComplete reports this flag and setComplete changes it.
        this.enabled = true;

        if ((Boolean)cvp.useRelativeReadDirectionFilter.get()) {
            this.relativeReadDirectionSignificance = (Double)cvp.relativeReadDirectionSignificance.get() / 100d;
        }
        if ((Boolean)cvp.useReadPositionFilter.get()) {
            this.readPositionSignificance = (Double)cvp.readPositionSignificance.get() / 100d;
        }

        // Starts empty; patternCounts must hold the counted patterns before splitIntoGroups builds
        // groups from them.
        this.patternCounts = MapOfCounts.createEmpty();
        
        this.firstCoords = new ArrayList<>();
        this.secondCoords = new ArrayList<>();
        
        forwardCounts2 = new double[5];
        reverseCounts2 = new double[5];
    }
    
    //////////////////////////////////////////////////////////////////////
    
    protected void accumulateStrandCounts()
    {
        // The loop length comes from reverseCounts, so the inherited arrays must have at most five
        // entries to fit these arrays. Each call adds the inherited reverse counts into
        // forwardCounts2 and the inherited forward counts into reverseCounts2.
        for (int i = 0; i < reverseCounts.length; i++) {
            forwardCounts2[i] += reverseCounts[i];
            reverseCounts2[i] += forwardCounts[i];
        }
    }
    
    //////////////////////////////////////////////////////////////////////
    
    protected void splitIntoGroups()
    {
        // boundaries[i] true keeps columns i and i+1 in the same group, and false lets a group end
        // after column i. columnCount must be at least one, or this array size is negative.
        boolean[] boundaries = new boolean[columnCount - 1];
        
        for (GraphNode gn: baseGroup.getNodes()) {
            if (gn.isFlagged()) {
                continue;
            }
            
            byte[] bb = gn.getPattern().getBytes();
            
            //Look for transitions in the node to see if it supports
            //splitting the region.
            boolean col = false;
            // col records that the last column with a symbol differed from the consensus.
            // lastFound records that it matched the consensus at a known single-position variant.
            boolean lastFound = false;
            for (int i=0; i<columnCount; i++) {
                // Columns where both pattern and consensus hold -1 are skipped without resetting
                // col or lastFound, so runs bridge across them.
                if (bb[i] == -1 && consensus[i] == -1) {
                    continue;
                }

                // A difference right after another difference links the two columns and the
                // skipped -1 columns between them, so adjacent differences stay in one group.
                if (bb[i] != consensus[i]) {
                    flagPrecedingPositions(boundaries, bb, col, i);
                    col = true;
                    lastFound = false;
                }
                else {
                    // Matching columns at known single-position variants are chained the same way,
                    // but only to a preceding known-variant match and never to a preceding
                    // difference.
                    if (hasSupportingKnownSnv(i, bb)) {
                        flagPrecedingPositions(boundaries, bb, lastFound, i);                        
                        lastFound = true;
                        col = false;
                    }
                    else {
                        col = false;
                        lastFound = false;
                    }
                }
            }            
        }
        
        // Each column i with boundaries[i-1] false opens a new group. For example, columnCount 4
        // and boundaries [false, true, false] give groups [0,1), [1,3) and [3,4).
        int start = 0;
        groups = new ArrayList<NodeGraph>();
        for (int i=1; i<columnCount; i++) {
            if (!boundaries[i - 1]) {
                groups.add(buildGroup(start, i));
                start = i;
            }
        }
        // With no cut at all, the whole baseGroup is kept as the single group instead of being
        // rebuilt.
        if (start == 0) {
            groups.add(baseGroup);
        }
        else {
            groups.add(buildGroup(start, columnCount));
        }
        
        // Flagged nodes keep their place in the graphs, but their frequency is cleared so they
        // don't count as alleles.
        for (NodeGraph ng: groups) {
            for (GraphNode gn: ng.getNodes()) {
                if (gn.isFlagged()) {
                    gn.clearFrequency();
                }
            }
        }
    }

    /**
     * Only acts when the previous symbol column supported a link. It marks the boundary just
     * before baseIndex and keeps walking left across columns that are -1 in both pattern and
     * consensus, stopping after the first column that has a symbol in either.
     */
    private void flagPrecedingPositions(boolean[] boundaries, byte[] patternBytes, boolean precededByMatchingBase,
            int baseIndex) {
        if (precededByMatchingBase) {
            for (int i = baseIndex - 1; i >= 0; i--) {
                boundaries[i] = true;
                if (patternBytes[i] != -1 || consensus[i] != -1) {
                    break;
                }
            }
        }
    }
    
    //////////////////////////////////////////////////////////////////////
    
    /**
     * Calls the variants of every group. When an error context is given,
     * the allele entries are first scaled by the probability of their node.
     */
    
    protected void callVariants(ErrorContext errorContext)
    {
        // groups, alleleEntriesByGroup and alterationEntriesByGroup are read in step, so all three
        // must come from the same splitIntoGroups and buildAlleleMaps pass.
        this.variants = new ArrayList<MappingVariant>();

        Iterator<NodeGraph> groupIterator = groups.iterator();
        Iterator<Map<WildcardSequence, List<VariantCallAccumulator>>> entriesByNodeIt = alleleEntriesByGroup.iterator();
        
        for (Map<SequenceAlteration, VariantCallAccumulator> entries: alterationEntriesByGroup) {
            List<MappingVariant> alleleVariants = new ArrayList<MappingVariant>();
            NodeGraph group = groupIterator.next();
                    
            // Scale the allele entries of each node in this group.
            
            if (errorContext != null) {
                // The node-entry iterator is only advanced here, because these maps are only
                // needed for scaling.
                Map<WildcardSequence, List<VariantCallAccumulator>> entriesByNode = entriesByNodeIt.next();
                
                for (GraphNode gn : group.getNodes()) {
                    if (gn.isFlagged()) {
                        continue;
                    }

                    // Logistic of nll2 - nll1 - 1, so entries are scaled by 1 minus it. With equal
                    // values this is 1/(e+1), about 0.269, so entries are scaled by about 0.731.
                    // An accumulator shared by several nodes is scaled once for each node that
                    // lists it.
                    double alleleProbSum = 1.0 / (Math.exp(1 + gn.getNll1() - gn.getNll2()) + 1);

                    // Every unflagged node has a list here because buildAlleleMaps puts one for
                    // each unflagged node of the same group.
                    for (VariantCallAccumulator entry: entriesByNode.get(gn.getPattern())) {
                        entry.scaleProbability(1.0 - alleleProbSum);
                    }
                }
            }

            /* 
             * Now, iterate over the alleles and see which ones pass the
             * filters. All alleles passing the filters are added (more
             * than one is possible for polymorphic regions).
             */

            VariantCallAccumulator refEntry = null;
            List<VariantCallAccumulator> includedEntries = new ArrayList<VariantCallAccumulator>();
            // Counts, per group column, how many alleles passed all filters. The hyper-allelic
            // check below uses it.
            int[] alleleCounts = new int[group.getAlphabetSize()];
            // Entries come from a HashMap, so the variant order and which reference entry ends up
            // in refEntry depend on hash order.
            for (VariantCallAccumulator entry: entries.values()) {
                if (entry.getCount() < minimumCount) {
                    continue;
                }
                
                // Read position test: compares the entry's per-slot sums with the accumulated
                // forward and reverse background counts.
                double pos_value = ChiSquaredFilter.pValueOf(entry.getSumsA(), entry.getSumsB(), forwardCounts2, reverseCounts2);


                double countA_dir = ArrayTools.sum(entry.getSumsA());
                double countB_dir = ArrayTools.sum(entry.getSumsB());

                //What is the sum of the forward/reverse read count
                //columns?
                double forwardCounts_dir = ArrayTools.sum(forwardCounts2);
                double reverseCounts_dir = ArrayTools.sum(reverseCounts2);

                // Read direction test on totals. The totals are computed again for every entry,
                // but they only change when accumulateStrandCounts runs.
                double dir_value = StrandBiasTest.computePValue(countA_dir, countB_dir, forwardCounts_dir, reverseCounts_dir);

                MappingVariant ev = entry.toMappingVariant();
                ev.addAnnotation("Forward read coverage", (int)Math.round(forwardCounts_dir));
                ev.addAnnotation("Reverse read coverage", (int)Math.round(reverseCounts_dir));
                ev.addAnnotation("Read position test probability", pos_value);
                ev.addAnnotation("Read direction test probability", dir_value);

                // Coverage comes from the sub-graph that linkAllele registered for this entry's
                // exact column range. Entries spanning the whole group have none and use the group
                // itself.
                NodeGraph subGroup =
                        group.getSubGraph(
                                DoubleInt.with(entry.getRefStart(), entry.getRefEnd()));
                NodeGraph usedGroup = group;
                if (subGroup != null) {
                    usedGroup = subGroup;
                }

                ev.setCoverage(usedGroup.getUpdateCount());
                ev.addAnnotation("Read coverage", usedGroup.getTally());

                ev.addAnnotation("MadeInVarRegion", true);

                //Only alleles passing the frequency, read direction and
                //read position thresholds and the variant filter are kept.
                if (ev.getFrequency() / 100d >= minimumFrequency && 
                        dir_value >= relativeReadDirectionSignificance && 
                        pos_value >= readPositionSignificance && 
                        variantFilter.doesInclude(ev)) {

                    // Only passing alleles add to the per-column allele counts. refStart and
                    // refEnd are group column indices here.
                    for (int i = entry.getRefStart(); i < entry.getRefEnd(); i++) {
                        alleleCounts[i]++;
                    }

                    alleleVariants.add(ev);
                    includedEntries.add(entry);
                }

                // The reference entry is remembered even when it fails the filters, because it is
                // only the baseline for the rank-sum annotation.
                if ((ev.getSequenceAlteration()) instanceof ReferenceSequenceAlteration) {
                    refEntry = entry;
                }
                
            }

            //A single reference variant may exist in case of repeats and other highly variable regions.
            if (alleleVariants.size() == 1 && 
                    ((alleleVariants.get(0).getSequenceAlteration())
                            instanceof ReferenceSequenceAlteration) && !matchesKnownAlteration(alleleVariants.get(0))) {
                
                // A lone reference allele means the region shows no variation and is dropped.
                // matchesKnownAlteration keeps it, marked as forced reference, when known variants
                // at its position carry the same symbols.
                alleleVariants.clear();
            }
            else {

                // includedEntries was filled in the same order as alleleVariants, so this iterator
                // pairs each variant with its accumulator.
                Iterator<VariantCallAccumulator> includedEntryIterator = includedEntries.iterator();
                for (MappingVariant alleleVariant: alleleVariants) {
                    VariantCallAccumulator entry = includedEntryIterator.next();
                    
                    // An allele is hyper-allelic when any of its columns carries more passing
                    // alleles than maxAlleles. For example, with maxAlleles 2, three alleles
                    // covering one column mark all three.
                    boolean hyperallelic = false;
                    if (maxAlleles != -1) {
                        for (int i = entry.getRefStart(); i < entry.getRefEnd(); i++) {
                            if (alleleCounts[i] > maxAlleles) {
                                hyperallelic = true;
                                break;
                            }
                        }
                        alleleVariant.addAnnotation("Hyper-allelic", hyperallelic ? "yes" : "no");
                    }

                    // Several passing alleles in a group make each of them heterozygous, and the
                    // genotype is only given as complex.
                    if (alleleVariants.size() > 1) {
                        alleleVariant.setZygosity(Zygosity.Heterozygous);
                        
                        if (annotateGenotype) {
                            alleleVariant.addAnnotation("Genotype", "complex");
                        }
                    }
                    else {
                        alleleVariant.setZygosity(Zygosity.Homozygous);
                        
                        if (annotateGenotype) {
                            byte[] codes = alleleVariant.getSequenceAlteration().getAlternativeSymbols();
                            StringBuffer sb = new StringBuffer();
                            // The allele name is its alternative symbols as DNA characters, or "-"
                            // when it has none.
                            String name = "-";
                            if (codes.length > 0) {
                                for (int i=0; i<codes.length; i++) {
                                    sb.append(AlphabetTools.getDnaAlphabet().getSymbol(codes[i]).getCharName());
                                }
                                name = sb.toString();
                            }

                            sb = new StringBuffer();
                            // The name is repeated maxAlleles times, so "A" with maxAlleles 2
                            // gives "A/A". When maxAlleles is -1 the loop doesn't run and the
                            // genotype is an empty string.
                            for (int i=0; i<maxAlleles; i++) {
                                if (i > 0) {
                                    sb.append("/");
                                }
                                sb.append(name);
                            }
                            
                            alleleVariant.addAnnotation("Genotype", sb.toString());
                        }
                    }

                    if (refEntry != null) {
                        entry.addBaseQualityRankSum(alleleVariant, refEntry);
                    }
                }
            }
            
            // Splitting runs before coverage propagation, so the reference pieces it creates also
            // take coverage from the variants they contain.
            splitReferenceVariants(alleleVariants);
            propagateCoverage(alleleVariants);
            
            variants.addAll(alleleVariants);
        }
        
        // Intermediate structures are released here, so buildAlleleMaps, and first the groups and
        // pattern counts, must be rebuilt before callVariants can run again.
        this.patternCounts = null;
        this.baseGroup = null;
        this.groups = null;
        this.alleleEntriesByGroup = null;
        this.alterationEntriesByGroup = null;
        
        firstCoords.clear();
        secondCoords.clear();
    }
    
    /**
     * Raises each reference variant's coverage and "Read coverage" annotation to the largest
     * values among the non-reference variants lying wholly inside it. A reference variant
     * containing none keeps its own values.
     */
    void propagateCoverage(List<MappingVariant> variants)
    {        
        for (MappingVariant ev: variants) {
            if (!(ev.getSequenceAlteration() instanceof ReferenceSequenceAlteration)) {
                continue;
            }
            
            MappingVariant eve = ev;
            int max = -1;
            int maxReadCount = -1;
            
            for (MappingVariant e: variants) {
                if (e.getSequenceAlteration() instanceof ReferenceSequenceAlteration) {
                    continue;
                }
                
                MappingVariant ve = e;
                
                if (!spansVariant(eve, ve)) {
                    continue;
                }
                
                max = Math.max(max, ve.getCoverage());
                
                // The first "Read coverage" value is cast to Integer; variants without that
                // annotation don't change the maximum.
                Object[] oo = ve.getAnnotation("Read coverage");
                if (oo.length > 0) {
                    maxReadCount = Math.max(maxReadCount, (Integer)oo[0]);
                }
            }
            
            if (max != -1) {
                eve.setCoverage(max);
            }
            
            if (maxReadCount != -1) {
                eve.setAnnotation("Read coverage", maxReadCount);
            }
        }
    }

    /**
     * True when ve's [start, end) lies within eve's, boundaries included: a reference span
     * [100,105) contains an SNV at [101,102) and a variant at [100,105).
     */
    private boolean spansVariant(MappingVariant eve, MappingVariant ve)
    {
        SequenceAlteration ea = eve.getSequenceAlteration();
        int es = ea.getStart();
        int ee = ea.getEnd();
        SequenceAlteration va = ve.getSequenceAlteration();
        int vs = va.getStart();
        int ve2 = va.getEnd();
        
        return es <= vs && ve2 <= ee;
    }

    //////////////////////////////////////////////////////////////////////
    
    Comparator<MappingVariant> positionComparator = null; 
    
    /**
     * knownVariants must be sorted by start for the binary search. The comparator compares starts
     * only, so any known variant at the same start is a hit.
     */
    private boolean matchesKnownAlteration(MappingVariant ev)
    {
        if (knownVariants.isEmpty()) {
            return false;
        }
        
        if (positionComparator == null) {
            positionComparator = new Comparator<MappingVariant>()
            {
                @Override
                public int compare(MappingVariant v1, MappingVariant v2)
                {
                    SequenceAlteration sa1 = v1.getSequenceAlteration();
                    SequenceAlteration sa2 = v2.getSequenceAlteration();
                    int s1 = sa1.getStart();
                    int s2 = sa2.getStart();
                    
                    return s1 == s2 ? 0 : s1 - s2;
                }
            };
        }
        
        // A miss means no known variant starts here, and the method returns false.
        int ix = Collections.binarySearch(knownVariants, ev, positionComparator);

        if (ix >= 0) {
            int start = ev.getSequenceAlteration().getStart();
            int len = ev.getSequenceAlteration().getAlternativeSymbols().length;
            
            // The binary search may land anywhere in a run of equal starts, so step back to the
            // first of them.
            while (ix > 0 && knownVariants.get(ix - 1).getSequenceAlteration().getStart() == start) {
                ix--;
            }
            
            // For an alteration without alternative symbols, scan forward: return true at the
            // first entry with no alternative symbols, and false at the first entry whose start
            // differs.
            if (len == 0) {
                for (;ix<knownVariants.size(); ix++) {
                    if (knownVariants.get(ix).getSequenceAlteration().getAlternativeSymbols().length == 0) {
                        return true;
                    }
                    
                    if (knownVariants.get(ix).getSequenceAlteration().getStart() != start) {
                        return false;
                    }
                }
                
                return false;
            }
            
            // Each alternative symbol j must match a known single-symbol variant at start + j. For
            // example, "AC" at 100 needs a known "A" at 100 and a known "C" at 101, found in
            // sorted order.
            for (int j=0; j<len; j++) {
                byte code = ev.getSequenceAlteration().getAlternativeSymbols()[j];
                boolean found = false;
                
                for (; ix < knownVariants.size(); ix++) {
                    MappingVariant kev = knownVariants.get(ix);
                    
                    SequenceAlteration ksa = kev.getSequenceAlteration();
                    byte[] csa = ksa.getAlternativeSymbols();
                    
                    // Entries before the wanted position are skipped. Passing it without a match,
                    // or running off the list, fails the whole match.
                    if (ksa.getStart() == start && csa.length == 1 && csa[0] == code) {
                        found = true;
                        break;
                    }
                    
                    if (ksa.getStart() > start) {
                        return false;
                    }
                }
                
                if (!found) {
                    return false;
                }
                
                // The next symbol is looked up one position further on, from just after the entry
                // that matched.
                start++;
                ix++;
            }
            
            // Marks the variant as a forced reference, which is why callVariants keeps this single
            // reference allele.
            ForcedReference.setForcedReference(ev);
            
            return true;
        }
        
        return false;
    }

    //////////////////////////////////////////////////////////////////////
    
    private boolean overlapsKnownAlteration(MappingVariant ev)
    {
        if (knownVariants.isEmpty()) {
            return false;
        }
        
        if (positionComparator == null) {
            positionComparator = new Comparator<MappingVariant>()
            {
                @Override
                public int compare(MappingVariant v1, MappingVariant v2)
                {
                    SequenceAlteration sa1 = v1.getSequenceAlteration();
                    SequenceAlteration sa2 = v2.getSequenceAlteration();
                    int s1 = sa1.getStart();
                    int s2 = sa2.getStart();
                    
                    return s1 == s2 ? 0 : s1 - s2;
                }
            };
        }

        // Without an exact hit, the complement gives the insertion point, the first known variant
        // starting after ev.
        int index = Collections.binarySearch(knownVariants, ev, positionComparator);
        if (index < 0) {
            index = ~index;
        }

        // The next loop steps back so the scan begins at the first known variant starting at or
        // after start.
        int start = ev.getSequenceAlteration().getStart();
        int end = ev.getSequenceAlteration().getEnd();
        byte[] symbols = ev.getSequenceAlteration().getAlternativeSymbols();

        //back up to the first alteration starting at or after the start coordinate
        while (index > 0 && knownVariants.get(index - 1).getSequenceAlteration().getStart() >= start) {
            index--;
        }

        // Stops with false at the first known variant starting at or past end. An alteration with
        // start equal to end therefore never overlaps.
        for (; index < knownVariants.size(); index++) {
            SequenceAlteration ksa = knownVariants.get(index).getSequenceAlteration();

            if (ksa.getStart() >= end) {
                return false;
            }

            byte[] csa = ksa.getAlternativeSymbols();
            // Overlap needs a known single-symbol variant inside [start, end) whose symbol equals
            // ev's symbol at the same offset. For example, span 100 with "ACG" overlaps a known
            // "C" at 101. The index assumes ev has one alternative symbol per position.
            if (ksa.getStart() >= start && csa.length == 1 && csa[0] == symbols[ksa.getStart() - start]) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Tells splitIntoGroups whether a column that matches the consensus sits on a known
     * single-position variant. A column maps to the position column plus the region start, and the
     * known list is scanned linearly.
     */
    private boolean hasSupportingKnownSnv(int column, byte[] patternBytes)
    {
        if (knownVariants.isEmpty()) {
            return false;
        }
        
        if (start == end) {
            return false;
        }
        if (consensus[column] != patternBytes[column]) {
            return false;
        }

        int position = column + start;
        for (int i = 0; i < knownVariants.size(); i++) {
            SequenceAlteration sa = knownVariants.get(i).getSequenceAlteration();
            if (sa.getStart() == position && sa.getEnd() == position + 1) {
                return true;
            }
        }
        
        return false;
    }

    //////////////////////////////////////////////////////////////////////
    
    void splitReferenceVariants(List<MappingVariant> variants)
    {
        // Needs at least one reference variant and one other variant; smaller lists are left
        // unchanged.
        if (variants == null || variants.size() < 2) {
            return;
        }
        
        int referenceVariantCount = 0;
        MappingVariant referenceVariant = null;
        List<Interval> uncoveredIntervals = CreateList.of();
        
        // Collects the [start, end) of every non-reference variant and remembers the last
        // reference variant seen.
        for (MappingVariant v : variants) {
            if (v.getSequenceAlteration() instanceof ReferenceSequenceAlteration) {
                referenceVariantCount++;
                referenceVariant = v;
                continue;
            }
            
            int first = v.getSequenceAlteration().getStart();
            int last= v.getSequenceAlteration().getEnd();
            uncoveredIntervals.add(new SimpleInterval(first, last));
        }
        
        if (referenceVariant == null) {
            return;
        }
        
        // The merged non-reference intervals are where the reference call gets re-expressed as
        // separate pieces.
        Region coveredRegion = buildCoveredRegion(uncoveredIntervals);

        // Copied before the reference variant is removed, so ReferenceSpan still sees its
        // reference symbols.
        ArrayList<MappingVariant> refVariants = new ArrayList<MappingVariant>(variants);
        
        // Splitting happens only for exactly one reference variant, and only when it doesn't
        // overlap a known variant with the same symbol. Otherwise the list is left unchanged.
        if (referenceVariantCount == 1 &&
                uncoveredIntervals.size() >= 1 && 
                (!overlapsKnownAlteration(referenceVariant))) {
            
            variants.remove(referenceVariant);
            
            // Each piece below copies the reference variant's other fields through
            // VariantTools.createVariant and takes its reference symbols from this span.
            ReferenceSpan referenceSpan = new ReferenceSpan(refVariants);
            
            // For example, a ReferenceMnv over [100,105) with an SNV at [101,102) and an MNV at
            // [103,105) becomes a ReferenceSnv at 101 and a ReferenceMnv over [103,105).
            for (Interval interval : coveredRegion) {
                int length = interval.getLastPos().getMin() - interval.getFirstPos().getMin();
                int segmentStart = interval.getFirstPos().getMin();
                
                // A zero-length interval is an insertion point. It gets a reference insertion only
                // when an Insertion variant starts there.
                if (length == 0) {
                    //Check if we created an insertion variant
                    for (MappingVariant v : variants) {
                        if ((v.getSequenceAlteration() instanceof Insertion) && v.getSequenceAlteration().getStart() == segmentStart) {
                            variants.add(VariantTools.createVariant(referenceVariant, new ReferenceInsertion(segmentStart)));
                            // The break matters: variants has just been changed while being
                            // iterated.
                            break;
                        }
                    }
                }
                
                else if ((referenceVariant.getSequenceAlteration() instanceof ReferenceMnv)) {
                    // The piece keeps the reference variant's kind. Under a reference MNV, a
                    // one-position segment becomes a ReferenceSnv.
                    if (length > 1) {
                        variants.add(VariantTools.createVariant(referenceVariant, new ReferenceMnv(segmentStart, referenceSpan.symbolsBetween(segmentStart, segmentStart + length))));
                    }
                    else {
                        variants.add(VariantTools.createVariant(referenceVariant, new ReferenceSnv(segmentStart, referenceSpan.symbolAt(segmentStart))));
                    }
                }
                else if ((referenceVariant.getSequenceAlteration() instanceof ReferenceInsertion)) {
                    variants.add(VariantTools.createVariant(referenceVariant, new ReferenceInsertion(segmentStart)));
                }
                else if ((referenceVariant.getSequenceAlteration() instanceof ReferenceSnv)) {
                    variants.add(VariantTools.createVariant(referenceVariant, new ReferenceSnv(segmentStart, referenceSpan.symbolAt(segmentStart))));
                }
            }            
        }
    }

    /**
     * Merges the intervals into an ordered region without overlaps. It then adds back zero-length
     * intervals that are not already present and not strictly inside a merged interval, so
     * insertion points keep their own segment.
     */
    private Region buildCoveredRegion(List<Interval> uncoveredIntervals)
    {
        List<Interval> intervals = toIntervalList(
                RegionTools.getOrderedRegionWithoutOverlaps(
                        new Region(uncoveredIntervals)));

        for (Interval i : uncoveredIntervals) {
            if (i.getMaxLength() == 0 && (!intervals.contains(i)) && (!isInsideAnyInterval(i.getFirstPos().getMin(), intervals))) {
                intervals.add(i);
            }
        }
        
        return new Region(intervals);
    }

    private boolean isInsideAnyInterval(int pos, List<Interval> intervals)
    {
        for (Interval interval : intervals) {
            int from = interval.getFirstPos().getMin();
            int to = interval.getLastPos().getMax();
            // Strict bounds: with a merged interval [100,110), a point at 105 is inside and
            // dropped, while points at 100 or 110 are kept.
            if (pos > from && pos < to) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Rebuilds each region interval as a SimpleInterval from its first minimum to its last
     * maximum, so buildCoveredRegion can extend the list.
     */
    private List<Interval> toIntervalList(Region region)
    {
        List<Interval> intervals = CreateList.of();
        for (int i = 0, regionSize = region.numIntervals(); i < regionSize; i++) {
            int start = region.getIntervalAt(i).getFirstPos().getMin();
            int end = region.getIntervalAt(i).getLastPos().getMax();
            intervals.add(new SimpleInterval(start, end));
        }
        return intervals;
    }

    /**
     * Reference symbols over the combined range of a set of variants, indexed by absolute
     * position.
     */
    private static class ReferenceSpan {

        private final int start;
        private final byte[] symbols;

        ReferenceSpan(Collection<MappingVariant> variants)
        {
            // A null or empty collection leaves start at -1 and symbols null, so symbolAt and
            // symbolsBetween may only be used on a span built from variants.
            boolean isVariantsCollectionValid = !Null.isEmpty(variants);
            if (isVariantsCollectionValid) {
                int from = Integer.MAX_VALUE;
                int to = 0;

                for (MappingVariant v : variants) {
                    if (v.getSequenceAlteration().getStart() < from) {
                        from = v.getSequenceAlteration().getStart();
                    }
                    if (v.getSequenceAlteration().getEnd() > to) {
                        to = v.getSequenceAlteration().getEnd();
                    }
                }

                // The span runs from the smallest start to the largest end. Each variant's
                // reference symbols must have one entry per position of its range.
                start = from;
                symbols = new byte[to - from];

                // Overlapping variants write the same positions, and the last one written wins.
                for (MappingVariant v : variants) {
                    for (int i = v.getSequenceAlteration().getStart(), k = 0; i < v.getSequenceAlteration().getEnd(); i++, k++) {
                        symbols[i - start] = v.getSequenceAlteration().getReferenceSymbols()[k];
                    }
                }
            } else {
                start = -1;
                symbols = null;
            }
        }

        private byte symbolAt(int pos) {
            return symbols[pos - start];
        }

        private byte[] symbolsBetween(int start, int end) {
            return Arrays.copyOfRange(symbols, start - this.start, end - this.start);
        }

    }

    //////////////////////////////////////////////////////////////////////
    
    protected void buildAlleleMaps()
    {
        // prefix is the number of columns in earlier groups, so prefix + column indexes
        // refPositions across the whole region.
        int prefix = 0;
        alleleEntriesByGroup = new ArrayList<Map<WildcardSequence, List<VariantCallAccumulator>>>();
        alterationEntriesByGroup = new ArrayList<Map<SequenceAlteration, VariantCallAccumulator>>();

        for (NodeGraph group: groups) {
            Map<SequenceAlteration, VariantCallAccumulator> entries = new HashMap<SequenceAlteration, VariantCallAccumulator>();
            alterationEntriesByGroup.add(entries);

            Map<WildcardSequence, List<VariantCallAccumulator>> alleleEntries = new HashMap<WildcardSequence, List<VariantCallAccumulator>>();
            alleleEntriesByGroup.add(alleleEntries);

            // A group's alphabet size is its column count.
            int columns = group.getAlphabetSize();
            int newPrefix = prefix + columns;

            byte[] refBytes = group.getReference().getBytes();
            
            for (GraphNode node : group.getNodes()) {
                if (node.isFlagged()) {
                    continue;
                }
                
                boolean isReadRefMatch = true;
                // Each unflagged node gets its own entry list, filled by linkAllele for each run
                // of differences from the group reference.
                byte[] nodeBytes = node.getPattern().getBytes();
                List<VariantCallAccumulator> graphNodeEntries = new ArrayList<VariantCallAccumulator>();
                alleleEntries.put(node.getPattern(), graphNodeEntries);
                
                boolean isInRun = false;
                int runStart = 0;
                int runEnd = 0;
                
                // A run covers consecutive columns differing from the reference, and runEnd is one
                // past the last of them. For example, reference ACGT with pattern AGGA gives runs
                // [1,2) and [3,4).
                for (int i = 0; i < columns; i++) {
                    if (nodeBytes[i] != refBytes[i]) {
                        if (!isInRun) {
                            runStart = i;
                            isInRun = true;
                        }
                        
                        runEnd = i + 1;
                        isReadRefMatch = false;
                    }
                    else {
                        // A column that is -1 in both node and reference doesn't close an open
                        // run, so differences separated only by such columns form one allele.
                        if (nodeBytes[i] == -1) {
                            continue;
                        }
                        
                        if (isInRun) {
                            linkAllele(graphNodeEntries, entries, group, node, runStart, runEnd,
                                    refPositions.get(prefix + runStart));
                            isInRun = false;
                        }
                    }
                } 

                // A run still open at the last column is closed here.
                if (isInRun) {
                    linkAllele(graphNodeEntries, entries, group, node, runStart, runEnd,
                            refPositions.get(prefix + runStart));
                }
                else if (isReadRefMatch) {
                    // A node with no difference yields one whole-group entry, the reference
                    // allele. A node whose runs all closed inside the loop gets none.
                    linkAllele(graphNodeEntries, entries, group, node, 0, columns,
                            refPositions.get(prefix + runStart));
                }
            }
            
            prefix = newPrefix;
        }
    }

    /**
     * Links one allele run [runStart, runEnd) of a node at reference position refPos to its
     * accumulator.
     */
    private void linkAllele(List<VariantCallAccumulator> graphNodeEntries,
            Map<SequenceAlteration, VariantCallAccumulator> entries, NodeGraph group, GraphNode node,
            int runStart, int runEnd, int refPos) {
        // Runs shorter than the group get a sub-graph keyed by their range. recordGroupSupport
        // tallies it and callVariants reads it for coverage.
        if ((runEnd - runStart) < group.getAlphabetSize()) {
            group.addSubGraph(DoubleInt.with(runStart, runEnd));
        }

        //Create a new entry for the allele ranging from runStart to runEnd.
        VariantCallAccumulator newEntry = new VariantCallAccumulator(
                group.getReference().getBytes(),
                node.getPattern().getBytes(),
                runStart,
                runEnd,
                refPos);
        
        // Entries are deduplicated by alteration, so nodes giving the same alteration share one
        // accumulator and each lists it.
        VariantCallAccumulator entry = entries.get(newEntry.getAlteration());
        if (entry != null) {
            newEntry = entry;
        }
        else {
            entries.put(newEntry.getAlteration(), newEntry);
        }
        graphNodeEntries.add(newEntry);
    }

    //////////////////////////////////////////////////////////////////////
    
    private NodeGraph buildGroup(int start, int end)
    {        
        // Builds the graph for columns [start, end) from slices of every counted pattern, with the
        // consensus slice as reference.
        MapOfCounts<WildcardSequence> newCounts = MapOfCounts.createEmpty();
        Set<WildcardSequence> alreadyAdded = new HashSet<WildcardSequence>();
        
        for (Map.Entry<WildcardSequence, Integer> entry: patternCounts) {
            WildcardSequence split = new WildcardSequence(entry.getKey(), start, end);
            
            // Slices that are wholly unknown are dropped and contribute no counts.
            if (split.isFullyUnknown()) {
                continue;
            }
            
            // Only slices of patterns whose baseGroup node is unflagged are recorded as allowed,
            // with each -3 byte replaced by a consensus byte.
            GraphNode gn = baseGroup.getNode(entry.getKey());
            if (gn != null && !gn.isFlagged()) {
                byte[] bb = split.getBytes();
                byte[] patternBytes = Arrays.copyOf(bb, bb.length);
                for (int i=0; i<patternBytes.length; i++) {
                    if (patternBytes[i] == -3) {
                        patternBytes[i] = consensus[i];
                    }
                }
                
                alreadyAdded.add(new WildcardSequence(patternBytes));
            }
            
            // Counts of flagged patterns are still added, so they take part in the new graph.
            newCounts.add(split, entry.getValue());
        }
        
        NodeGraph newGroup = new NodeGraph(newCounts, new WildcardSequence(Arrays.copyOfRange(consensus, start, end)));
        
        // Nodes not matching an allowed slice are flagged, carrying the flagging of baseGroup into
        // the group.
        for (GraphNode gn: newGroup.getNodes()) {
            if (!alreadyAdded.contains(gn.getPattern())) {
                gn.markFlagged();
            }
        }
        
        return newGroup;
    }
    
    //////////////////////////////////////////////////////////////////////
    
    protected MapOfCounts<WildcardSequence> patternCounts;
    /**
     * The graph over all columns. splitIntoGroups reuses it as the only group when no cut is
     * found.
     */
    protected NodeGraph baseGroup;
    protected List<NodeGraph> groups;            
    protected List<Map<WildcardSequence, List<VariantCallAccumulator>>> alleleEntriesByGroup;
    protected List<Map<SequenceAlteration, VariantCallAccumulator>> alterationEntriesByGroup;
    private Filter<MappingVariant> variantFilter;
    /**
     * Known variants, which matchesKnownAlteration and overlapsKnownAlteration expect in start
     * order.
     */
    protected final List<MappingVariant> knownVariants;
    
    //////////////////////////////////////////////////////////////////////
    
    @Override
    public final List<MappingVariant> getVariants()
    {
        // Null before callVariants has run.
        return variants;
    }

    @Override
    public boolean isComplete()
    {
        return enabled;
    }
    
    @Override
    public void setComplete(boolean isComplete)
    {
        this.enabled = isComplete;
    }

    protected boolean enabled;

    /**
     * For each registered sub-graph range where the read's pattern has a known symbol, adds one
     * update to the sub-graph. Its tally grows by 0 to 2: one for any critical2 flag in the range
     * and one for any critical3 flag.
     */
    protected void recordGroupSupport(
            NodeGraph group,
            WildcardSequence pattern,
            boolean[] critical2,
            boolean[] critical3) {
        for (DoubleInt di: group.getSubGraphKeys()) {
            WildcardSequence submate = new WildcardSequence(pattern, di.n1, di.n2);
            
            // Reads with nothing known in the range leave that sub-graph's coverage and tally
            // unchanged.
            if (!submate.isFullyUnknown()) {
                boolean[] b1 = Arrays.copyOfRange(critical2, di.n1, di.n2);
                boolean[] b2 = Arrays.copyOfRange(critical3, di.n1, di.n2);
                
                NodeGraph subgroup = group.getSubGraph(di);
                
                subgroup.incrementUpdates();
                subgroup.addTally((anyTrue(b1) ? 1 : 0) + (anyTrue(b2) ? 1 : 0));
            }
        }
    }

    protected boolean anyTrue(boolean[] b1)
    {
        for (boolean b: b1) {
            if (b) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the half-open range [i1, i2); an empty range gives false.
     */
    protected boolean anyTrueInRange(boolean[] b1, int i1, int i2) {
        for (int i=i1; i<i2; i++) {
            if (b1[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records one observation on an allele entry, with support counted only inside its own column
     * range.
     */
    protected void scoreAllele(
            boolean[] fw, 
            boolean [] rv, 
            int[] sums, 
            VariantCallAccumulator entry,
            double score) { 
        
        // af and ar are whether any forward or reverse flag is set in [refStart, refEnd), so the
        // support value passed below is 0, 1 or 2.
        boolean af = anyTrueInRange(fw, entry.getRefStart(), entry.getRefEnd());
        boolean ar = anyTrueInRange(rv, entry.getRefStart(), entry.getRefEnd());
                                                
        // The third flag is false without reverse reads; otherwise it is ar for a read count of
        // one and af for any other count. The fourth is ar only when forward reads exist.
        entry.addObservation(
                score,
                (af ? 1 : 0) + (ar ? 1 : 0),
                hasReverse ? readCount == 1 ? ar : af : false,
                hasForward ? ar : false, sums, reverseCounts, forwardCounts);
    }

    //////////////////////////////////////////////////////////////////////    
}
