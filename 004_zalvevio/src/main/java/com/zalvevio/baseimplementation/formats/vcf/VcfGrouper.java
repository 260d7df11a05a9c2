package com.zalvevio.baseimplementation.formats.vcf;

import com.zalvevio.api.base.algo.export.vcf.VcfExportAlgoParameters;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.formats.VariantOverlapGroupedIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * VcfGrouper partition lists of variants according to the constraints given in a {@link VcfExportAlgoParameters.VcfWriterParameters}.
 * Operations such as building lines and enforcing ploidy can be applied stepwise.
 * Lists of variants can be reduced using groupAndPrune, which removes the pruned variants from the grouped list.
 */
public class VcfGrouper {

  /**
   * Frequencies closer than this are treated as equal when ordering lines for removal.
   */
  protected static final double FRACTION_EPSILON = 1e-4;
  /**
   * Fraction pruning for min ploidy runs only for thresholds above this.
   */
  protected static final double MIN_FRACTION = 1e-10;
  protected static final int DEFAULT_INT = 0;
  protected static final boolean DEFAULT_FLAG = false;
  
  /**
   * Where to report errors caused by the input data. This may be null, in which case errors are not recorded.
   */
  protected final List<String> errors;
  protected final Set<String> warnings;
  protected final SymbolSource symbolSource;
  protected final String chromosome;
  protected final List<Variant> variants;


  protected final Integer minPloidy;
  protected final Double alleleFractionThreshold;
  protected final Boolean removeBelowThreshold;
  protected final VcfExportAlgoParameters.ComplexRepresent complexRepresent;
  protected final Integer maxPloidy;

  protected final Map<String, VcfInfoMetaDeclaration> sampleData;

  protected Boolean overlapping = null;
  protected int rangeStart, rangeEnd; // range of observed start end positions

  // output
  protected List<List<VcfVariantGroup>> ploidyGroups = null; // Grouped potential VCF lines
  protected List<VcfVariantGroup> lines = null; // Potential VCF lines
  protected ArrayList<LineEntry> output = null; // VCF line strings

  protected int removedPloidy = 0; // Alleles removed due to max ploidy enforcement
  protected int removedFraction = 0; // Alleles removed due to min fraction enforcement

  protected boolean sorted = false;

  public VcfGrouper( List<Variant> variants, SymbolSource symbolSource, String chromosome, VcfExportAlgoParameters.VcfWriterParameters options, Map<String, VcfInfoMetaDeclaration> sampleData, List<String> errors, Set<String> warnings){
    this.errors = errors;
    this.warnings = warnings;
    this.symbolSource = symbolSource;
    this.chromosome = chromosome;
    this.variants = variants;

    // Null options fall back to default writer parameters.
    if( options == null ){
      options = new VcfExportAlgoParameters.VcfWriterParameters();
    }

    // A chromosome-specific minimum ploidy is used when the chromosome is known.
    this.minPloidy = chromosome != null ? options.getEnforceMinPloidy( chromosome ) : options.getEnforceMinPloidy();
    this.alleleFractionThreshold = options.getAlleleFractionThreshold();
    this.removeBelowThreshold = options.getRemoveAllelesBelowFractionThreshold();
    this.maxPloidy = options.getEnforceMaxPloidy();
    this.complexRepresent = options.getComplexRepresent();
    this.sampleData = sampleData;
  }

  /**
   * Applies the settings associated with the grouper.
   *
   * @param isTranscriptome passed on to each line when it is converted
   * @return the constructed VCF lines
   */
  public ArrayList<LineEntry> buildLines( boolean isTranscriptome ){
    if( variants == null || variants.size() == 0 ){
      throw new IllegalArgumentException("Non-empty list of variants required.");
    }
    else if( symbolSource == null ){
      throw new IllegalArgumentException("Reference symbol source required to write anchor symbols.");
    }
    else if( chromosome == null ){
      throw new IllegalArgumentException("Chromosome name required to construct VCF lines");
    }

    // Order matters: min ploidy pruning runs before max ploidy enforcement, and resolveGroups then
    // regroups the pruned lines. Each call rebuilds the locus groups from variants.
    buildLocusGroups();
    enforceMinPloidy();
    enforceMaxPloidy();
    resolveGroups();

    this.output = new ArrayList<LineEntry>();
    for(VcfVariantGroup group : lines ){
      this.output.add( group.toVcfLine( isTranscriptome ) );
    }
    return this.output;
  }

