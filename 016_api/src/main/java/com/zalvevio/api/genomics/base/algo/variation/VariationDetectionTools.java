/*
 * Copies variation-detection settings between the parameter object and small value holders, tests
 * read support, builds a variant track from per-chromosome lists and turns a variant track into a
 * table. Table building walks every mapping in a read mapping, pairing mapping i with genome
 * chromosome i. For each mapping it picks a handling strategy: when the linked object is a
 * Sequence, Annotate wraps the tracklet with amino acid annotations and reports overlapping
 * features; otherwise MinimalHandlingStrategy answers "N/A". The strategy supplies the cursor, and
 * the cursor is closed before the strategy. Further helpers build one-position alterations from
 * two symbols and read the hyper-allelic annotation.
 */
package com.zalvevio.api.genomics.base.algo.variation;

import com.zalvevio.api.base.algorithm.parameter.interpreters.VariationDetectionParameters;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.algorithms.variation.AminoAcidChangeTools;
import com.zalvevio.api.clc.algorithms.variation.PolymorphismTools;
import com.zalvevio.api.clc.algorithms.variation.VariationTabulator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Deletion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Snv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VariationDetectionTools {

  /**
   * Three-way result of getHyperAllelic; NOT_SET covers a missing annotation as well as any value
   * other than exactly "yes" or "no".
   */
  public static enum HyperAllelic {
    YES, NO, NOT_SET;
  }

  /**
   * Factory fetched once when the class loads; Annotate and createCodingRegionsTracklet fetch it
   * again from FactoryManager instead of using this field.
   */
  private static final TrackFactory TRACK_FACTORY = FactoryManager.getInstance().getTrackFactory();

  /**
   * Per-mapping source of the variant cursor and of the three text columns; close must run after
   * the cursor is done.
   */
  private static interface VariantHandlingStrategy {

    /**
     * Also returned by Annotate when a variant has no DNA or amino acid change annotation.
     */
    public static final String NO_OVERLAPPING_ANNOTATIONS = "";

    void close();

    TrackCursor<Variant> createCursor();

    String getOverlappingAnnotationsAsString(final MappingVariant variant);

    String getDnaChangesAsString(final MappingVariant variant);

    String getAminoAcidChangesAsString(final MappingVariant variant);

  }

  private VariationDetectionTools() {}

  /**
   * Builds a Significance from the five stored values and returns the result of
   * getAdjustedToUseAdvanced for the useAdvanced flag, not the freshly built object.
   */
  public static Significance getSignificance(final VariationDetectionParameters parameters) {
    return new Significance(
        parameters.minCoverage.get(),
        parameters.minReadFrequency.get(),
        parameters.maxCoverage.get(),
        parameters.sufficientReadCount.get(),
        parameters.requiredReadCount.get()).getAdjustedToUseAdvanced(parameters.useAdvanced.get());
  }

  /**
   * Writes the five values back but not the useAdvanced flag, so a get followed by a set stores
   * the adjusted values.
   */
  public static void setSignificance(
      final Significance significance, final VariationDetectionParameters parameters) {
    parameters.minCoverage.put(significance.minCoverage);
    parameters.minReadFrequency.put(significance.minReadFrequency);
    parameters.maxCoverage.put(significance.maxCoverage);
    parameters.sufficientReadCount.put(significance.sufficientReadCount);
    parameters.requiredReadCount.put(significance.requiredReadCount);
  }

  /**
   * Read counterpart of setReadFilters; the two flags map one to one.
   */
  public static ReadFilters getReadFilters(final VariationDetectionParameters parms) {
    return new ReadFilters(parms.ignoreNonSpecificMatches.get(), parms.ignoreBrokenPairs.get());
  }

  public static void setReadFilters (
      final ReadFilters readFilters, final VariationDetectionParameters parameters) {
    parameters.ignoreNonSpecificMatches.put(readFilters.ignoreNonspecificMatches);
    parameters.ignoreBrokenPairs.put(readFilters.ignoreBrokenPairs);
  }


  /**
   * Read counterpart of setVariationFilters, always filling all three flags.
   */
  public static VariationFilters getVariationFilters(final VariationDetectionParameters parms) {
    return new VariationFilters(
        parms.bothDirections.get(),
        parms.ionTorrent454Correction.get(),
        parms.ignoreVariantsInNonSpecificRegions.get());
  }

  public static void setVariationFilters(
      final VariationFilters variationFilters,
      final VariationDetectionParameters parameters) {
    parameters.bothDirections.put(variationFilters.bothDirections);
    parameters.ionTorrent454Correction.put(variationFilters.ionTorrent454Correction);
    parameters.ignoreVariantsInNonSpecificRegions.put(variationFilters.ignoreVariantsInNonSpecificRegions);
  }

  /**
   * Read counterpart of setQuality over the four neighborhood quality values.
   */
  public static Quality getQuality(final VariationDetectionParameters parameters) {
    return new Quality(
        parameters.neighborhoodRadius.get(),
        parameters.maxGapsAndMismatches.get(),
        parameters.minNeighborhoodQuality.get(),
        parameters.minCentralQuality.get());
  }

  public static void setQuality(final Quality quality, final VariationDetectionParameters parameters) {
    parameters.neighborhoodRadius.put(quality.neighborhoodRadius);
    parameters.maxGapsAndMismatches.put(quality.maxGapsAndMismatches);
    parameters.minNeighborhoodQuality.put(quality.minNeighborhoodQuality);
    parameters.minCentralQuality.put(quality.minCentralQuality);
  }

  /**
   * The count must first reach requiredReadCount; after that, reaching sufficientReadCount or
   * meeting minReadFrequency, a percentage of coverage, is enough. Example: required 2, sufficient
   * 100, coverage 200, minReadFrequency 35, count 70 gives 200*35 = 7000 <= 70*100 = 7000, so
   * true; count 69 fails.
   */
  public static boolean isFrequentEnough(
      final int variationCount,
      final int coverage,
      final Significance significance) {
    return
      significance.requiredReadCount <= variationCount &&
      (significance.sufficientReadCount <= variationCount ||
         coverage * significance.minReadFrequency <= variationCount * 100.0);
  }

  /**
   * The forward share must lie strictly between 5% and 95%.
   */
  private final static double BOTH_DIRECTION_THRESHOLD = 0.05;

  /**
   * With no reads at all the ratio is 0/0, NaN, and the result is false. Example: forward 1,
   * reverse 19 gives 0.05, not above the bound, so false; forward 2, reverse 18 gives 0.1, so
   * true.
   */
  public static boolean isSupportedInBothDirections(final int forwardSymbolCount, final int reverseSymbolCount) {
    final double forwardRatio =
        (double)forwardSymbolCount / (forwardSymbolCount + reverseSymbolCount);

    return
        !Double.isNaN(forwardRatio) &&
        BOTH_DIRECTION_THRESHOLD < forwardRatio && forwardRatio < (1 - BOTH_DIRECTION_THRESHOLD);
  }

  public static VariantTrack createVariantTrack(
      final Genome genome,
      final Map<Integer, ? extends List<? extends Variant>> allVariations) throws InterruptedException {
    final VariantTrackBuilder trackBuilder = TRACK_FACTORY.createVariantTrackBuilder("Variants", genome);
    try {
      // i is the chromosome's position in genome iteration order, so the map must hold a list
      // under every index from 0 to the chromosome count minus one.
      int i = 0;
      for (final Chromosome chr : genome) {
        final List<? extends Variant> variations = allVariations.get(i);
        // The double cast turns Iterator<? extends Variant> into Iterator<Variant>; it compiles
        // through erasure, and the elements are only read.
        final VariantTracklet tracklet = TRACK_FACTORY.createVariantTracklet(chr, (Iterator<Variant>) (Iterator<?>) variations.iterator(), NullActivity.INSTANCE);
        trackBuilder.add(tracklet);
        i++;
      }
      return trackBuilder.finish();
    } finally {
      trackBuilder.cleanup();
    }
  }

  /**
   * Used when the mapping's linked object is not a Sequence; it creates no tracklet of its own, so
   * close has nothing to release.
   */
  private static class MinimalHandlingStrategy implements VariantHandlingStrategy {

    public static final String NOT_AVAILABLE = "N/A";

    private final VariantTracklet variantTracklet;

    public MinimalHandlingStrategy(VariantTracklet variantTracklet) {
      this.variantTracklet = variantTracklet;
    }

    public void close() {};

    public TrackCursor<Variant> createCursor() {
      return variantTracklet.getCursor();
    }

    public String getOverlappingAnnotationsAsString(final MappingVariant variant) {
      return NOT_AVAILABLE;
    }

    public String getDnaChangesAsString(final MappingVariant variant) {
      return NOT_AVAILABLE;
    }

    public String getAminoAcidChangesAsString(final MappingVariant variant) {
      return NOT_AVAILABLE;
    }

  }

  /**
   * Built once per mapping; the constructor replaces the given tracklet with one carrying coding
   * region and amino acid change annotations, which the getters then read.
   */
  private static class Annotate implements VariantHandlingStrategy {

    private static final String OVERLAPPING_ANNOTATIONS_SEPARATOR = ", ";

    /**
     * Each replacement swaps the space after a separator for an underscore, so the joined text
     * never contains a bare separator from inside a type or name.
     */
    private static final String OVERLAPPING_ANNOTATIONS_SEPARATOR_REPLACEMENT = ",_";

    private static final String OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR = ": ";

    private static final String OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR_REPLACEMENT = ":_";

    private final Sequence main;

    /**
     * Holds the annotated tracklet after construction, not the one passed in.
     */
    private VariantTracklet variantTracklet;

    Annotate(
        final Sequence main,
        final Chromosome chromosome,
        final VariantTracklet variantTracklet,
        final Translator translator) throws InterruptedException {
      this.main = main;

      // Both helper tracklets span the whole sequence, from 0 to its length.
      final FeatureTracklet codingRegions = createCodingRegionsTracklet(main, chromosome);
      final FeatureTracklet mRnaTracklet =
          FactoryManager.getInstance().
              getTrackFactory().
                  createFeatureTracklet(chromosome, main.getFeatureIterator(FeatureTypes.MRNA, 0, main.getLength()), null, NullActivity.INSTANCE);
      // The usage count of each temporary tracklet is raised and lowered whether or not annotation
      // succeeds.
      try {
        this.variantTracklet =
          AminoAcidChangeTools.annotateVariantsWithAminoAcidChanges(variantTracklet, main, codingRegions, mRnaTracklet, translator, NullActivity.INSTANCE);
      } finally {
        codingRegions.increaseUsage();
        codingRegions.decreaseUsage();

        mRnaTracklet.increaseUsage();
        mRnaTracklet.decreaseUsage();
      }
    }

    public void close() {
      // Same raise-then-lower on the annotated tracklet this strategy created.
      variantTracklet.increaseUsage();
      variantTracklet.decreaseUsage();
    }

    public TrackCursor<Variant> createCursor() {
      return variantTracklet.getCursor();
    }

    /**
     * Collects every feature overlapping the alteration's start to end as a (type, name) pair,
     * then joins them.
     */
    public String getOverlappingAnnotationsAsString(final MappingVariant variant) {
      final Iterator<Feature> it =
          PolymorphismTools.getOverlappingAnnotations(
              main,
              variant.getSequenceAlteration().getStart(),
              variant.getSequenceAlteration().getEnd());
      // No overlap returns the empty text without building a list.
      if (it.hasNext()) {
        final List<Pair<String, String>> overlappingFeatures = CreateList.of();
        while (it.hasNext()) {
          final Feature f = it.next();
          overlappingFeatures.add(Pair.of(f.getType(), f.getName()));
        }

        return overlappingAnnotationsAsString(overlappingFeatures);
      } else {
        return VariantHandlingStrategy.NO_OVERLAPPING_ANNOTATIONS;
      }
    }

    /**
     * Null or empty input yields the empty text. Example: [("gene","abc"), ("CDS","x, y")] becomes
     * "gene: abc, CDS: x,_ y".
     */
    private static String overlappingAnnotationsAsString(final List<Pair<String, String>> overlappingAnnotations) {
      final String overlapText;
      if (overlappingAnnotations == null)
        overlapText = VariantHandlingStrategy.NO_OVERLAPPING_ANNOTATIONS;
      else {
        final StringBuilder sb = new StringBuilder();
        for (final Pair<String, String> overlap : overlappingAnnotations) {
          // The separator goes only between entries, never before the first.
          if (0 < sb.length()) sb.append(OVERLAPPING_ANNOTATIONS_SEPARATOR);
          sb.append(getOverlappingAnnotationReplacement(overlap.left())).
             append(OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR).
             append(getOverlappingAnnotationReplacement(overlap.right()));
        }
        overlapText = sb.toString();
      }
      return overlapText;
    }

    // Keeps the separators unambiguous by escaping them inside type and name texts
    private static String getOverlappingAnnotationReplacement(final String s) {
      String result = s;
      // The list separator is escaped before the type/name separator; example: "a: b, c" becomes
      // "a:_ b,_ c".
      if (0 <= result.indexOf(OVERLAPPING_ANNOTATIONS_SEPARATOR))
        result = result.replace(OVERLAPPING_ANNOTATIONS_SEPARATOR, OVERLAPPING_ANNOTATIONS_SEPARATOR_REPLACEMENT);
      if (0 <= result.indexOf(OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR))
        result = result.replace(OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR, OVERLAPPING_ANNOTATION_TYPE_NAME_SEPARATOR_REPLACEMENT);
      return result;
    }

    public String getDnaChangesAsString(final MappingVariant variant) {
      // Only the first value of the annotation is used, and it is cast to String.
      final Object dnaChanges = variant.getFirstAnnotation("Coding region change");
      return dnaChanges == null ? VariantHandlingStrategy.NO_OVERLAPPING_ANNOTATIONS : (String)dnaChanges;
    }

    public String getAminoAcidChangesAsString(final MappingVariant variant) {
      final Object aminoAcidChanges = variant.getFirstAnnotation("Amino acid change");
      return aminoAcidChanges == null ? VariantHandlingStrategy.NO_OVERLAPPING_ANNOTATIONS : (String)aminoAcidChanges;
    }

  }

  /**
   * Produces one row per variant whose alternative symbols differ from its reference symbols,
   * linked to the mapping's sequence and region.
   */
  public static GeneralClcTabular createMappingVariantTable(
      final ReadMappingTools.ReadMappingAndGenome rmg,
      final VariantTrack track,
      final VariationTabulator tabulator,
      final Translator translator) throws InterruptedException {
    final ReadMapping readMapping = rmg.readMapping;

    // Names are shown only when there are several mappings; a placeholder name is set before the
    // headings are fetched, and each mapping then sets its own.
    final boolean includeNames = 1 < readMapping.size();

    if (includeNames) tabulator.setClusterName("dummy");

    final GeneralClcTabular.Builder tableBuilder = GeneralClcTabular.createBuilder("Variants", "Variants", tabulator.getColumnHeadings(), tabulator.getDefaultColumns());

    for (int i = 0, n = readMapping.size(); i < n; i++) {
      final Chromosome chromosome = rmg.genome.chromosome(i);
      final SymbolSource mainSequence = readMapping.getMainSequence(i);

      if (includeNames)
        tabulator.setClusterName(mainSequence.getName() + " mapping");

      final ClcObject mappingObject = readMapping.getObject(i);

      final ClcObject regionLinkObject;
      // Rows from an assembly cluster link to its main sequence; any other mapping object is
      // linked directly.
      if (mappingObject instanceof AssemblySequenceCluster) {
        final AssemblySequenceCluster cluster = (AssemblySequenceCluster)mappingObject;
        regionLinkObject = cluster.getMainSequence();
      } else
        regionLinkObject = mappingObject;

      final VariantTracklet variantTracklet = track.getTracklet(chromosome);

      final VariantHandlingStrategy handlingStrategy;
      // Only a Sequence has features to annotate from; anything else gets "N/A" columns.
      if (regionLinkObject instanceof Sequence) {
          final Sequence mainSequenceAsSequence = (Sequence)regionLinkObject;
          handlingStrategy = new Annotate(mainSequenceAsSequence, chromosome, variantTracklet, translator);
      } else {
        handlingStrategy = new MinimalHandlingStrategy(variantTracklet);
      }

      final TrackCursor<Variant> cursor = handlingStrategy.createCursor();
      try {
        while (cursor.hasNext()) {
          // Every variant in the track is cast to MappingVariant, so the track must hold only
          // those.
          final MappingVariant variant = (MappingVariant)cursor.next().get();

          final SequenceAlteration sequenceAlteration = variant.getSequenceAlteration();

          final byte[] alternativeSymbols = sequenceAlteration.getAlternativeSymbols();
          final byte[] referenceSymbols = sequenceAlteration.getReferenceSymbols();

          // Rows whose alternative equals the reference carry no change and are left out of the
          // table.
          if (Arrays.equals(referenceSymbols, alternativeSymbols))
            continue;

          final String overlappingAnnotations = handlingStrategy.getOverlappingAnnotationsAsString(variant);

          final String dnaChanges = handlingStrategy.getDnaChangesAsString(variant);

          final String aminoAcidChanges = handlingStrategy.getAminoAcidChangesAsString(variant);

          final Region region = new Region(new SimpleInterval(sequenceAlteration.getStart(), sequenceAlteration.getEnd()));

          final String hyperAllelic;
          // The default branch cannot be reached with the three current enum values.
          switch (getHyperAllelic(variant)) {
          case YES: hyperAllelic = "Yes"; break;
          case NO: hyperAllelic = "No"; break;
          case NOT_SET: hyperAllelic = ""; break;
          default: throw new IllegalStateException();
          }

          tableBuilder.addRow(regionLinkObject, region, tabulator.getRow(variant, overlappingAnnotations, dnaChanges, aminoAcidChanges, hyperAllelic));
        }
      } finally {
        // The nested finally closes the strategy even when closing the cursor throws.
        try {
          cursor.close();
        } finally {
          handlingStrategy.close();
        }
      }
    }
    return tableBuilder.finish();
  }

  /**
   * Wraps, for one chromosome, every feature of the types in PolymorphismTools.CODING_TYPES across
   * the whole sequence.
   */
  public static FeatureTracklet createCodingRegionsTracklet(final Sequence sequence, final Chromosome chromosome)
      throws InterruptedException {
    final TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
    return
      trackFactory.createFeatureTracklet(
        chromosome,
        sequence.getFeatureIterator(PolymorphismTools.CODING_TYPES, 0, sequence.getLength()),
        null,
        NullActivity.INSTANCE);
  }

  // A symbol of -1 stands for a gap
  public static SequenceAlteration createSequenceAlteration(int position, final byte mainSymbol, final byte matchSymbol) {
    // Equal symbols give a reference call, a ReferenceInsertion for two gaps or a ReferenceSnv
    // otherwise; a gap on the match side gives a one-base Deletion of the main symbol, a gap on
    // the main side an Insertion of the match symbol, and any other pair an Snv, with the match
    // symbol passed before the main one.
    final SequenceAlteration result;
    if (mainSymbol == matchSymbol) {
      if (mainSymbol == -1)
        result = new ReferenceInsertion(position);
      else
        result = new ReferenceSnv(position, mainSymbol);
    } else {
        if (matchSymbol == -1) {
        result = new Deletion(position, 1, new byte[]{mainSymbol});
      } else if (mainSymbol == -1) {
        result = new Insertion(position, new byte[]{matchSymbol});
      } else {
        result = new Snv(position, matchSymbol, mainSymbol);
      }
    }
    return result;
  }

  /**
   * Reads only the first annotation value; the comparison is case-sensitive, so "Yes" gives
   * NOT_SET.
   */
  public static HyperAllelic getHyperAllelic(final Variant variant) {
    final Object[] annotation = variant.getAnnotation("Hyper-allelic");

    if (annotation != null && annotation.length > 0) {
      final Object o = annotation[0];

      if ("yes".equals(o))
        return HyperAllelic.YES;
      else if ("no".equals(o))
        return HyperAllelic.NO;
    }

    return HyperAllelic.NOT_SET;
  }

}
