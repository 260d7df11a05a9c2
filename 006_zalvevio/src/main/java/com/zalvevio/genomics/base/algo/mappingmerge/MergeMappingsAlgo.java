/*
 * Merges several read mapping inputs into a single output, which is either a cluster-based read
 * mapping or a reads track. calculateMerge first works out how each input reference maps onto a
 * merged genome. If every input is a track whose genome is compatible with the first track's
 * genome, that genome is reused as it is. Otherwise reference sequences are grouped by a prefix
 * hash and then confirmed by a full residue comparison, giving one merged reference per distinct
 * sequence. calculate then copies every match into a consumer index keyed by merged reference
 * index, and that index builds the output from sequences supplied by MergeResult.
 */
package com.zalvevio.genomics.base.algo.mappingmerge;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activities;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.cell.TrackMatchConsumerIndex;
import com.zalvevio.genomics.base.algo.assembly.cell.ClusterMatchConsumerIndex;
import com.zalvevio.genomics.base.algo.assembly.cell.FinishReferenceClusterStrategy;
import com.zalvevio.genomics.base.algo.assembly.cell.TrackMatchConsumerIndexImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public final class MergeMappingsAlgo extends Algo implements PermissionController
{
  private static final String ID = "merge_mappings";
  private static final double VERSION = 1;
  public static long algoVersionUID = 3519793348L;
  /**
   * Only one of the two output channels may be in use at a time; alignParametersToChannelUse
   * enforces this and derives the output mode from whichever one is used.
   */
  public static final ChannelDescription<ReadMappingObject> MAPPING_INPUT = ChannelDescription.create("Read Mappings", ReadMappingObject.class, "read-mappings");
  public static final ChannelDescription<AssemblySequenceClusterSource> CLUSTER_OUTPUT = ChannelDescription.create("Read Mapping", AssemblySequenceClusterSource.class, "read-mapping");
  public static final ChannelDescription<MatchTrack> TRACK_OUTPUT = ChannelDescription.create("Reads Track", MatchTrack.class, "reads-track");

  public MergeMappingsAlgo(ApplicationContext manager)
  {
    super(manager);
    addInputChannel(MAPPING_INPUT.createDefaultInputChannel());
    addOutputChannel(CLUSTER_OUTPUT.createDefaultOutputChannel());
    addOutputChannel(TRACK_OUTPUT.createDefaultOutputChannel());
  }

  /**
   * Keeps the outputMode parameter in step with the connected outputs. If neither output channel
   * is used, the mode is left unchanged, so it keeps its TRACK default.
   */
  @Override
  public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems)
  {
    super.alignParametersToChannelUse(usedChannels, alignmentProblems);
    MergeMappingsParameters p = new MergeMappingsParameters(getParameters());
    // Returns early after reporting the problem, so the mode is not set to either value.
    if(usedChannels.contains(CLUSTER_OUTPUT) && usedChannels.contains(TRACK_OUTPUT))
    {
      alignmentProblems.put("Only one type of mapping output may be produced");
      return;
    }

    if(usedChannels.contains(CLUSTER_OUTPUT))
    {
      p.outputMode.put(ReadMappingParameters.OutputMode.CLUSTER);
    }
    else if(usedChannels.contains(TRACK_OUTPUT))
    {
      p.outputMode.put(ReadMappingParameters.OutputMode.TRACK);
    }
  }

  @Override
  protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters)
  {
    return new MergeMappingsParameters(parameters);
  }

  /**
   * Reports a single problem if any input is de novo; the break stops the scan at the first such
   * input.
   */
  public void checkParametersAndInput(Target<String> problems)
  {
    super.checkParametersAndInput(problems);
    for(ClcObject o : getInputObjectsIteratorProvider())
    {
      if(((ReadMappingObject)o).asSequenceMapping().isDeNovo())
      {
        problems.put("De-novo assembly results cannot be merged");
        break;
      }
    }
  }

  public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException
  {
    MergeMappingsParameters p = new MergeMappingsParameters(getParameters());

    // group the input mappings by identical reference sequence
    Activity analyzingMappings = startActivity(handler, "Analyzing mappings", 0.05);
    // The inputs are materialized once so that list positions serve as the same rmoIndex here, in
    // calculateMerge and in getReferenceIndexFor.
    List<ReadMappingObject> rmos = IteratorTools.getList(IteratorTools.downcast(getInputObjectsIterator()));
    MergeResult mergeResult = calculateMerge(rmos, analyzingMappings);
    endActivity(analyzingMappings);

    Genome genome = mergeResult.getGenome();
    String referencesString = StringTools.getCountString(genome.size(), "unique reference sequence");
    handler.postStatus("Found " + referencesString, this);

    // With one merged reference the output is named after that chromosome; otherwise it is named
    // "Merged".
    String baseName = genome.size() == 1 ? genome.chromosome(0).getName() : "Merged";

    CasMatchResult.MatchConsumerIndex consumerIndex;
    if(p.outputMode.get() == ReadMappingParameters.OutputMode.CLUSTER)
    {
      consumerIndex = new ClusterMatchConsumerIndex(genome, new FinishReferenceClusterStrategy(FinishReferenceClusterStrategy.EmptyClusterType.CLUSTER));
    }
    else
    {
      consumerIndex = new TrackMatchConsumerIndexImpl(genome);
    }
    // The consumer index is registered so the finally block disposes of it if anything fails
    // before the output exists. It is deregistered once createClusters or createTrack has
    // returned.
    TemporaryObjectManager tom = new TemporaryObjectManager();
    tom.registerCleanupable(consumerIndex);
    try
    {
      Activity cloningMatches = startActivity(handler, "Copying reads from " + StringTools.getCountString(rmos.size(), "input mapping"), 0.5);
      long readCount = 0;
      int rmoCount = rmos.size();
      for(int rmoIndex = 0 ; rmoIndex < rmoCount ; rmoIndex++)
      {
        ReadMapping rm = rmos.get(rmoIndex).asSequenceMapping();
        // Each input gets an equal 1/rmoCount share of the copying progress; for example, 4 inputs
        // get 0.25 each.
        Activity cloningMatchesChild = startChildActivity(cloningMatches, handler, "Copying reads from " + rmos.get(rmoIndex).getName(), 1.0/rmoCount);
        int chrCount = rm.size();
        for(int chrIndex = 0 ; chrIndex < chrCount ; chrIndex++)
        {
          cloningMatchesChild.checkStop();
          cloningMatchesChild.setProgress((double)chrIndex/chrCount);
          // This translates an input position (input index, chromosome index) into the index of
          // the merged reference that its reads go to.
          int referenceIndex = mergeResult.getReferenceIndexFor(rmoIndex, chrIndex);
          MatchList matchList = rm.getMatchList(chrIndex);
          // A chromosome without a match list contributes no matches and adds nothing to
          // readCount.
          if(matchList != null)
          {
            cloneMatches(consumerIndex.getMatchConsumer(referenceIndex, null), matchList, Activities.getReadOnlyWrapper(cloningMatchesChild));
            readCount += matchList.getReadCount();
          }
        }
        endActivity(cloningMatchesChild);
      }
      endActivity(cloningMatches);

      final HistoryEntry history = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(null, this);
      String readsString = StringTools.getCountString(readCount, "read");
      history.setComment("Merged " + readsString + " mapped against " + referencesString);

      // The output builders look up each merged chromosome's sequence through this mapper, which
      // delegates to MergeResult so both merge paths are handled.
      Mapper<Chromosome, SymbolSource> references = new Mapper<Chromosome, SymbolSource>()
      {
        public SymbolSource getMappingOf(Chromosome c)
        {
          return mergeResult.getMainSequenceFor(c);
        }
      };

      // The three top-level activity fractions, 0.05, 0.5 and 0.45, add up to 1.0.
      Activity finalizing = startActivity(handler, "Finalizing merge result with " + readsString, 0.45);
      ReadMappingObject o;
      if(p.outputMode.get() == ReadMappingParameters.OutputMode.CLUSTER)
      {
        o = ((ClusterMatchConsumerIndex)consumerIndex).createClusters(references, baseName, readCount, history, finalizing);
      }
      else
      {
        o = ((TrackMatchConsumerIndex)consumerIndex).createTrack(references, baseName, readCount, finalizing);
      }
      tom.deregisterCleanupable(consumerIndex);

      // A clone of the history entry is attached inside a no-undo block.
      o.startNoUndoBlock();
      o.addHistory(history.clone());
      o.endNoUndoBlock();

      handler.postOutputObjects(CreateList.of((ClcObject)o), this);

      // The cast matches the consumer index chosen earlier for the same output mode.
      if(p.outputMode.get() == ReadMappingParameters.OutputMode.CLUSTER)
      {
        postToChannel(CLUSTER_OUTPUT, (AssemblySequenceClusterSource)o);
      }
      else
      {
        postToChannel(TRACK_OUTPUT, (MatchTrack)o);
      }
    }
    finally
    {
      tom.disposeAll();
    }
  }


  /**
   * Returns the merged genome and the input-to-reference translation. If all inputs are tracks
   * with compatible genomes, the track list and the first genome are returned unchanged. Otherwise
   * every input chromosome is put into a MergeSet, and sets holding identical sequences are
   * joined.
   */
  static MergeResult calculateMerge(List<ReadMappingObject> rmos, Activity activity) throws InterruptedException
  {
    MapOfLists<Integer, MergeSet> mergeSetMap = MapOfLists.createEmpty();
    int mappingCount = 0;
    boolean allTracks = true;
    for(ReadMappingObject rmo : rmos)
    {
      // The total chromosome count over all inputs is the denominator for the progress reported in
      // the grouping loop.
      mappingCount += rmo.asSequenceMapping().size();
      allTracks = allTracks && rmo instanceof MatchTrack;
    }

    if(allTracks)
    {
      Genome genome = null;
      for(ReadMappingObject rmo : rmos)
      {
        MatchTrack track = (MatchTrack)rmo;
        if(genome == null)
        {
          genome = track.getGenome();
        }
        else
        {
          // A single incompatible genome disables the track shortcut, and all inputs then go
          // through sequence-based grouping.
          if(!genome.isCompatible(track.getGenome()))
          {
            genome = null;
            break;
          }
        }
      }

      if(genome != null)
      {
        return new MergeResult(CollectionTools.downCastList(rmos), genome);
      }
    }

    // mergeResultSize counts the distinct sequences and also supplies the next merged index, so
    // indexes are assigned in first-seen order. For example, with input A holding [X, Y] and input
    // B holding [Y, Z], A.X gets 0, A.Y gets 1, B.Y joins set 1 and B.Z gets 2, giving a size of
    // 3.
    int mergeResultSize = 0;
    int done = 0;
    int rmoCount = rmos.size();
    for(int rmoIndex = 0 ; rmoIndex < rmoCount ; rmoIndex++)
    {
      ReadMapping mapping = rmos.get(rmoIndex).asSequenceMapping();
      int chrCount = mapping.size();
      for(int chrIndex = 0 ; chrIndex < chrCount ; chrIndex++)
      {
        activity.checkStop();
        activity.setProgress((double)(done + chrIndex)/mappingCount);
        // A set that ends up joining an existing one never uses its own referenceIndex; its
        // position resolves to the owner's index later on.
        MergeSet mergeSet = new MergeSet(rmoIndex, mapping, chrIndex, mergeResultSize);
        boolean newSet = true;
        // Only sets with the same prefix hash are candidates; join then confirms with a full
        // comparison.
        for(MergeSet existingMergeSet : mergeSetMap.get(mergeSet.getSequenceHash()))
        {
          if(existingMergeSet.join(mergeSet))
          {
            newSet = false;
            break;
          }
        }

        if(newSet)
        {
          mergeSetMap.add(mergeSet.getSequenceHash(), mergeSet);
          mergeResultSize++;
        }
      }

      done += chrCount;
    }

    Map<DoubleInt, Integer> input2ReferenceMap = new LinkedHashMap<>();
    // The list is pre-filled with nulls so each owner set can be placed at its own referenceIndex,
    // whatever order the hash map iterates in.
    List<MergeSet> mergeSets = new ArrayList<>(Collections.nCopies(mergeResultSize, (MergeSet)null));
    for(Iterator<Map.Entry<Integer, List<MergeSet>>> iterator = mergeSetMap.iterator() ; iterator.hasNext() ; )
    {
      Map.Entry<Integer, List<MergeSet>> entry = iterator.next();
      for(MergeSet ms : entry.getValue())
      {
        // The map lists hold only owner sets, so each index is filled exactly once, and every
        // joined set's position is mapped to its owner's index.
        input2ReferenceMap.put(DoubleInt.with(ms.mappingObjectIndex, ms.mappingIndex), ms.referenceIndex);
        mergeSets.set(ms.referenceIndex, ms);
        for(MergeSet other : ms.getJoinedMergeSets())
        {
          input2ReferenceMap.put(DoubleInt.with(other.mappingObjectIndex, other.mappingIndex), ms.referenceIndex);
        }
      }
    }

    // Sequences are taken in merged-index order, so chromosome i of the new genome corresponds to
    // mergeSets.get(i); getMainSequenceFor depends on this through genome.indexOf.
    Iterable<SymbolSource> mainSequences = IterableTools.getMappedIterable(mergeSets, new Mapper<MergeSet, SymbolSource>()
    {
      public SymbolSource getMappingOf(MergeSet ms)
      {
        return ms.getMainSequence();
      }
    });

    return new MergeResult(mergeSets, input2ReferenceMap, Genome.fromSequences(mainSequences));
  }


  /**
   * Holds exactly one of two forms: track mode, where tracks is set, or sequence-merge mode, where
   * mergeSets and the index map are set. Methods branch on which fields are null.
   */
  private static final class MergeResult
  {
    private final List<MatchTrack> tracks;
    private final List<MergeSet> mergeSets;
    private final Map<DoubleInt, Integer> inputMapping2MergeSetIndex;
    private final Genome genome;

    MergeResult(List<MatchTrack> tracks, Genome genome)
    {
      this.tracks = tracks;
      this.genome = genome;
      this.mergeSets = null;
      this.inputMapping2MergeSetIndex = null;
    }

    MergeResult(List<MergeSet> mergeSets, Map<DoubleInt, Integer> inputMapping2MergeSetIndex, Genome genome)
    {
      this.tracks = null;
      this.mergeSets = mergeSets;
      this.inputMapping2MergeSetIndex = inputMapping2MergeSetIndex;
      this.genome = genome;
    }

    SymbolSource getMainSequenceFor(Chromosome c)
    {
      if(mergeSets == null)
      {
        // In track mode the merged genome is the first track's genome, so reference sequences come
        // from the first track.
        return tracks.get(0).getReferenceSequence(c);
      }
      else
      {
        return mergeSets.get(genome.indexOf(c)).getMainSequence();
      }
    }

    Genome getGenome()
    {
      return genome;
    }

    int getReferenceIndexFor(int readMappingObjectIndex, int mappingIndex)
    {
      if(inputMapping2MergeSetIndex == null)
      {
        // An identity check means a track sharing the merged genome object can keep its chromosome
        // indexes. Other compatible genomes are translated through getCompatibleChromosome.
        Genome localGenome = tracks.get(readMappingObjectIndex).getGenome();
        if(localGenome == genome)
        {
          return mappingIndex;
        }
        else
        {
          return genome.indexOf(genome.getCompatibleChromosome(localGenome.chromosome(mappingIndex)));
        }
      }
      else
      {
        // Every input position was added to the map in calculateMerge, either as an owner or as a
        // joined set, so this lookup finds a value before unboxing.
        return inputMapping2MergeSetIndex.get(DoubleInt.with(readMappingObjectIndex, mappingIndex));
      }
    }
  }


  /**
   * Represents one input reference sequence, identified by its input index and chromosome index.
   * The first set holding a sequence becomes the owner, and later sets with an identical sequence
   * are appended to its joinList.
   */
  private static final class MergeSet
  {
    private final int mappingObjectIndex;
    private final ReadMapping mapping;
    private final int mappingIndex;
    private final int referenceIndex;
    private List<MergeSet> joinList;
    /**
     * -1 marks the hash as not yet computed. A real hash of -1 is stored as 0, so a sequence is
     * never hashed twice.
     */
    private int hash = -1;

    MergeSet(int mappingObjectIndex, ReadMapping mapping, int mappingIndex, int referenceIndex)
    {
      this.mappingObjectIndex = mappingObjectIndex;
      this.mapping = mapping;
      this.mappingIndex = mappingIndex;
      this.referenceIndex = referenceIndex;
    }

    int getSequenceHash()
    {
      if(hash == -1)
      {
        hash = getSequenceHash(mapping.getMainSequence(mappingIndex));
        if(hash == -1)
        {
          hash = 0;
        }
      }

      return hash;
    }

    SymbolSource getMainSequence()
    {
      return mapping.getMainSequence(mappingIndex);
    }

    /**
     * Hashes are compared first so the full residue comparison runs only for likely matches. A
     * successful join records the other set and returns true.
     */
    boolean join(MergeSet other)
    {
      if(getSequenceHash() == other.getSequenceHash() && isSameSequence(getMainSequence(), other.getMainSequence()))
      {
        if(joinList == null)
        {
          joinList = new ArrayList<>();
        }
        joinList.add(other);
        return true;
      }
      else return false;
    }

    Iterable<MergeSet> getJoinedMergeSets()
    {
      return joinList==null ? Collections.<MergeSet>emptyList() : joinList;
    }

    /**
     * Only the first min(length, 1000) residues are hashed, so long sequences that share that
     * prefix collide and are told apart by isSameSequence.
     */
    private static int getSequenceHash(SymbolSource sequence)
    {
      int length = sequence.getLength();
      byte[] symbols = new byte[Math.min(length, 1000)];
      sequence.getResidueIterator().fill(symbols);
      return Arrays.hashCode(symbols);
    }
  }


  /**
   * A read group index of 0 means the match has no read group. Other values are 1-based, so index
   * 3 maps to readGroups.get(2).
   */
  static void cloneMatches(MatchConsumer matchConsumer, MatchList matchList, Activity activity) throws InterruptedException
  {
    int todo = matchList.getMatchCount();
    List<ReadGroup> readGroups = matchList.getReadGroups();
    int done = 0;
    for(ScatteredLocalAlignment match : matchList.getMatches())
    {
      int matchReadGroupIndex = match.getReadGroupIndex();
      ReadGroup readGroup;
      if(matchReadGroupIndex == 0)
      {
        readGroup = null;
      }
      else
      {
        readGroup = readGroups.get(matchReadGroupIndex - 1);
      }
      matchConsumer.addCloneOf(match, readGroup);

      // Cancellation and progress are checked once every 1024 matches, when done reaches 1024,
      // 2048 and so on, to keep per-match overhead low.
      if(((++done)&1023) == 0)
      {
        activity.checkStop();
        activity.setProgress((double)done/todo);
      }
    }
  }


  /**
   * Compares the residues in chunks of up to 10000. For a length of 25000 the chunks are 10000,
   * 10000 and 5000; the buffers are shrunk for the last chunk so fill reads only the remaining
   * residues and Arrays.equals compares exactly those. Equal-length empty sequences skip the loop
   * and count as the same.
   */
  private static boolean isSameSequence(SymbolSource seq1, SymbolSource seq2)
  {
    if(seq1.getLength() != seq2.getLength()) return false;

    int length = seq1.getLength();
    BulkByteIterator res1 = seq1.getResidueIterator();
    BulkByteIterator res2 = seq2.getResidueIterator();
    byte[] buf1 = new byte[Math.min(length, 10000)];
    byte[] buf2 = new byte[buf1.length];

    for(int done = 0 ; done < length ; )
    {
      int doHere = Math.min(length - done, buf1.length);
      if(doHere < buf1.length)
      {
        buf1 = new byte[doHere];
        buf2 = new byte[doHere];
      }
      res1.fill(buf1);
      res2.fill(buf2);

      if(!Arrays.equals(buf1, buf2))
      {
        return false;
      }

      done += doHere;
    }
    return true;
  }


  /**
   * Starts a child of the algorithm's own top-level activity, taking the given share of its
   * progress.
   */
  private Activity startActivity(OutputHandler handler, String status, double fraction) throws InterruptedException
  {
    return startChildActivity(getActivity(), handler, status, fraction);
  }


  /**
   * Checks for cancellation before posting the status, so a stopped run does not announce a new
   * step.
   */
  private Activity startChildActivity(Activity parent, OutputHandler handler, String status, double fraction) throws InterruptedException
  {
    parent.checkStop();
    handler.postStatus(status, this);
    Activity child = parent.getChildActivity(fraction);
    child.setCurrentActivity(status);
    return child;
  }

  /**
   * Ending an activity only sets its progress to 1.0.
   */
  private void endActivity(Activity activity)
  {
    activity.setProgress(1.0);
  }


  public String getName()
  {
    return "Merge Read Mappings";
  }


  public boolean isSuspendable()
  {
    return true;
  }


  /**
   * While the merge runs, alignment changes are denied for any object and any seeker.
   */
  public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker)
  {
    return Permissions.ALIGNMENT_CHANGE_ALIGNMENT;
  }


  public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker)
  {
    return Permissions.NO_PERMISSIONS;
  }


  public String getReason()
  {
    return "Read mapping merge in progress";
  }


  public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker)
  {
    return Permissions.NO_PERMISSIONS;
  }


  public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker)
  {
    return Permissions.NO_PERMISSIONS;
  }


  public String getClassKey()
  {
    return ID;
  }

  @Override public double getVersion()
  {
    return VERSION;
  }
}