  /**
   * Add a variant to the list. No checking of duplicates is performed.
   * @param variant
   * @return True indicates success.
   */
  public boolean addVariant(Variant variant) {
    // When present, the import line's start and end take precedence over the alteration
    // coordinates; see getRange.
    Pair<Integer, Integer> range = getRange(variant);
    // The first variant is always accepted and sets the range.
    if( this.variants.size() == 0 ){
      this.variants.add(variant);
      this.rangeStart = range.left();
      this.rangeEnd = range.right();
      return true;
    }

    // Touching ranges are accepted. With a current range of 10-15, a variant at 15-20 gives an
    // overlap of 0 and is added, while 16-20 gives -1 and is rejected. This is looser than
    // overlaps(), which treats abutting ranges as disjoint.
    int overlapSize = Math.min(this.rangeEnd, range.right()) - Math.max(this.rangeStart, range.left());
    if( overlapSize >= 0 ){
      this.variants.add(variant);
      this.rangeStart = Math.min(range.left(), this.rangeStart);
      this.rangeEnd = Math.max(range.right(), this.rangeEnd);
      return true;
    }

    return false;
  }

  /**
   * @return List of variants grouped based on overlap.
   */
  public List<Variant> getVariants(){
    return VcfTools.removeImportLineInfo(variants);
  }

  /**
   * Clear all variants lists.
   */
  public VcfGrouper clear() {
    variants.clear();
    this.lines = null;
    this.ploidyGroups = null;
    return this;
  }

  /**
   * Check to see whether any lines overlap.
   * @return true if there is more than one line
   */
  public boolean isOverlapping(){
    // The value is set by each grouping build and reflects the most recent one.
    if( overlapping == null ){
      buildLocusGroups();
    }
    return overlapping;
  }

  /**
   * Check whether there are multiple loci lines.
   * May be more than one after pruning.
   * @return true if there is more than one locus group
   */
  public boolean hasMultipleLocusGroups(){
    if( this.lines == null ){
      buildLocusGroups();
    }
    return this.lines.size()  > 1;
  }

  /**
   * Get the ploidy of grouped variants.
   *
   * @return the ploidy
   */
  public int getPloidy(){
    // A single locus group has no overlaps to resolve, so its ploidy is its allele count.
    // Otherwise it is the number of ploidy lists, built here only when none exist yet.
    if( !hasMultipleLocusGroups() ){
      return lines.get(0).countAlleles();
    }
    else if( ploidyGroups == null ){
      groupLines();
    }
    return ploidyGroups.size();
  }

  /**
   * Return the total number of variants that are grouped.
   *
   * @return the number of variants
   */
  public int getVariantCount(){
    return this.variants.size();
  }

  /**
   * Get the allele count of the grouped variants at the first locus.
   * @return the allele count
   */
  public int getAlleleCount() {
    // Requires lines to have been built, e.g. by buildLines; until then lines is null.
    return lines.get(0).getOverlapCount();
  }

  public int getRemovedFraction(){
    return this.removedFraction;
  }

  public int getRemovedPloidy(){
    return this.removedPloidy;
  }

