/*
 * Collects variants whose spans overlap into one genotype, groups them into sub-regions, trims the
 * genotype to configured minimum and maximum ploidies, and emits one VCF data line per sub-region.
 * Callers supply a variant list or grow it with addVariant, which widens
 * genotypeStart/genotypeEnd. generateVcfDataLines then builds sub-regions and repeats min-ploidy
 * and max-ploidy passes until neither changes anything. After that it asks each SubRegion for its
 * line. A complex genotype has more than one sub-region, and its ploidy is the number of allele
 * tracks built by greedy first-fit placement of non-overlapping sub-regions.
 * removeReferenceOverlap regroups imported variants by source VCF line and drops reference
 * variants that find no track.
 */
package com.zalvevio.baseimplementation.formats.vcf;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.base.algo.export.vcf.VcfExportAlgoParameters;
import com.zalvevio.api.clc.formats.VariantOverlapGroupedIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class VcfGenotype {
    
    
    /**
     * Tolerance under which two least-frequent-allele frequencies count as equal in
     * SubRegionLeastFrequencyComparator; e.g. 0.30 and 0.30005 differ by 0.00005 and fall through
     * to the QUAL tiebreak.
     */
    protected static final double ZERO_FREQUENCY_DIFFERENCE = 0.0001;
    /**
     * Germline-threshold removal in genotypeEnforceMinPloidy runs only when the configured
     * fraction exceeds this, so a threshold of zero never triggers it.
     */
    protected static final double ZERO_ALLELE_FRACTION = 0.0000000001;
    
    protected static final int GT_REF_INDEX = 0;
    
    protected static final boolean VERBOSE = false;
    
    
    /**
     * Either log may be null, and logEntry and logWarn then drop messages; warnings go into a set,
     * so a repeated warning is kept once.
     */
    protected final List<String> logEntries;
    protected final Set<String> logWarnings;
    
    protected final SymbolSource referenceSymbolsSource;
    protected final String chromosomeName;
    
    /**
     * The caller's list is stored directly, so addVariant, removeAllVariants and
     * removeReferenceOverlap (which also sorts it) change the caller's list in place.
     */
    protected final List<Variant> genotypeVariants;
    
    /**
     * Null disables min-ploidy enforcement entirely.
     */
    protected final Integer enforceMinPloidy;
    protected final Double enforceMinPloidyGermlineThreshold;
    protected final Boolean removeAllelesBelowGermlineThreshold;
    protected final VcfExportAlgoParameters.ComplexRepresent complexRepresent;
    /**
     * Null disables the max-ploidy loop.
     */
    protected final Integer enforceMaxPloidy;
    
    protected final VcfAnnotationsToInfo annotationToInfo;
    
    protected final Boolean exportNoCallRecords;
    

    
    /**
     * Source VCF line numbers of added variants that carry import info; a single entry means the
     * whole genotype came from one VCF record, which removeReferenceOverlap leaves untouched.
     */
    protected final Set<Integer> genotypeVcfLineNumbers = new HashSet<>();
    /**
     * Span of the genotype: addVariant widens it and constructGenotypeSubRegions recomputes it
     * from sub-region bounds.
     */
    protected int genotypeStart;
    protected int genotypeEnd;
    /**
     * Null until a sub-region build runs; afterwards it records whether that build produced more
     * than one sub-region, and ploidy trimming does not change it.
     */
    protected Boolean isComplexInitially = null;
    /**
     * Allele tracks: each inner list holds mutually non-overlapping sub-regions, one entry per
     * unit of a sub-region's ploidy; rebuilt by constructGenotypeAlleles after ploidies change.
     */
    protected List<List<SubRegion>> genotypeAlleles = null;
    protected List<SubRegion> genotypeSubRegions = null;
    
    
    /**
     * Running count of genotype alleles removed by max-ploidy enforcement, summed from
     * removeLeastFrequentGtAllele results.
     */
    protected int maxPloidyEnforcedGtAlleles = 0;
    protected int removedAllelesBelowFractionThreshold = 0;
    
    
    /**
     * Set once removeReferenceOverlap gets past its early return.
     */
    protected boolean importedRefOverlapVariants = false;


    
    

    
    
    
    
    
    /**
     * Stores the caller's lists as given and copies the ploidy and export settings out of
     * vcfWriterParameters, using a default parameter object when it is null. The minimum ploidy is
     * looked up per chromosome when a name is given; otherwise the general setting is used.
     */
    public VcfGenotype(List<Variant> genotypeVariants,
                       SymbolSource referenceSymbolsSource,
                       String chromosomeName,
                       VcfExportAlgoParameters.VcfWriterParameters vcfWriterParameters,
                       VcfAnnotationsToInfo annotationToId,
                       List<String> logList,
                       Set<String> logWarnings) {
        this.logEntries = logList;
        this.logWarnings = logWarnings;
        
        this.referenceSymbolsSource = referenceSymbolsSource;
        this.chromosomeName = chromosomeName;
        
        
        this.genotypeVariants = genotypeVariants;
        
        if (vcfWriterParameters == null) {
            vcfWriterParameters = new VcfExportAlgoParameters.VcfWriterParameters();
        }
        if (chromosomeName == null) {
            this.enforceMinPloidy = vcfWriterParameters.getEnforceMinPloidy();
        } else {
            this.enforceMinPloidy = vcfWriterParameters.getEnforceMinPloidy(chromosomeName);
        }
        this.enforceMinPloidyGermlineThreshold = vcfWriterParameters.getAlleleFractionThreshold();
        this.removeAllelesBelowGermlineThreshold = vcfWriterParameters.getRemoveAllelesBelowFractionThreshold();
        this.enforceMaxPloidy = vcfWriterParameters.getEnforceMaxPloidy();
        
        this.complexRepresent = vcfWriterParameters.getComplexRepresent();
        
        this.annotationToInfo = annotationToId;
        
        this.exportNoCallRecords = vcfWriterParameters.getExportNoCallRecords();
        
    }
    
    
    
    
    
    /**
     * Replaced on every generateVcfDataLines call and filled only through addVcfRecord.
     */
    private ArrayList<VcfDataLine> dataLineList = null;
    /**
     * Requires at least one variant, a reference symbol source and a chromosome name. Each call
     * builds fresh SubRegion objects from genotypeVariants, so sub-regions made by earlier calls,
     * including removeReferenceOverlap's line-based grouping, are replaced.
     */
    public ArrayList<VcfDataLine> generateVcfDataLines(boolean writeAnnotations) {
        
        if ( (genotypeVariants == null) || (genotypeVariants.size() == 0) ) {
            throw new IllegalArgumentException("Non-empty list of variants required.");   
        }
        
        if ( referenceSymbolsSource == null ) {
            throw new IllegalArgumentException("Reference symbol source required to write anchor symbols.");   
        }
        
        if ( chromosomeName == null ) {
            throw new IllegalArgumentException("Chromosome name required to construct VCF lines");
        }
        
        
        constructGenotypeSubRegions();
        
        
        // Runs at most 101 passes, with the counter going from 100 down to 0. The warning is
        // logged at the start of the last pass, and that pass still runs. The loop stops after the
        // first pass in which neither enforcement step reports a change.
        for (int enforcePloidyIterations = 100; enforcePloidyIterations >= 0; enforcePloidyIterations--) {
            
            if (enforcePloidyIterations == 0) {
                logWarn(String.format("Enforce ploidy error. No convergence." ) );
            }
            
        
            
            
            
            boolean madeChange = false;
            
            madeChange |= genotypeEnforceMinPloidy();
            
            madeChange |= genotypeEnforceMaxPloidy();
            
            // Runs on every pass whatever madeChange says; for complex genotypes it rebuilds the
            // allele tracks before setting each sub-region's ref-overlap ploidy.
            genotypeSetRefOverlapPloidy();
            
            if (!madeChange) {
                break;
            }
        }
        
        dataLineList = new ArrayList<>();
        // One line per sub-region in list order; addVcfRecord skips null lines.
        for (SubRegion s : genotypeSubRegions) {
            addVcfRecord(s.generateVcfDataLine(writeAnnotations));
        }
        
        
        
        return dataLineList;
    }
    
    
    
    
    
    
    /**
     * On an empty genotype the variant is always accepted and sets the span. Otherwise it joins
     * only if its widest span touches or overlaps the current span; on false the variant is not
     * added and no state changes.
     */
    public boolean addVariant(Variant newVariant) {
        
        
        VcfImportLineInfo vcfLineInfo = (VcfImportLineInfo) newVariant.getFirstAnnotation("b58b7eca80b1_VcfImportLineInfo");
        // Uses the imported VCF record's start and end when that annotation is present, so
        // grouping follows the source record's span rather than the alteration's own.
        Pair<Integer, Integer> variantPosition = getWidestPosition(newVariant, vcfLineInfo);
        
        
        if (genotypeVariants.size() == 0) {
            genotypeVariants.add(newVariant);
            genotypeStart = variantPosition.left();
            genotypeEnd = variantPosition.right();
            if (vcfLineInfo != null) {
                genotypeVcfLineNumbers.add(vcfLineInfo.lineNumber);
            }
            return true;
        }
        
        
        // Touching spans count: a genotype at 10-20 and a variant at 20-25 give
        // min(20,25)-max(10,20)=0, so the variant joins and the span becomes 10-25; a variant at
        // 21-25 gives -1 and is rejected.
        int overlap = Math.min(genotypeEnd, variantPosition.right()) - Math.max(genotypeStart, variantPosition.left());
        if (overlap >= 0) {
            genotypeVariants.add(newVariant);
            genotypeStart = Math.min(variantPosition.left(), genotypeStart);
            genotypeEnd = Math.max(variantPosition.right(), genotypeEnd);
            if (vcfLineInfo != null) {
                genotypeVcfLineNumbers.add(vcfLineInfo.lineNumber);
            }
            return true;
        }
        
        
        
        
        
        return false;
    }
    
    
    
    
    public List<Variant> getVariants() {
        return VcfTools.removeVcfImportAnnotation(genotypeVariants);
    }
    
    
    
    
    
    
    
    /**
     * Clears the variants, cached sub-regions, allele tracks and line numbers, and returns this
     * for chaining. genotypeStart/End are not reset, but the next addVariant on the empty list
     * overwrites them.
     */
    public VcfGenotype removeAllVariants() {
        genotypeVariants.clear();
        genotypeSubRegions = null;
        genotypeAlleles = null;
        
        genotypeVcfLineNumbers.clear();
        return this;
    }
    
    
    
    
    
    
    
    
    
    
    /**
     * Builds sub-regions on the first call.
     */
    public boolean isComplexGenotypeInitially() {
        if (isComplexInitially == null) {
            
            constructGenotypeSubRegions();
        }
        
        return isComplexInitially;
    }
    
    /**
     * Builds sub-regions lazily when none exist; more than one sub-region means complex.
     */
    public boolean isComplexGenotype() {
        
        if (genotypeSubRegions == null) {
            constructGenotypeSubRegions();
        }
        
        return genotypeSubRegions.size() > 1;
    }
    
    
    
    
    
    
    
    
    /**
     * For a complex genotype this is the number of allele tracks, built lazily from current
     * sub-region ploidies; otherwise it is the single sub-region's own ploidy.
     */
    public int getGenotypePloidy() {
        if (isComplexGenotype()) {
            
            if (genotypeAlleles == null) {
                constructGenotypeAlleles();
            }
            return genotypeAlleles.size();
        } else {
            return genotypeSubRegions.get(0).getPloidy();
        }
    }
    
    public int getGenotypeSize() {
        return genotypeVariants.size();
    }
    
    
    
    
    
    
    
    /**
     * Reads the first sub-region only, and needs sub-regions already built, e.g. by
     * generateVcfDataLines.
     */
    public int getMinPloidyEnforcedGtAlleles() {
        return genotypeSubRegions.get(0).getMinPloidyEnforcedGtAlleles();
    }
    
    public int getRemovedAllelesBelowFractionThreshold() {
        return removedAllelesBelowFractionThreshold;
    }
    
    public int getMaxPloidyEnforcedGtAlleles() {
        return maxPloidyEnforcedGtAlleles;
    }
    
    
    
    
    
    
    
    
    
    /**
     * Skips genotypes with no variants or whose variants all came from one VCF line. Otherwise it
     * sorts the variants and regroups them by source line and range. When that gives more than one
     * sub-region, it forces complex variants to het and places sub-regions on allele tracks in two
     * greedy passes. It then removes from genotypeVariants every reference variant that its
     * sub-region reports as unplaced.
     */
    public VcfGenotype removeReferenceOverlap() {
        
        if ( (genotypeVariants == null) || (genotypeVariants.size() == 0) 
             || (genotypeVcfLineNumbers.size() == 1) ) {
            
            return this;
        }
        
        importedRefOverlapVariants = true;
        
        
        // The sort fixes the order of sub-regions, and so the order of track placement below.
        Collections.sort(genotypeVariants, new VariantPositionOrderComparator());
        
        
        constructGenotypeSubRegionsForImportedVcfVariants();
        
        if (isComplexInitially == false) {
            
            return this;
        }
        
        
        for (SubRegion s : genotypeSubRegions) {
            s.setComplexVariantZygosityToHet();
        }
        
        
        
        
        // First pass: each sub-region is placed until removeRefOverlapPlacements reaches its alt
        // and pure-reference ploidy. Each copy goes to the first track, at or after the index
        // reached so far, that has no overlapping member. A new empty track is appended when the
        // index passes the end, so the loop always makes progress.
        genotypeAlleles = new ArrayList<>();
        for (SubRegion currentSubRegion : genotypeSubRegions) {
            
            int currentAlleleIndex = 0;
            List<SubRegion> currentAllele = null;
            while (currentSubRegion.getAltAndPureRefPloidy() > currentSubRegion.removeRefOverlapPlacements) {
                
                if (currentAlleleIndex+1 > genotypeAlleles.size()) {
                    currentAllele = new ArrayList<>();
                    genotypeAlleles.add(currentAllele);
                } else {
                    currentAllele = genotypeAlleles.get(currentAlleleIndex);
                }
                
                if (!overlapsWithAny(currentSubRegion, currentAllele)) {
                    currentAllele.add(currentSubRegion);
                    currentSubRegion.removeRefOverlapPlacements += 1;
                }
                
                
                currentAlleleIndex++;
            }
        }
        
        
        
        
        
        // Second pass: adds further copies of each sub-region by the same first-fit rule while its
        // ploidy exceeds getGenotypeAllelePloidyInRegion and overlappingAltSubregionsHaveRoom
        // holds; the track index restarts at 0 for each sub-region.
        for (SubRegion currentSubRegion : genotypeSubRegions) {
            
            int currentAlleleIndex = 0;
            List<SubRegion> currentAllele = null;
            while ( (currentSubRegion.getPloidy() > currentSubRegion.getGenotypeAllelePloidyInRegion()) 
                    && (currentSubRegion.overlappingAltSubregionsHaveRoom()) ) {
                
                
                if (currentAlleleIndex+1 > genotypeAlleles.size()) {
                    currentAllele = new ArrayList<>();
                    genotypeAlleles.add(currentAllele);
                } else {
                    currentAllele = genotypeAlleles.get(currentAlleleIndex);
                }
                
                if (!overlapsWithAny(currentSubRegion, currentAllele)) {
                    currentAllele.add(currentSubRegion);
                    currentSubRegion.removeRefOverlapPlacements += 1;
                }
                
                
                currentAlleleIndex++;
            }
        }
        
        
        
        
        
        
        // Each List.remove deletes the first equal element of genotypeVariants; sub-regions and
        // tracks are not rebuilt here.
        for (SubRegion currentSubRegion : genotypeSubRegions) {
            for (Variant refVariantToRemove : currentSubRegion.removeRefOverlapAllelesThatWereNotPlaced()) {
                
                genotypeVariants.remove(refVariantToRemove);
            }
        }
        
        
        
        return this;
    }
    
    
    
    
    
    
    
    
    /**
     * Needs a non-empty variant list, because the first next() is unguarded. Only consecutive
     * variants with identical start and end share a sub-region, so list order matters: A 10-12, B
     * 15-16, C 10-12 in that order give three sub-regions, with A and C separate.
     */
    protected void constructGenotypeSubRegions() {
        
        genotypeSubRegions = new ArrayList<>();
        
        Iterator<Variant> varIter = genotypeVariants.iterator();
        SubRegion s = new SubRegion(this, varIter.next() );
        genotypeStart = s.getStart();
        genotypeEnd = s.getEnd();
        while (varIter.hasNext()) {
            Variant v = varIter.next();
            if ( (v.getSequenceAlteration().getStart() == s.getStart()) && (v.getSequenceAlteration().getEnd() == s.getEnd()) ) {
                s.addVariant(v);
            } else {
                genotypeSubRegions.add(s);
                s = new SubRegion(this, v);
                genotypeStart = Math.min(s.getStart(), genotypeStart);
                genotypeEnd = Math.max(s.getEnd(), genotypeEnd);
            }
        }
        genotypeSubRegions.add(s);
        
        
        isComplexInitially = (genotypeSubRegions.size() > 1);
        
    }
    
    
    
    
    
    
    
    /**
     * A variant joins an existing sub-region only if its start, end and source line number all
     * match; otherwise it starts a new sub-region tagged with its line. Variants without import
     * info are left out of every sub-region. Unlike constructGenotypeSubRegions, this checks all
     * earlier sub-regions, and it does not recompute genotypeStart/End.
     */
    protected void constructGenotypeSubRegionsForImportedVcfVariants() {
        
        genotypeSubRegions = new ArrayList<>();
        
        Iterator<Variant> varIter = genotypeVariants.iterator();
        while (varIter.hasNext()) {
            Variant v = varIter.next();

            
            Object vcfLineInfoObject = v.getFirstAnnotation("b58b7eca80b1_VcfImportLineInfo");
            if (vcfLineInfoObject != null) { 
                
                VcfImportLineInfo vcfLineInfo = (VcfImportLineInfo) vcfLineInfoObject;
                
                
                boolean variantPlaced = false;
                for (SubRegion s : genotypeSubRegions) {
                    
                    if ( (v.getSequenceAlteration().getStart() == s.getStart()) && (v.getSequenceAlteration().getEnd() == s.getEnd())
                            && (s.lineNumber.intValue() == vcfLineInfo.lineNumber) ) {
                        
                        s.addVariant(v);
                        variantPlaced = true;
                    } 
                }
                
                
                if (!variantPlaced) {
                    SubRegion s = new SubRegion(this, v);
                    s.lineNumber = vcfLineInfo.lineNumber;
                    genotypeSubRegions.add(s);
                }
            }
        }
        
        
        isComplexInitially = (genotypeSubRegions.size() > 1);
        
    }
    
    
    
    
    
    /**
     * Greedy first-fit: for each sub-region in list order, places as many copies as its ploidy,
     * each on the first track at or after the previous attempt's index where it overlaps no
     * member, appending tracks as needed. Copies of one sub-region therefore land on distinct
     * tracks. Example: A 10-12 with ploidy 2, B 15-16 with ploidy 1 and C 11-13 with ploidy 1 give
     * tracks {A,B}, {A}, {C}, so ploidy 3.
     */
    protected void constructGenotypeAlleles() {
        genotypeAlleles = new ArrayList<>();
        
        int[] placedSubRegions = new int[genotypeSubRegions.size()];
        for (int i = 0; i < genotypeSubRegions.size(); i++) {
            SubRegion currentSubRegion = genotypeSubRegions.get(i);

            
            int currentAlleleIndex = 0;
            List<SubRegion> currentAllele = null;
            while (currentSubRegion.getPloidy() > placedSubRegions[i]) {
                
                if (currentAlleleIndex+1 > genotypeAlleles.size()) {
                    currentAllele = new ArrayList<>();
                    genotypeAlleles.add(currentAllele);
                } else {
                    currentAllele = genotypeAlleles.get(currentAlleleIndex);
                }
                
                
                if (!overlapsWithAny(currentSubRegion, currentAllele)) {

                    currentAllele.add(currentSubRegion);
                    placedSubRegions[i] += 1;
                    
                } 
                
                currentAlleleIndex++;
            }
        }
        
    }
    
    
    
    
    
    /**
     * Leaves non-complex genotypes as they are; for complex ones the tracks are rebuilt from
     * current ploidies before each sub-region's setRefOverlapPloidy call.
     */
    protected void genotypeSetRefOverlapPloidy() {
        
        if (isComplexGenotype()) {
            
            constructGenotypeAlleles();
            for (SubRegion sr : genotypeSubRegions) {
                sr.setRefOverlapPloidy();
            }
        }
    }
    
    
    
    
    
    
    /**
     * Does nothing unless a minimum ploidy is configured. With germline removal on and a positive
     * threshold, every sub-region drops its alleles below the threshold, and a genotype that was
     * complex from the start gets its tracks rebuilt. Each non-complex sub-region then applies its
     * own minimum, and complex ones are skipped. The returned flag keeps the outer loop going.
     */
    protected boolean genotypeEnforceMinPloidy() {
        
        boolean madeChange = false;
        
        if (enforceMinPloidy != null) {
            
            if ( (removeAllelesBelowGermlineThreshold) && (enforceMinPloidyGermlineThreshold > ZERO_ALLELE_FRACTION) ) {
                
                int allelesRemoved = 0;
                for (SubRegion sr : genotypeSubRegions) {
                    allelesRemoved += sr.removeAllelesBelowGermlineThreshold();
                }
                
                if(allelesRemoved > 0 ) {
                    madeChange = true;
                    
                    if (isComplexGenotypeInitially()) {
                        constructGenotypeAlleles();
                    }
                }
            }
            
            
            
            
            
            
            for (SubRegion sr : genotypeSubRegions) {
                if (!sr.isComplexSubRegion()) {
                    madeChange |= sr.nonComplexEnforceMinPloidy();
                }
            }
        }
        return madeChange;
    }
    
    
    
    
    
    
    /**
     * Does nothing unless a maximum ploidy is configured, and only logs a warning if any
     * sub-region lacks a frequency. While the ploidy exceeds the limit, complex genotypes go
     * through the per-position scan; a simple genotype drops its single sub-region's least
     * frequent allele. It stops with a warning when nothing is left to remove or after 1001
     * iterations.
     */
    protected boolean genotypeEnforceMaxPloidy() {
        
        boolean madeChange = false;
        
        if (enforceMaxPloidy != null) {
        
            if (subRegionsHaveFrequency()) {
                
                int deathLoopCheck = 0;
                while (getGenotypePloidy() > enforceMaxPloidy) {
                    if (isComplexGenotype()) {
                        
                        madeChange |= enforceMaxPloidyByAlleleConstruction();
                    } else {
                        
                        // Called before leastFrequentGtAlleleFrequency is read; a null value there
                        // ends the loop with a warning.
                        genotypeSubRegions.get(0).setGtAlleleFrequencyOrder(true);
                        
                        if (genotypeSubRegions.get(0).leastFrequentGtAlleleFrequency == null) {
                            
                            logWarn(String.format("Enforce max ploidy error. Nothing to remove at: "
                                                    + " %s "
                                                    + "  %,d-%,d"
                                                    , chromosomeName
                                                    , genotypeStart
                                                    , genotypeEnd) );
                            break;
                        }
                        
                        maxPloidyEnforcedGtAlleles += genotypeSubRegions.get(0).removeLeastFrequentGtAllele();
                        madeChange = true;
                        
                    }
                    deathLoopCheck++;
                    if (deathLoopCheck > 1000) {
                        logWarn(String.format("Enforce max ploidy error. No convergence at: "
                                                + " %s "
                                                + "  %,d-%,d"
                                                , chromosomeName
                                                , genotypeStart
                                                , genotypeEnd) );
                        break;
                    }
                }
            } else {
                
                logWarn("Enforce max ploidy not performed: "
                        + "variants lack sample allele frequency.");
            }
        }
        
        return madeChange;
        
    }
    
    
    
    
    
    
    
    /**
     * Scans each position from genotypeStart up to genotypeEnd-1, summing the ploidy of
     * sub-regions at that insertion point and on that base. When a sum exceeds the limit, it
     * removes one least frequent allele from the first sub-region in comparator order. It returns
     * whether anything was removed.
     */
    protected boolean enforceMaxPloidyByAlleleConstruction() {
        
        boolean madeChange = false;
        
        for (int startPos = genotypeStart; startPos < genotypeEnd; startPos++) {
            
            
            List<SubRegion> insPosOverlapList = new ArrayList<>();
            
            List<SubRegion> nucPosOverlapList = new ArrayList<>();
            for (SubRegion sr : genotypeSubRegions) {
                
                // The point range [p,p] catches sub-regions strictly spanning p and empty
                // sub-regions at p, and [p,p+1] catches those covering base p. At p=10, a
                // sub-region at 10-10 falls in the first list only, 9-11 in both lists, and 10-12
                // in the second only.
                if (overlap(sr.getStart(), sr.getEnd(), startPos, startPos)) {
                    if (sr.getPloidy() != 0) {
                        insPosOverlapList.add(sr);
                    }
                }
                if (overlap(sr.getStart(), sr.getEnd(), startPos, startPos+1)) {
                    if (sr.getPloidy() != 0) {
                        nucPosOverlapList.add(sr);
                    }
                }
            }
            
            // One allele is removed per list per position, and the caller's loop repeats the scan
            // while ploidy is still too high. The tracks are rebuilt at once so the caller's
            // getGenotypePloidy reflects the removal.
            if (sumPloidy(insPosOverlapList) > enforceMaxPloidy) {
                
                Collections.sort(insPosOverlapList, new SubRegionLeastFrequencyComparator());
                maxPloidyEnforcedGtAlleles += insPosOverlapList.get(0).removeLeastFrequentGtAllele();
                
                
                constructGenotypeAlleles();
                madeChange = true;
            }
            
            if (sumPloidy(nucPosOverlapList) > enforceMaxPloidy) {
                
                Collections.sort(nucPosOverlapList, new SubRegionLeastFrequencyComparator());
                maxPloidyEnforcedGtAlleles += nucPosOverlapList.get(0).removeLeastFrequentGtAllele();
                
                
                constructGenotypeAlleles();
                madeChange = true;
            }
            
        }
        
        return madeChange;
    }

    
    
    
    
    
    /**
     * True for an empty list as well; returns false at the first variant that is not a
     * MappingVariant.
     */
    protected boolean areMappingVariants() {
        
        for (Variant v : genotypeVariants) {
            if (!(v instanceof MappingVariant)) {
                return false;
            }
        }
        return true;
    }
    
    
    
    
    
    
    
    /**
     * False as soon as any sub-region lacks a frequency; true for an empty list.
     */
    protected boolean subRegionsHaveFrequency() {
        for (SubRegion s : genotypeSubRegions) {
            if (!s.hasFrequency()) {
                return false;
            }
        }
        return true;
    }
    
    
    
    protected void addVcfRecord(VcfDataLine vcfRecord) {
        if (vcfRecord != null) {
            dataLineList.add(vcfRecord);
        }
    }
    
    
    protected void logEntry(String msg) {
        if(logEntries != null) {
            logEntries.add(msg);
        }
    }
    
    
    protected void logWarn(String msg) {
        if(logWarnings != null) {
            logWarnings.add(msg);
        }
    }
    
    
    
    
    
    
    
    /**
     * Prefers the imported VCF record's start and end over the alteration's own, so a variant is
     * grouped by the full span of its source record.
     */
    protected static Pair<Integer, Integer> getWidestPosition(Variant v, VcfImportLineInfo vcfLineInfo) {
        if (vcfLineInfo != null) {
            return Pair.of(vcfLineInfo.startPosition, vcfLineInfo.endPosition);
        } else {
            return Pair.of(v.getSequenceAlteration().getStart(), v.getSequenceAlteration().getEnd());
        }
    }
    
    
    
    
    
    
    
    /**
     * Besides summing ploidies, calls setGtAlleleFrequencyOrder(true) on every listed sub-region;
     * enforceMaxPloidyByAlleleConstruction evaluates this sum before sorting with
     * SubRegionLeastFrequencyComparator, which reads the least-frequent fields.
     */
    protected static int sumPloidy(List<SubRegion> srList) {
        int ploidySum = 0;
        for (SubRegion sr : srList) {
            sr.setGtAlleleFrequencyOrder(true);
            
            ploidySum += sr.getPloidy();
        }
        return ploidySum;
    }
    
    
    
    /**
     * Puts first the sub-region whose allele should be removed first: lower least-frequent
     * frequency first, nulls last. Within ZERO_FREQUENCY_DIFFERENCE the order is lower QUAL when
     * both are Double, then non-reference alterations before reference ones, then the smaller max
     * of ref and alt length, then reverse alteration-string order. The tiebreaks cast both
     * least-frequent variants to MappingVariant.
     */
    protected static class SubRegionLeastFrequencyComparator implements Comparator<SubRegion> {
        @Override
        public int compare(SubRegion sr1, SubRegion sr2) {
            if (sr1.leastFrequentGtAlleleFrequency == null) {
                if (sr2.leastFrequentGtAlleleFrequency == null) return 0;
                else return 1;
            } else if (sr2.leastFrequentGtAlleleFrequency == null) return -1;
            else {
                
                if (sr2.leastFrequentGtAlleleFrequency - sr1.leastFrequentGtAlleleFrequency > ZERO_FREQUENCY_DIFFERENCE) {
                    return -1;
                } else if (sr1.leastFrequentGtAlleleFrequency - sr2.leastFrequentGtAlleleFrequency > ZERO_FREQUENCY_DIFFERENCE) {
                    return 1;
                }
                
                
                
                
                MappingVariant mv1 = (MappingVariant) sr1.getLeastFrequentGtAlleleVariant();
                MappingVariant mv2 = (MappingVariant) sr2.getLeastFrequentGtAlleleVariant();
                
                
                Object q1 = mv1.getFirstAnnotation("QUAL");
                Object q2 = mv2.getFirstAnnotation("QUAL");
                if ( (q1 != null) && (q2 != null) ) {
                    if ( (q1 instanceof Double) && (q2 instanceof Double) ) {
                        // Compares whole-number parts only, so QUAL 30.2 and 30.9 tie and fall
                        // through to the next rule.
                        int qDiff = ((Double) q2).intValue() - ((Double) q1).intValue();
                        if (qDiff != 0) {
                            
                            return -qDiff;
                        }
                    }
                }
                
                
                
                
                if ( (mv1.getSequenceAlteration() instanceof ReferenceSequenceAlteration) 
                        && !(mv2.getSequenceAlteration() instanceof ReferenceSequenceAlteration) ) {
                    return 1;
                } else if ( (mv2.getSequenceAlteration() instanceof ReferenceSequenceAlteration) 
                        && !(mv1.getSequenceAlteration() instanceof ReferenceSequenceAlteration) ) {
                    return -1;
                }
                
                
                // E.g. mv1 with max length 3 and mv2 with max length 1 give vLenDiff 1-3 = -2 and
                // a result of 2, so the shorter alteration's sub-region sorts first.
                int vLenDiff = Math.max(mv2.getSequenceAlteration().getAlternativeSymbols().length, 
                                        mv2.getSequenceAlteration().getReferenceSymbols().length )
                                - Math.max(mv1.getSequenceAlteration().getAlternativeSymbols().length, 
                                           mv1.getSequenceAlteration().getReferenceSymbols().length );
                if (vLenDiff != 0) {
                    return -vLenDiff;
                }
                
                int alterationComparison = mv1.getSequenceAlteration().getAlterationString().compareTo(mv2.getSequenceAlteration().getAlterationString());
                
                
                return -alterationComparison;
            }
        }
    }
    
    
    
    /**
     * Used by removeReferenceOverlap to order genotypeVariants before they are regrouped by source
     * line.
     */
    protected static class VariantPositionOrderComparator implements Comparator<Variant> {
        @Override
        public int compare(Variant v1, Variant v2) {
            return VariantOverlapGroupedIterator.compareVariantsPseudoDeterministicOrder(v1, v2);
        }
    }
    
    
    

    
    
    

    /**
     * True if the sub-region overlaps any member under overlap(); an empty list gives false, which
     * is why a newly appended track always accepts a sub-region.
     */
    protected static boolean overlapsWithAny(SubRegion s, List<SubRegion> sList) {
        for (SubRegion sl : sList) {
            if ( overlap(s.getStart(), s.getEnd(), sl.getStart(), sl.getEnd()) ) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same test for a raw start/end pair against the listed sub-regions.
     */
    protected static boolean overlapsWithAny(int start, int end, List<SubRegion> sList) {
        for (SubRegion sl : sList) {
            if ( overlap(start, end, sl.getStart(), sl.getEnd()) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the variants' sequence-alteration ranges with the same overlap() rule.
     */
    protected static boolean overlapsWithAny(Variant v, List<Variant> vList) {
        for (Variant vl : vList) {
            if ( overlap(v.getSequenceAlteration().getStart(), v.getSequenceAlteration().getEnd(), vl.getSequenceAlteration().getStart(), vl.getSequenceAlteration().getEnd()) ) {
                return true;
            }
        }
        return false;
    }

    

    
    
    // Ranges overlap when they share a position; an empty range lying inside another, or two identical ranges, also count.
    protected static boolean overlap(int start1, int end1, int start2, int end2) {

        // Adjacent ranges 3-5 and 5-8 give 0 with end1 == start2, so false. An empty 5-5 against
        // 3-8 gives 0 with neither end touching, so true, while 5-5 against 5-8 touches the start
        // and is false. 5-5 against 5-5 reaches the final identity check and is true.
        int overlap = Math.min(end1, end2) - Math.max(start1, start2);
        
        if ( (overlap > 0) || ((overlap == 0) && (end1 != start2) && (start1 != end2)) ) {
            return true;
        } else if ((start1 != start2) || (end1 != end2)) {
            
            return false;
        }
        
        return (start1 == start2) && (end1 == end2);
    }

    
    
    /**
     * A variant counts as filtered only when its FILTER annotation is a String other than PASS in
     * any letter case, a dot, or an empty string; a missing or non-String annotation counts as
     * unfiltered.
     */
    protected static boolean isFilteredVariant(Variant v) {
        Object filterAnnotationObject = v.getFirstAnnotation(VcfTools.VcfColumn.FILTER.name());
        
        if (filterAnnotationObject == null) return false;
        
        if (filterAnnotationObject instanceof String) {
            
            String filterAnnotation = (String) filterAnnotationObject;
            
            if ( (!filterAnnotation.equalsIgnoreCase("PASS") 
                    && !filterAnnotation.equals(".") 
                    && !filterAnnotation.equals("")) ) {
                return true;
            }
        }
        return false;
    }
    
}
