/*
 * Imports GFF3 features by adapting a CircularFeatureCallback into the chromosome filter and
 * sequence information that GffReader takes. It then parses the file and feeds the parsed
 * features, skipped chromosomes and warnings back out through the callback and messenger. Parsing
 * gets 80% of the activity's progress and conversion the remaining 20%. The parse result is
 * registered with a TemporaryObjectManager so its cleanup runs in the finally block even if a
 * later step throws.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Import algorithms.
 */
public final class GffImport
{
  public static final String GENE_SUFFIX =" (Gene)";
  public static final String RNA_SUFFIX = " (RNA)";

  /**
   * Parses a GFF3 file and imports the features to the supplied callback object.
   *
   *
   * @param gffFile the GFF file
   * @param callback the callback
   * @param a the activity
   * @param postStatus used to post non-fatal problems during the parsing
   * @throws IOException  if an error occurs while reading the file
   * @throws InterruptedException  if parsing was cancelled
   * @throws ChromosomeRangeViolationException if a feature falls outside the range of a chromosome
   * @throws AlgoException if an algorithm error occurs during the import
   */
  public static void importFeatures(File gffFile, final CircularFeatureCallback callback, Activity a,
      AlgoMessenger postStatus) throws IOException, InterruptedException, ChromosomeRangeViolationException, AlgoException
  {
    // GffReader receives this filter, which admits only sequences the callback reports as known.
    final Filter<String> chromosomeFilter = new Filter<String>()
    {
      public boolean doesInclude(String sequence)
      {
        return callback.isKnownChromosome(sequence);
      }
    };
    SequenceInfo seqInfo = new SequenceInfo()
    {
      public int lengthOf(String sequence)
      {
        // Stays -1 when the callback returns no length for the sequence.
        int length = -1;
        Integer candidate = callback.getChromosomeLength(sequence);
        if (candidate != null)
          length = candidate;
        return length;
      }

      public boolean hasSequence(String sequence)
      {
        return callback.isCircular(sequence);
      }
    };
    // Child weights 0.8 and 0.2 split the parent's progress between parsing and conversion.
    Activity parsing = a.getChildActivity(.8);
    Activity converting = a.getChildActivity(.2);

    TemporaryObjectManager tempContext = new TemporaryObjectManager();
    try
    {
      GffParseResult parseResult = new GffReader(gffFile, chromosomeFilter, seqInfo).parse(parsing);
      // Registered right after parsing, so disposeAll in the finally block cleans up the parsed
      // feature lists if any later step fails.
      tempContext.registerCleanupable(parseResult);
      parsing.setProgress(1.0);
      a.setCurrentActivity("Collecting features");
      MapOfCounts<String> skippedChromosomes = parseResult.getSkippedChromosomes();

      // The feature loop drives 90% of the conversion progress; the rest is completed by
      // setProgress(1.0) after the warnings.
      Activity featureActivity = converting.getChildActivity(.9);
      int totalSeqCount = parseResult.getSequenceNames().size();
      int countCompleted = 0;
      for (String sequence : parseResult.getSequenceNames())
      {
        for (Feature feature : parseResult.getFeatures(sequence))
          callback.handleFeature(sequence, feature);
        ++countCompleted;
        // Progress is counted per sequence; for example, after 3 of 4 sequences this child shows
        // 0.75.
        featureActivity.setProgress(countCompleted, totalSeqCount);
      }
      // Each counted skip is replayed as one skipped line, so a chromosome skipped 3 times yields
      // 3 calls with the same entry, which has no line text and line number -1.
      for (Map.Entry<String,Integer> entry : skippedChromosomes)
      {
        String unknownChromosomeName = entry.getKey();
        FormatReaderSkippedEntry line = new FormatReaderSkippedEntry(null, -1, gffFile.getName(),
            "Unknown chromosome: " + unknownChromosomeName, null);
        for (int i = 0, count = entry.getValue(); i < count; ++i)
          callback.skippedLine(line);
      }

      if (parseResult.isFastaSkipped())
        postStatus.postStatus("One or more FASTA sequences in the GFF3 file were skipped.");

      // Each tally posts at most one summary message, however many times its problem occurred.
      reportWarning(postStatus, parseResult.getNonIntegerScores(), "non-integer scores ignored");
      reportWarning(postStatus, parseResult.getNonIntegerPhases(), "non-integer phases ignored");
      reportWarning(postStatus, parseResult.getOutOfRangePhases(), "phases not between 0 and 2 ignored");
      reportWarning(postStatus, parseResult.getCdsWithoutPhase(), "CDS features imported without phase");
      reportWarning(postStatus, parseResult.getAttributesWithoutEquals(), "attributes with no = sign ignored");
      reportWarning(postStatus, parseResult.getAttributesWithoutTag(), "attributes with no tag ignored");
      reportWarning(postStatus, parseResult.getMultipleNames(), "features with multiple name tags or values." +
          " All but first name ignored");
      reportWarning(postStatus, parseResult.getMultipleCircular(), "features with multiple Is_circular tags or values." +
          " All values are ignored");
      reportWarning(postStatus, parseResult.getNonBooleanCircular(), "non-boolean Is_circular values ignored");

      converting.setProgress(1.0);
      // On success the result is disposed here, before disposeAll runs in the finally block.
      tempContext.disposeCleanupable(parseResult);
    }
    finally
    {
      tempContext.disposeAll();
    }
  }

  public static boolean isValidSeqid(String seqid)
  {
    return GffReader.isParentType(seqid);
  }

  public static boolean isValidFeatureId(String featureId)
  {
    return GffReader.isChildType(featureId);
  }

  private static void reportWarning(AlgoMessenger postStatus, GffParseResult.OccurrenceTally tally, String message)
  {
    if (tally.hasOccurrences())
    {
      postStatus.postStatus(tally.getCount() + " " + message + ". First occurrence in line " +
          tally.getFirstLine() + ": " + tally.getFirstText());
    }
  }
}