  /**
   * Group the variants by their import line info and ploidy, and remove the pruned variants from the list.
   *
   * @return this grouper
   */
  public VcfGrouper groupAndPrune(){
    if( this.variants == null || this.variants.size() == 0 ){
      return this;
    }

    // Sorting fixes the order in which groups are built and filled into ploidy lists.
    sorted = true;
    Collections.sort( this.variants, new VariantComparator() );

    buildGroupsFromImportInfo();
    // With zero or one import group there is nothing to split, so no ploidy lists are built and
    // nothing is pruned.
    if( !overlapping ){
      return this;
    }

    for(VcfVariantGroup group : lines ){
      group.markHeterozygous();
    }

    ploidyGroups = new ArrayList<List<VcfVariantGroup>>();

    // build initial structure based on ploidy
    for( VcfVariantGroup group : lines ){
      int i = 0;
      List<VcfVariantGroup> current = null;
      // Each placement raises the group's maxPloidy by one, so placement repeats until maxPloidy
      // reaches the effective count. Placement follows the same first-fit rule as groupLines.
      while( group.getEffectiveCount() > group.maxPloidy ){
        if( i + 1 > ploidyGroups.size() ){
          current = new ArrayList<VcfVariantGroup>();
          ploidyGroups.add(current);
        }
        else{
          current = ploidyGroups.get(i);
        }

        if( !overlapsAnyLocus(group, current) ){
          current.add( group);
          group.maxPloidy++;
        }
        i++;
      }
    }

    // add the remaining alleles of unshared groups
    for( VcfVariantGroup group : lines ){
      int i = 0;
      List<VcfVariantGroup> current = null;
      while( group.countAlleles() > group.countMatchingSamples() && group.isUnshared() ){
        if( i + 1 > ploidyGroups.size() ){
          current = new ArrayList<VcfVariantGroup>();
          ploidyGroups.add(current);
        }
        else{
          current = ploidyGroups.get(i);
        }

        if( !overlapsAnyLocus(group, current) ){
          current.add( group);
          group.maxPloidy++;
        }
        i++;
      }
    }


    // drop pruned variants from the list
    for( VcfVariantGroup group : lines ){
      // Variants dropped by limitAlleles leave the grouped list, so getVariants and
      // getVariantCount reflect the pruning.
      List<Variant> removed = group.limitAlleles();
      for( Variant v: removed ){
        variants.remove( v );
      }
    }

    return this;
  }

  /**
   * Construct initial variant groups based on overlap.
   */
  protected void buildLocusGroups() {
    lines = new ArrayList<VcfVariantGroup>();

    Iterator<Variant> iter = variants.iterator();
    // At least one variant is required, since iter.next() throws NoSuchElementException on an
    // empty list. rangeStart and rangeEnd are reset from the groups, replacing any range gathered
    // by addVariant.
    VcfVariantGroup current = new VcfVariantGroup( this, iter.next() );
    rangeStart = current.getStart2();
    rangeEnd = current.getEnd2();

    while( iter.hasNext() ){
      Variant v = iter.next();
      // Only consecutive variants with the same start and end share a group. The same range
      // separated by another variant yields two groups, so equal ranges must be adjacent in the
      // list.
      if( v.getSequenceAlteration().getStart() == current.getStart2()
      && v.getSequenceAlteration().getEnd() == current.getEnd2() ){
        current.addVariant( v );
      }
      else{
        lines.add( current );
        current = new VcfVariantGroup(this, v);
        rangeStart = Math.min(current.getStart2(), rangeStart);
        rangeEnd = Math.max(current.getEnd2(), rangeEnd);
      }
    }
    lines.add(current);
    // Overlapping here only means more than one locus group; the groups' ranges are not compared.
    overlapping = lines.size() > 1;
  }

  /**
   * Construct pre-grouped line structure according to the import line info.
   */
  protected void buildGroupsFromImportInfo() {
    lines = new ArrayList<VcfVariantGroup>();

    for( Variant v : variants ){
      // Variants without import line info are left out of every group.
      Object iLine = v.getFirstAnnotation( "b58b7eca80b1_VcfImportLineInfo" );
      if( iLine != null ){
        VcfImportLineInfo importLine = (VcfImportLineInfo) iLine;
        VcfVariantGroup current = null;
        boolean found = false;

        for( VcfVariantGroup group : lines ){
          // A variant joins a group only when start, end and import group id all match.
          // cachedCount holds that group id here.
          if( v.getSequenceAlteration().getStart() == group.getStart2()
                  && v.getSequenceAlteration().getEnd() == group.getEnd2()
                  && group.cachedCount == importLine.groupId ){
            group.addVariant( v );
            found = true;
          }
        }

        if( !found ){
          current = new VcfVariantGroup(this, v);
          current.cachedCount = importLine.groupId;
          lines.add( current );
        }
      }
    }

    overlapping = lines.size() > 1;
  }

