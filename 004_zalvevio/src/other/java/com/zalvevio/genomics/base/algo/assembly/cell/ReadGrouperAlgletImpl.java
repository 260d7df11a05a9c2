/*
 * Turns a list of read set descriptions into external read mapper command lines, plus a provider
 * that replays the same reads. calculateInner merges read sets that share executable, options and
 * data options. It writes each merged set to a temporary FASTA dump, with trimmed reads cut to
 * their good region. It then groups the dumps by executable and options into RunGroup calls. The
 * reads provider hands out the joined sets one per request in list order, skipping reads that are
 * completely trimmed away.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.algorithm.AbstractAlglet;
import com.zalvevio.api.base.algorithm.ActivityProvider;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.InputChannels;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputChannels;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.io.parser.FastaWriter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadGrouperAlglet;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCall;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadSetDescription;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasMetaDataBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

class ReadGrouperAlgletImpl extends AbstractAlglet implements ReadGrouperAlglet
{
   ReadGrouperAlgletImpl()
   {
      // One input channel of read set descriptions and two outputs, run calls and a reads
      // provider, which the getters below look up by the names "read sets", "calls" and "reads
      // provider".
      super(CreateList.of(InputChannels.createDefaultChannel("Reads", "Read set descriptions", ReadSetDescription.class,
                                                             "read sets")),
            CreateList.of(OutputChannels.createDefaultChannel("Read mapper calls", "Read mapper calls",
                                                              ReadMapperCall.class, "calls"),
                          OutputChannels.createDefaultChannel("Reads provider", "Reads provider",
                                                              MatchCasBuilder.ReadsProvider.class, "reads provider")));
   }

   public List<AlgoParametersInterpreter> getParameterInterpreters(AlgoParameters parameters)
   {
      return Collections.emptyList();
   }

   public InputChannel<ReadSetDescription> getReadsInputChannel()
   {
      return getInputChannel(ReadSetDescription.class, "read sets");
   }

   public OutputChannel<ReadMapperCall> getReadMapperCallsOutputChannel()
   {
      return getOutputChannel(ReadMapperCall.class, "calls");
   }

   public OutputChannel<MatchCasBuilder.ReadsProvider> getReadsProviderOutputChannel()
   {
      return getOutputChannel(MatchCasBuilder.ReadsProvider.class, "reads provider");
   }

   protected void calculateInner(AlgoParameters parameters, TemporaryObjectManager temporaryObjectManager, ActivityProvider activityProvider) throws AlgoException, InterruptedException
   {
      // All read sets are taken before any work starts, because joining needs the full list to
      // sort and merge.
      List<ReadSetDescription> readSets = InputChannels.takeList(getReadsInputChannel());
      OutputChannel<ReadMapperCall> mapperCallOut = getReadMapperCallsOutputChannel();
      OutputChannel<MatchCasBuilder.ReadsProvider> readsProviderOut = getReadsProviderOutputChannel();
      try
      {
         List<JoinedReadSetDescription> joinedReadSets = joinReadSets(readSets);
         for (JoinedReadSetDescription rsd : joinedReadSets)
            rsd.prepareFastaDump(activityProvider);
         OutputChannels.postAll(mapperCallOut, groupByRun(joinedReadSets));
         OutputChannels.postSingleton(readsProviderOut, createReadsProvider(joinedReadSets));
      }
      catch (IOException e)
      {
         // I/O failures while writing dumps surface as AlgoException.
         throw new AlgoException(e);
      }
   }

   /**
    * Writes every read of the given sets to one new temporary FASTA file with anonymous headers,
    * and counts the reads actually written in counter. Reads whose trimmed good region is empty
    * are left out, so counter can end below the sum of the sets' read counts.
    */
   private static FileUtil.TemporaryFileManager writeFastaDump(List<ReadSetDescription> rsds,
                                                               SingleLong counter, ActivityProvider activityProvider) throws IOException, InterruptedException
   {
      FileUtil.TemporaryFileManager result = new FileUtil.TemporaryFileManager("clc", ".fasta");
      OutputStream out = new FileOutputStream(result.file);
      for (ReadSetDescription rsd : rsds)
      {
         Activity activity = activityProvider.getActivityFor(rsd);
         long total = rsd.getReadCount();
         long read = 0;
         for (MatchCasBuilder.ReadDescriptor rd : rsd)
         {
            BasicSequence s = rd.read;
            SymbolSource source;
            if (TrimTools.isTrimmed(s))
               source = getTrimmedSubSequence(s);
            else
               source = s;
            try
            {
               if (source != null)
               {
                  FastaWriter.writeFasta(source, out, FastaWriter.HeaderType.ANONYMOUS, false);
                  counter.n += 1;
               }
            }
            catch (IOException e)
            {
               throw passThroughIOException(e);
            }
            ++read;
            try
            {
               // Progress is reported and cancellation checked once every 1024 reads, when the low
               // ten bits of the count are zero; e.g. at read 2048 of 10000 the activity shows
               // 0.2048.
               if ((read & 0x3ffL) == 0L)
               {
                  activity.setProgress(read / (double) total);
                  activity.checkStop();
               }
            }
            catch (IOException e)
            {
               throw passThroughIOException(e);
            }
         }
      }
      out.close();
      return result;
   }

   private static IOException passThroughIOException(IOException e)
   {
      return e;
   }

   /**
    * Clamps the good region to the sequence bounds; e.g. a region from -3 to 120 on a read of
    * length 100 becomes 0 to 100. Returns null when nothing is left, which writeFastaDump treats
    * as a read to skip.
    */
   private static SymbolSource getTrimmedSubSequence(BasicSequence s)
   {
      Region goodRegion = TrimTools.getGoodRegion(s);
      int first = Math.max(0, goodRegion.getFirstPos().getMin());
      int last = Math.min(s.getLength(), goodRegion.getLastPos().getMax());
      if (last <= first)
         return null;
      else
         return SequenceTools.getSubSequence(s, first, last);
   }

   /**
    * Each getIteratorFor call ignores the file info and takes the next set in list order, so
    * iterators must be requested in the same order as the list.
    */
   private MatchCasBuilder.ReadsProvider createReadsProvider(
      final List<? extends ReadSetDescription> rsds)
   {
      return new MatchCasBuilder.ReadsProvider()
      {
         int nextIndex = 0;

         ReadSetDescription currentSet;

         public Iterator<MatchCasBuilder.ReadDescriptor> getIteratorFor(CasMetaDataBuilder.FileInfo fi)
            throws IOException, PersistenceException
         {
            currentSet = rsds.get(nextIndex++);
            // Reads that TrimTools reports as completely trimmed away are dropped from the
            // iteration.
            return IteratorTools.getFilteredIterator(currentSet.iterator(), new Filter<MatchCasBuilder.ReadDescriptor>()
            {

               public boolean doesInclude(MatchCasBuilder.ReadDescriptor toFilter)
               {
                  BasicSequence s = toFilter.read;
                  if (TrimTools.isCompletelyTrimmedAway(s))
                  {
                     // Cycle the usage count of the skipped read
                     if (s instanceof ClcObject)
                     {
                        ((ClcObject)s).increaseUsage();
                        ((ClcObject)s).decreaseUsage();
                     }
                     return false;
                  }
                  return true;
               }
            });
         }
      };
   }

   /**
    * One external mapper run over several read sets that share the first set's executable and
    * options; readCount is the running sum that groupByRun uses to keep a group below
    * Integer.MAX_VALUE reads.
    */
   private static class RunGroup implements ReadMapperCall
   {
      private final List<ReadSetDescription> readSets = new ArrayList<ReadSetDescription>();

      private long readCount;

      protected RunGroup(ReadSetDescription d)
      {
         addReadSet(d);
      }

      public void addReadSet(ReadSetDescription readSet)
      {
         readSets.add(readSet);
         readCount += readSet.getReadCount();
      }

      /**
       * Builds the argument vector: the executable, its option tokens, -d with the profile path,
       * then for each read set its data option tokens followed by its dump path, then -o with the
       * output path. For options "-x 2" and two sets with data options "-q", this gives exe, -x,
       * 2, -d, profile, -q, dump1, -q, dump2, -o, out.
       */
      public String[] getCommand(File profilePath, File outputpath)
      {
         List<String> result = new ArrayList<String>();

         // The executable and options come from the first set only; groupByRun only adds sets that
         // match it in both.
         ReadSetDescription cas1 = readSets.get(0);

         result.add(cas1.getExecutable().getAbsolutePath());
         StringTokenizer tok = new StringTokenizer(cas1.getOptions());
         while (tok.hasMoreTokens())
            result.add(tok.nextToken());

         result.add("-d");
         result.add(FileUtil.getShortPathName(profilePath.getAbsolutePath()));

         for (ReadSetDescription rsd : readSets)
         {
            tok = new StringTokenizer(rsd.getDataOptions());
            while (tok.hasMoreTokens())
               result.add(tok.nextToken());
            result.add(FileUtil.getShortPathName(rsd.getFastaDump().getAbsolutePath()));
         }

         result.add("-o");
         result.add(FileUtil.getShortPathName(outputpath.getAbsolutePath()));
         return result.toArray(new String[0]);
      }

      /**
       * Cleaning a group releases each read set it holds, which in turn removes their dumps.
       */
      public void cleanup()
      {
         for (ReadSetDescription rsd : readSets)
            rsd.cleanup();
      }

      public long getReadCount()
      {
         return readCount;
      }

      public String toString()
      {
         return "RunDescription[" + readCount + ", " + readSets + "]";
      }
   }

   /**
    * A read set that is either a merge of member sets still to be dumped, or a wrapper around one
    * set that already has a FASTA dump. Ordering and equality use executable, options, data
    * options and the dump file, so sets that can share one dump sort next to each other.
    */
   private static final class JoinedReadSetDescription implements ReadSetDescription , Comparable<JoinedReadSetDescription>
   {
      private final List<ReadSetDescription> members; // Null when an existing fasta dump is used
      private final ReadSetDescription singleSource; // If not null, this is the descriptor of an existing fasta dump that can be used directly
      private final File executable;
      private final String options;
      private final String dataOptions;
      private FileUtil.TemporaryFileManager dump;
      private long readCount; // Updated when fasta is produced

      JoinedReadSetDescription(ReadSetDescription read)
      {
         executable = read.getExecutable();
         options = read.getOptions();
         dataOptions = read.getDataOptions();
         // Starts from the source's count; prepareFastaDump replaces it with the number of reads
         // actually written.
         readCount = read.getReadCount();

         // A set without a dump becomes a mergeable member list; one with a dump is used as it is
         // and never rewritten.
         if (read.getFastaDump() == null)
         {
            members = CreateList.of(read);
            singleSource = null;
         }
         else
         {
            members = null;
            singleSource = read;
         }
      }

      public File getExecutable()
      {
         return executable;
      }

      public String getOptions()
      {
         return options;
      }

      public String getDataOptions()
      {
         return dataOptions;
      }

      public long getReadCount()
      {
         return readCount;
      }

      void prepareFastaDump(ActivityProvider activityProvider) throws IOException, InterruptedException
      {
         try
         {
            if (false)
               throw (IOException) null; // keeps the IOException handler below valid
            // Wrapped sets and already dumped sets keep their current file.
            if (getFastaDump() != null)
               return;
         }
         catch (IOException e)
         {
            throw passThroughIOException(e);
         }

         // The count is taken from what writeFastaDump wrote, so trimmed-away reads no longer
         // count toward the grouping limits.
         SingleLong counter = new SingleLong(0);
         dump = writeFastaDump(members, counter, activityProvider);
         readCount = counter.n;
      }

      public Iterator<MatchCasBuilder.ReadDescriptor> iterator()
      {
         if (singleSource != null)
            return singleSource.iterator();
         else
         {
            // Yields each member's reads in member order, one member after another.
            return Comprehension.flattenIteratorOfIterators(
               IteratorTools.<ReadSetDescription, Iterator<MatchCasBuilder.ReadDescriptor>>getMappedIterator(
                  members.iterator(),
                  new Mapper<ReadSetDescription, Iterator<MatchCasBuilder.ReadDescriptor>>()
                  {
                     public Iterator<MatchCasBuilder.ReadDescriptor> getMappingOf(ReadSetDescription readSetDescription)
                     {
                        return readSetDescription.iterator();
                     }
                  }));
         }
      }

      /**
       * Only called by joinReadSets on an equal neighbour; the count grows by the added set's
       * count.
       */
      void addReadSet(ReadSetDescription read)
      {
         members.add(read);
         readCount += read.getReadCount();
      }

      /**
       * A wrapped set cleans up its source; a merged set removes its own dump and then each
       * member.
       */
      public void cleanup()
      {
         if (singleSource != null)
            singleSource.cleanup();
         else
         {
            if (dump != null)
               dump.cleanup();
            for (ReadSetDescription rsd : members)
               rsd.cleanup();
         }
      }

      public File getFastaDump()
      {
         if (singleSource != null)
            return singleSource.getFastaDump();
         else
            return dump == null ? null : dump.file;
      }

      public boolean equals(Object o)
      {
         if (o == this)
            return true;
         if (!(o instanceof JoinedReadSetDescription))
            return false;
         JoinedReadSetDescription other = (JoinedReadSetDescription) o;
         return executable.equals(other.executable)
                && options.equals(other.options)
                && dataOptions.equals(other.dataOptions)
                && Null.equals(getFastaDump(), other.getFastaDump());
      }

      public int hashCode()
      {
         int hash = 19;
         hash = 31 * hash + executable.hashCode();
         hash = 31 * hash + options.hashCode();
         hash = 31 * hash + dataOptions.hashCode();
         // Only the presence of a dump enters the hash, which still agrees with equals, since
         // equal sets have equal dump files.
         hash = 31 * hash + (getFastaDump() == null ? 0 : 1);
         return hash;
      }

      public int compareTo(JoinedReadSetDescription other)
      {
         int c = executable.compareTo(other.executable);
         if (c != 0)
            return c;
         c = options.compareTo(other.options);
         if (c != 0)
            return c;
         c = dataOptions.compareTo(other.dataOptions);
         if (c != 0)
            return c;
         return Null.compare(getFastaDump(), other.getFastaDump());
      }

      public String toString()
      {
         return "JoinedReadSetDescription[" +
                 executable.getAbsolutePath() + ", " + options + ", " + dataOptions + ", " + readCount + ", " + members + "]";
      }
   }

   /**
    * Sorting brings sets with the same executable, options, data options and dump next to each
    * other. One pass then merges each set into the previously kept set while their combined count
    * stays below Integer.MAX_VALUE; e.g. 2,000,000,000 plus 200,000,000 reads exceeds
    * 2,147,483,647, so the second set starts a new joined set.
    */
   private static final List<JoinedReadSetDescription> joinReadSets(List<ReadSetDescription> readSets)
   {
      List<JoinedReadSetDescription> l = new ArrayList<JoinedReadSetDescription>();
      for (ReadSetDescription rsd : readSets)
         l.add(new JoinedReadSetDescription(rsd));
      Collections.sort(l);
      ArrayList<JoinedReadSetDescription> result = new ArrayList<JoinedReadSetDescription>();
      JoinedReadSetDescription current = null;
      for (JoinedReadSetDescription rsd : l)
      {
         if (rsd.equals(current) && rsd.getReadCount() + current.getReadCount() < Integer.MAX_VALUE)
            current.addReadSet(rsd);
         else
         {
            result.add(rsd);
            current = rsd;
         }
      }
      return result;
   }

   /**
    * Groups consecutive sets with equal executable and options; the input comes sorted from
    * joinReadSets, so equal ones are adjacent. The read count limit can split an otherwise
    * matching run into several groups.
    */
   private static List<RunGroup> groupByRun(List<? extends ReadSetDescription> readSets)
   {
      List<RunGroup> result = new ArrayList<RunGroup>();
      File currentExecutable = null;
      String currentOptions = null;
      RunGroup currentGroup = null;
      for (ReadSetDescription d : readSets)
      {
         // A zero-byte dump holds no reads, for example when every read was trimmed away, so it
         // gets no run.
         if (d.getFastaDump().length() == 0)
            continue;
         // On the first set currentExecutable is null, so the equals test fails before
         // currentGroup is dereferenced.
         if (d.getExecutable().equals(currentExecutable)
             && d.getOptions().equals(currentOptions)
             && currentGroup.getReadCount() + d.getReadCount() < Integer.MAX_VALUE)
            currentGroup.addReadSet(d);
         else
         {
            currentExecutable = d.getExecutable();
            currentOptions = d.getOptions();
            currentGroup = new RunGroup(d);
            result.add(currentGroup);
         }
      }
      return result;
   }
}
