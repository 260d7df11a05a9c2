/*
 * Writes nucleotide reads to FASTQ text. doExport walks the input objects and hands each one to a
 * writeFastq overload chosen by its runtime type. Every overload ends in FastqWriter.appendFastq
 * writing single reads to one shared BufferedWriter. A paired sequence list can instead be split,
 * with first mates going to the main stream and second mates to an extra "R2.fastq" stream taken
 * from the ExportAlgoState found in the properties map. getParameters must run before doExport for
 * the parameter checks and the two-file split to apply. Reads the writer rejects are skipped,
 * their messages are kept as warnings and the export returns false.
 */
package com.zalvevio.genomics.base.ngsexporter;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.io.parser.FastqWriter;
import com.zalvevio.api.clc.io.parser.FastqWriterException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideBasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;
import com.zalvevio.base.algo.export.ExportAlgoState;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FastqExporter
  extends ExportPlugin implements WarningAble
{

  /**
   * Progress is reported only when the read counter is a multiple of this value, so at 100000,
   * 200000 and so on.
   */
  private static final int PROGRESS_UPDATE_INTERVAL = 100000;
  public static final String PLUGIN_GROUP = "genomics";
  /**
   * Set by getParameters and null until then, which turns off both the combination check and
   * two-file export.
   */
  private FastqExportParameters exportParameters;
  /**
   * Read from properties on each export. When properties is null, the state from the previous
   * export stays in place.
   */
  private ExportAlgoState state;
  /**
   * Cleared at the start of each doExport, so getWarnings reports only the latest export.
   */
  private final List<String> warnings = new ArrayList<String>();

  @Override
  public boolean canExport(Class<?>[] objectTypes)
  {
    // A null or empty selection is treated as not exportable.
    if (Null.isEmpty(objectTypes))
    {
      return false;
    }

    for (Class<?> cl : objectTypes)
    {
      // Every type must be assignable to one of the four accepted kinds, so a single unsupported
      // type rejects the whole selection.
      if (!NucleotideSequence.class.isAssignableFrom(cl) &&
          !NucleotideSequenceList.class.isAssignableFrom(cl) &&
          !SmallRnaSample.class.isAssignableFrom(cl) &&
          !AssemblySequenceClusterSource.class.isAssignableFrom(cl)
         )
      {
        return false;
      }
    }
    return true;
  }

  @Override
  public ChannelDescription<NucleotideBasicSequenceAccessible> canExport() {

    return new ChannelDescription<NucleotideBasicSequenceAccessible>("Sequences", "Sequences", NucleotideBasicSequenceAccessible.class,"input-elements");
  }

  @Override
  public ExportAlgoParameters getParameters(AlgoParameters parameters)
  {
    exportParameters = new FastqExportParameters(parameters);
    return exportParameters;
  }

  protected ClcFileFilter createFileFilter()
  {
    return new ClcFileFilter(new String[] {"R1.fastq", "fastq", "fq"}, "FASTQ (.fastq)");
  }

  @Override
  public boolean doExport(ClcObject[] objects, BufferedOutputStream stream, Map<String, Object> properties, Activity act)
    throws IOException, PersistenceException, InterruptedException, ExportException
  {
    // Conflicting options fail here, before any bytes are written.
    throwExceptionIfParameterCombinationsAreInvalid();
    if (objects == null)
    {
      return false;
    }

    warnings.clear();

    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream));
    if (properties != null)
    {
      state = (ExportAlgoState)properties.get("export_algo_state");
    }
    boolean result = true;
    int i = 0;
    // nextDown keeps each child share slightly under 1/n, so n shares sum to no more than 1; for
    // example, 4 objects each get just under 0.25.
    double iterationFraction = Math.nextDown(1.0 / objects.length);
    for (ClcObject obj : objects)
    {
      // Called before i is incremented, so it reports the number of objects already finished.
      act.setProgress(i, objects.length);
      Activity childActivity = act.getChildActivity(iterationFraction);
      childActivity.checkStop();
      i++;
      // These are separate ifs rather than else-if, so an object matching several types is written
      // once for each matching type.
      if (obj instanceof NucleotideSequenceList)
      {
        result &= writeFastq((NucleotideSequenceList)obj, writer, childActivity);
      }
      if (obj instanceof NucleotideSequence)
      {
        result &= writeFastq((BasicSequence)obj, writer);
      }
      if (obj instanceof AssemblySequenceClusterSource)
      {
        result &= writeFastq((AssemblySequenceClusterSource)obj, writer, childActivity);
      }
      if (obj instanceof SmallRnaSample)
      {
        // The number of small RNAs is not known here, so no per-read progress is reported for
        // them.
        result &= writeFastq(((SmallRnaSample)obj).getSmallRnas(), Optional.<Integer>empty(), writer, childActivity);
      }
    }
    // Closing the writer also closes the underlying output stream.
    writer.close();
    return result;
  }

  private void throwExceptionIfParameterCombinationsAreInvalid() throws ExportException
  {
    // Two-file paired export cannot be combined with one-file output or with ZIP compression.
    if (exportParameters != null && exportParameters.exportPairedReadsAsTwoFilesKey.get())
    {
      if (exportParameters.oneFile.get())
      {
        throw new ExportException(exportParameters.warningWhenTwoFilesKeyAndOneFileKeyAreSelected());
      }
      if (exportParameters.compression.get().equals(ExportAlgoParameters.Compression.ZIP))
      {
        throw new ExportException(exportParameters.warningWhenTwoFilesKeyAndZipKeyAreSelected());
      }
    }
  }

  /**
   * All five conditions must hold: state is present, the format is not single-stream, parameters
   * are set, the option is on and the list is paired.
   */
  private boolean shouldExportSequenceListToTwoFiles(NucleotideSequenceList nsl)
  {
    return state != null &&
        !state.isSingleStreamFormat() && exportParameters != null &&
        exportParameters.exportPairedReadsAsTwoFilesKey.get() && PairedSequenceListTools.isPairedSequenceList(nsl);
  }

  @Override
  public String getName()
  {
    return "Fastq";
  }

  @Override
  public String getDescription()
  {
    return "Export sequences and sequence lists in fastq format";
  }

  @Override
  public double getVersion()
  {
    return 1.2;
  }

  @Override
  public String getClassKey()
  {
    return "fastq";
  }

  private boolean writeFastq(NucleotideSequenceList nsl, BufferedWriter writer, Activity act) throws PersistenceException, IOException, InterruptedException
  {
    boolean result = true;
    // Returns false if any read in the list failed to write.
    if (shouldExportSequenceListToTwoFiles(nsl))
    {
      // The second-mate stream is requested under "R2.fastq", which pairs with the "R1.fastq"
      // extension in the file filter. This method only flushes it.
      BufferedWriter secondReadOfPairWriter = new BufferedWriter(new OutputStreamWriter(state.getOutputStream("R2.fastq")));
      result = writePairedFastq(nsl.asIoListofBasicSequences().iterator(), Optional.of(nsl.size()), writer, secondReadOfPairWriter, act);
      secondReadOfPairWriter.flush();
    }
    else
    {
      result = writeFastq(nsl.asIoListofBasicSequences().iterator(),
                          Optional.of(Integer.valueOf(nsl.size())),
                          writer,
                          act);
    }
    return result;
  }

  private boolean writeFastq(Iterator<BasicSequence> iterator, final Optional<Integer> numberOfSequences, BufferedWriter writer, final Activity act) throws
      IOException, InterruptedException
  {
    boolean result = true;
    long counter = 0;
    while (iterator.hasNext())
    {
      BasicSequence bs = iterator.next();
      act.checkStop();
      // Empty reads are skipped but still counted toward progress.
      if (bs.getLength() > 0)
      {
        result &= writeFastq(bs, writer);
      }
      counter ++;
      updateActivityWithSequenceCountIfKnown(counter, numberOfSequences, act);
    }
    return result;
  }

  /**
   * Reads are taken two at a time in list order: first mate to writer, second mate to
   * secondReadOfPairWriter.
   */
  private boolean writePairedFastq(Iterator<BasicSequence> iterator,
                                   final Optional<Integer> numberOfSequences,
                                   BufferedWriter writer,
                                   BufferedWriter secondReadOfPairWriter,
                                   final Activity act) throws IOException, InterruptedException
  {
    boolean result = true;
    long counter = 0;
    while (iterator.hasNext())
    {
      BasicSequence bs1 = iterator.next();
      BasicSequence bs2 = iterator.next();
      act.checkStop();
      // A pair is written only when both mates are non-empty, so the two files stay aligned pair
      // by pair.
      if (bs1.getLength() > 0 && bs2.getLength() > 0)
      {
        result &= writeFastq(bs1, writer);
        result &= writeFastq(bs2, secondReadOfPairWriter);
      }
      // The counter moves in steps of two, so it stays even; because the interval is even,
      // progress still fires on its multiples.
      counter = counter + 2; // Should be even
      updateActivityWithSequenceCountIfKnown(counter, numberOfSequences, act);
    }
    return result;
  }

  private void updateActivityWithSequenceCountIfKnown(long counter,
                                                      Optional<Integer> numberOfSequences,
                                                      Activity act)
  {
    // For example, counter 200000 with 1000000 sequences gives setProgress(200000, 1000000).
    // Nothing is reported when the count is unknown or the counter has reached it.
    if (counter % PROGRESS_UPDATE_INTERVAL == 0 &&
        numberOfSequences.isPresent() &&
        counter < numberOfSequences.get())
    {
      act.setProgress(counter, numberOfSequences.get());
    }
  }

  private boolean writeFastq(AssemblySequenceClusterSource source, BufferedWriter writer, final Activity act) throws IOException, InterruptedException
  {
    // Each cluster is lazily mapped to a ReadIterator over its matches, and the result is
    // flattened into one stream of reads with no known total.
    Iterator<Iterator<BasicSequence>> iterator = IteratorTools.getMappedIterator(source.getClusters().iterator(), new Mapper<AssemblySequenceCluster, Iterator<BasicSequence>>()
    {

      @Override
      public Iterator<BasicSequence> getMappingOf(AssemblySequenceCluster cluster)
      {
        return new ReadIterator(cluster);
      }
    });

    return writeFastq(Comprehension.flattenIteratorOfIterators(iterator), Optional.<Integer>empty(), writer, act);

  }

  /**
   * A FastqWriterException becomes a warning and a false result, while an IOException propagates
   * to the caller.
   */
  private boolean writeFastq(BasicSequence basicSequence, BufferedWriter writer) throws IOException
  {
    try
    {
      FastqWriter.appendFastq(basicSequence,
                              writer);
      return true;
    }
    catch (FastqWriterException e)
    {
      warnings.add(e.getMessage());
      return false;
    }
  }

  @Override
  public List<String> getWarnings()
  {
    // Returns a copy, so a later export does not change a list already handed out.
    return Collections.unmodifiableList(new ArrayList<String>(warnings));
  }

  /**
   * Returns a bare instance with no parameters or state set.
   */
  public static FastqExporter createUnitTestExport()
  {
    return new FastqExporter();
  }

  /**
   * Yields the reads of one cluster's matches in order. For a paired alignment it yields the left
   * mate and then the right mate.
   */
  private static class ReadIterator
    implements Iterator<BasicSequence>
  {

    Iterator<ScatteredLocalAlignment> matches;
    /**
     * Holds the right mate after its left mate is returned. While it is non-null, next() returns
     * it without advancing matches.
     */
    BasicSequence pair = null;

    public ReadIterator(AssemblySequenceCluster cluster)
    {
      matches = cluster.getMatches().iterator();
    }

    @Override
    public boolean hasNext()
    {
      // A pending right mate counts as a next element even after matches is exhausted.
      return pair != null || matches.hasNext();
    }

    @Override
    public BasicSequence next()
    {
      if (pair != null)
      {
        BasicSequence tmp = pair;
        pair = null;
        return tmp;

      }
      else
      {
        ScatteredLocalAlignment match = matches.next();
        if (match instanceof PairedEndLocalAlignment)
        {
          PairedEndLocalAlignment pla = (PairedEndLocalAlignment)match;
          pair = pla.getRightSequence();
          return pla.getLeftSequence();
        }
        else
        {
          return match.getBasicSequence();
        }

      }

    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }
}