  /**
   * Group overlapping variants.
   */
  protected void groupLines() {
    ploidyGroups = new ArrayList<List<VcfVariantGroup>>();

    // build initial structure based on ploidy
    int[] counts = new int[lines.size()];
    // Each group is placed into countAlleles() distinct ploidy lists, first fit. i moves on after
    // every attempt, so a group never lands twice in one list, and a new list is opened once all
    // existing ones overlap it. Example: A at 0-3 with 2 alleles and B at 2-4 with 1 allele give
    // lists {A}, {A}, {B}, so the ploidy is 3.
    for( int j = 0; j < lines.size(); j++ ){
      VcfVariantGroup group = lines.get(j);
      int i = 0;
      List<VcfVariantGroup> current = null;
      while( group.countAlleles() > counts[j] ){
        if( i + 1 > ploidyGroups.size() ){
          current = new ArrayList<VcfVariantGroup>();
          ploidyGroups.add(current);
        }
        else{
          current = ploidyGroups.get(i);
        }

        if( !overlapsAnyLocus(group, current) ){
          current.add( group);
          counts[j]++;
        }
        i++;
      }
    }
  }

  /**
   * Resolve groups of overlapping variants.
   */
  protected void resolveGroups() {
    if( !hasMultipleLocusGroups() ){
      return;
    }

    groupLines();
    
    for( VcfVariantGroup group : lines ){
      group.computeMissing();
    }
  }

  /**
   * Ensure that ploidy constraints are applied.
   * Variant pruning is used to enforce minimum ploidy.
   */
  protected void enforceMinPloidy() {
    if( minPloidy == null ){
      return;
    }
    else if( !isOverlapping() ){
      for( VcfVariantGroup group : lines ){
        group.filterAlleles();
      }
      return;
    }
    else if( !allHaveFrequency() ){
      return;
    }
    else if( removeBelowThreshold
            && alleleFractionThreshold > MIN_FRACTION ){

      List<VcfVariantGroup> remaining = new ArrayList<VcfVariantGroup>(lines);
      for( VcfVariantGroup group: remaining ){
        group.computeFrequency(false);
      }
      Collections.sort( remaining, new LineComparator() );

      // Alleles below the fraction threshold are removed one at a time, lowest frequency first.
      // Removal stops once the ploidy is down to minPloidy, so minPloidy acts as a floor for
      // fraction pruning. The list is re-sorted after each removal because the consumed group's
      // frequency changes.
      while( getPloidy() > minPloidy
              && remaining.get(0).frequency < alleleFractionThreshold
              ){
        removedFraction += remaining.get(0).consumeAllele();
        remaining.get(0).computeFrequency(false);
        groupLines();
        Collections.sort( remaining, new LineComparator() );
      }
    }
  }

  /**
   * Round robin at each position, discarding observations in order of unlikelihood
   * until the ploidy is no more than the maximum permitted ploidy.
   */
  protected void enforceMaxPloidy(){

    if( maxPloidy == null ){
      return;
    }
    if( !allHaveFrequency() ){
      addWarning( "Enforce max ploidy not performed: variants lack sample allele frequency." );
      return;
    }

    int i = 0;
    // The counter caps the loop at 1000 passes, because a pass of reduceLocalPloidy may remove
    // nothing and the ploidy would then never drop.
    while( getPloidy() > maxPloidy ){
      if( hasMultipleLocusGroups() ){
        reduceLocalPloidy();
      }
      else{
        // With a single locus, one allele of that group is consumed per pass. A null frequency
        // means nothing is left to remove, so the loop stops with a warning.
        lines.get(0).computeFrequency( true );
        if( lines.get(0).frequency != null ){
          removedPloidy += lines.get(0).consumeAllele();
        }
        else{
          addWarning( String.format("Enforce max ploidy error. Nothing to remove at:  %s   %,d-%,d", chromosome, rangeStart, rangeEnd ) );
          break;
        }
      }

      i++;
      if( i > 1000 ){
        addWarning( String.format("Enforce max ploidy error. No convergence at:  %s   %,d-%,d", chromosome, rangeStart, rangeEnd ) );
        break;
      }
    }
  }

  /**
   * Reduce ploidy to maximum at every position.
   * This assumes that every variant has a frequency.
   */
  protected void reduceLocalPloidy() {
    // Each position i is tested twice. Core takes groups overlapping the point i-i: those spanning
    // it, or a zero-length group at i. Edge takes groups covering i to i+1. At most one allele is
    // dropped from each set per position, and groupLines is rerun so getPloidy sees the removal.
    // enforceMaxPloidy repeats whole passes until the ploidy fits.
    for( int i = rangeStart; i < rangeEnd; i++ ){
      List<VcfVariantGroup> core = new ArrayList<VcfVariantGroup>();
      List<VcfVariantGroup> edge = new ArrayList<VcfVariantGroup>();
      for( VcfVariantGroup group : lines ){
        if( overlaps(group.getStart2(), group.getEnd2(), i, i)
                && group.countAlleles() != 0 ){
          core.add( group );
        }
        if( overlaps(group.getStart2(), group.getEnd2(), i, i + 1)
                && group.countAlleles() != 0 ){
          edge.add( group );
        }
      }

      if( totalPloidy(core) > maxPloidy ){
        Collections.sort(core, new LineComparator());
        removedPloidy += core.get(0).consumeAllele();
        groupLines();
      }

      if( totalPloidy(edge) > maxPloidy ){
        Collections.sort(edge, new LineComparator());
        removedPloidy += edge.get(0).consumeAllele();
        groupLines();
      }

    }
  }

  /**
   * Test whether variants come from mapping.
   * @return true if every variant is a mapping variant
   */
  protected boolean isAllMapping(){
    for( Variant v : this.variants ){
      if( !( v instanceof MappingVariant ) ){
        return false;
      }
    }
    return true;
  }

  /**
   * Check whether all variants include sample allele frequency info.
   * @return true if every line has valid counts
   */
  protected boolean allHaveFrequency(){
    for( VcfVariantGroup group : lines ){
      if( !group.hasValidCounts() ){
        return false;
      }
    }
    return true;
  }

  /**
   * Add an error to the list.
   * This likely indicates that no VCF was produced and that
   * pre-processing of data is necessary.
   * @param msg
   */
  protected void addError(String msg) {
    if( errors != null ){
      errors.add(msg);
    }
  }

  /**
   * Add a warning to the list.
   * This does not necessary indicate an unproductive VCF.
   * @param string
   */
  protected void addWarning(String string) {
    if( warnings != null ){
      warnings.add(string);
    }
  }

  protected Pair<Integer, Integer> getRange( Variant v ){
    Pair<Integer,Integer> currentRange;
    Object iLine = v.getFirstAnnotation("b58b7eca80b1_VcfImportLineInfo");
    if (iLine != null){
      VcfImportLineInfo importLine = (VcfImportLineInfo)iLine;
      currentRange = Pair.of(importLine.start, importLine.end);
    }
    else{
      currentRange = Pair.of(
              v.getSequenceAlteration().getStart(),
              v.getSequenceAlteration().getEnd());
    }
    return currentRange;
  }

  /**
   * Generate a sum of the ploidies of the listed variants.
   *
   * @param list
   * @return the summed ploidy
   */
  protected static int totalPloidy(List<VcfVariantGroup> list) {
    // The ploidy of a set of groups is the sum of their allele counts.
    int ploidy = 0;
    for( VcfVariantGroup group: list ){
      ploidy += group.computeFrequency( true ).countAlleles();
    }
    return ploidy;
  }

  /**
   * Orders lines so that the first one is removed first: lowest frequency, then lowest quality.
   */
  protected static class LineComparator implements Comparator<VcfVariantGroup>{
    @Override
    public int compare( VcfVariantGroup A, VcfVariantGroup B){
      // Groups without a frequency sort after all others, so a group with a frequency is always
      // removed first.
      if( A.frequency == null ){
        return B.frequency == null ? 0 : 1;
      }
      else if( B.frequency == null ){
        return -1;
      }

      // Frequencies within FRACTION_EPSILON count as equal and fall through to the tie-breakers,
      // so 0.30001 and 0.30005 tie.
      if( B.frequency - A.frequency > FRACTION_EPSILON ){
        return -1;
      }
      else if( A.frequency - B.frequency > FRACTION_EPSILON ){
        return 1;
      }

      // then by quality
      MappingVariant aVar = (MappingVariant)A.getLastVariant();
      MappingVariant bVar = (MappingVariant) B.getLastVariant();
      Object qA;
      Object qB;

      qA = aVar.getFirstAnnotation( "QUAL" );
      qB = bVar.getFirstAnnotation( "QUAL" );
      if( qA != null && qB != null && qA instanceof Double && qB instanceof Double ){
        // QUAL values are truncated to int before comparing, so 30.9 and 30.2 tie; otherwise the
        // lower quality sorts first. This step is skipped unless both QUAL values are Doubles.
        int result = ((Double)qB).intValue() - ((Double)qA).intValue();
        if( result != 0 ){
          return -result;
        }
      }

      // reference alterations sort last
      if( aVar.getSequenceAlteration() instanceof ReferenceSequenceAlteration
              && !(bVar.getSequenceAlteration() instanceof ReferenceSequenceAlteration) ){
        return 1;
      }
      else if( bVar.getSequenceAlteration() instanceof ReferenceSequenceAlteration
              && !(aVar.getSequenceAlteration() instanceof ReferenceSequenceAlteration) ){
        return -1;
      }

      // prefer indels
      int indelSort = Math.max(
              bVar.getSequenceAlteration().getAlternativeSymbols().length,
              bVar.getSequenceAlteration().getReferenceSymbols().length )
                      - Math.max(
                              aVar.getSequenceAlteration().getAlternativeSymbols().length,
                              aVar.getSequenceAlteration().getReferenceSymbols().length );
      // The larger of the reference and alternative symbol counts decides, and the shorter
      // alteration sorts first. Example: a 1-symbol SNV sorts ahead of a deletion with 3 reference
      // symbols.
      if( indelSort != 0 ){
        return -indelSort;
      }

      // reverse lexicographic order
      return - aVar.getSequenceAlteration().getAlterationString().compareTo( bVar.getSequenceAlteration().getAlterationString() );
    }
  }

  protected static class VariantComparator implements Comparator<Variant>{

    @Override
    public int compare(Variant A, Variant B) {
      return VariantOverlapGroupedIterator.compareVariantsPseudoDeterministicOrder(A, B);
    }
  }

  protected static boolean overlapsAnyLocus( VcfVariantGroup query, List<VcfVariantGroup> references ){
    for(VcfVariantGroup v : references ){
      if( overlaps( query.getStart2(), query.getEnd2(), v.getStart2(), v.getEnd2() ) ){
        return true;
      }
    }
    return false;
  }

  protected static boolean overlapsAnyRange(int start, int end, List<VcfVariantGroup> remaining) {
    for( VcfVariantGroup v : remaining ){
      if( overlaps( start, end, v.getStart2(), v.getEnd2() ) ){
        return true;
      }
    }
    return false;
  }

  protected static boolean overlapsAnyVariant( Variant v, List<Variant> vs ){
    for(Variant ref : vs ){
      if( overlaps( v.getSequenceAlteration().getStart(), v.getSequenceAlteration().getEnd(),
              ref.getSequenceAlteration().getStart(), ref.getSequenceAlteration().getEnd() ) ){
        return true;
      }
    }
    return false;
  }

  /**
   * Ranges are start-end pairs. A positive overlap always counts. A zero overlap counts only when
   * neither range ends where the other begins, so a zero-length range strictly inside another
   * overlaps it, while abutting ranges such as 2-5 and 5-9 do not. Identical ranges always
   * overlap, including two zero-length ones at the same spot.
   */
  protected static boolean overlaps( int start, int end, int rStart, int rEnd ){
    int overlap = Math.min( end, rEnd ) - Math.max(start, rStart);
    return ( ( overlap > 0 )
            || (overlap == 0
               && end != rStart
               && start != rEnd )
            || (start == rStart && end == rEnd) );
  }

  /**
   * A check to see if a variant has been filtered.
   * Filter could be PASS, '.' (unfiltered), '' (unfiltered), or null (no filter).
   * @param v
   * @return true if the variant carries a filter other than those
   */
  protected static boolean hasFilter(Variant v) {
    // Only String values count; a FILTER annotation of any other type reports no filter. PASS
    // matches in any letter case.
    Object vcfFilter = v.getFirstAnnotation(VcfTools.FixedColumn.FILTER.name());
    if( vcfFilter != null ){
      if( vcfFilter instanceof String ){
        String fString = (String) vcfFilter;
        if( fString.equalsIgnoreCase("PASS")
                || fString.equals(".")
                || fString.equals("") ){
          return false;
        }
        else {
          return true;
        }
      }
    }
    return false;
  }
}
