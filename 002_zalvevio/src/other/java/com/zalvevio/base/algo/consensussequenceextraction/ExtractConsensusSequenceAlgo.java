/*
 * Computes consensus sequences for every input and collects them into one SequenceList. calculate
 * turns each input into a SequenceMapping and hands it to ConsensusCalculator together with a
 * shared list builder. A MatchTrack with a suitable selection is narrowed to one chromosome and
 * region, and a plain Sequence is wrapped. Once all inputs are done, it removes the empty
 * consensus sequences and reports them. It then names the list, attaches a history entry and posts
 * the list to the output channel. The track selection, region and output name are read only during
 * calculate, so their setters must be called before it.
 */
package com.zalvevio.base.algo.consensussequenceextraction;

import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceMappingTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.List;

/**
 * Algorithm for extracting consensus/reference sequences.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class ExtractConsensusSequenceAlgo extends Algo
{
  /**
   * See {link com.zalvevio.api.base.algorithm.Algo#getGroup}.
   */
  public static final String PLUGIN_GROUP = "free";

  /**
   * See {link com.zalvevio.api.base.algorithm.Algo#getVersion}.
   */
  public static final Double VERSION = 0.5;

  /**
   * See {link com.zalvevio.api.base.algorithm.Algo#getClassKey}.
   */
  public static final String CLASS_KEY = "consensus_sequence_extraction";

  public static long SERIAL_VERSION_UID = 3462679401372179226L;

  /** Maximum number of empty consensus sequences named individually in the history comment. */
  public static final int MAX_LISTED_EMPTY = 5;


  /**
   * Optional selection; when it is a non-empty single interval and the input is a MatchTrack, only
   * that chromosome and region are used.
   */
  private TrackSelection<?> trackSelection = null;
  /**
   * Region passed to ConsensusCalculator, null when unset. When the track selection is used, it is
   * overwritten with the selection's region and stays that way for later inputs.
   */
  private Region region = null;


  public void setTrackSelection(TrackSelection<?> trackSelection)
  {
    this.trackSelection = trackSelection;
  }


  public void setRegion(Region region)
  {
    this.region = region;
  }


  /**
   * Defines description of channel name and laboratory book key etc
   */
  public static final ChannelDescription<SequenceMappingObject> INPUT_CHANNEL =
      new ChannelDescription<SequenceMappingObject>("Sequence mapping",
          "Extract Consensus Sequence Workflow element input channel",
          SequenceMappingObject.class,
          "consensus_sequence_extraction_input");

  /**
   * Defines description of channel name and laboratory book key etc
   */
  public static final ChannelDescription<SequenceList> OUTPUT_CHANNEL =
      new ChannelDescription<SequenceList>("Consensus sequences",
          "Extract Consensus Sequence Workflow element output channel",
          SequenceList.class,
          "consensus_sequence_extraction_output");

  /* ====================== Internal parameters ================ */
  private String outputName = "";


  /**
   * Creates the algorithm and registers its input and output channels.
   *
   *
   * @param context an ApplicationContext used for accessing application
   * specific information.
   */
  public ExtractConsensusSequenceAlgo(ApplicationContext context)
  {
    super(context);

    addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
    addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
  }


  @Override
  protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters)
  {
    return new ExtractConsensusSequenceParameterInterpreter(parameters);
  }


  /**
   * See {link com.zalvevio.api.base.algorithm.Algo#getName}.
   */
  @Override
  public String getName()
  {
    return "Extract Consensus Sequence";
  }


  /**
   * See {link com.zalvevio.api.base.algorithm.Algo#getClassKey}.
   */
  @Override
  public String getClassKey()
  {
    return CLASS_KEY;
  }


  /**
   * See {link com.zalvevio.api.base.algorithm.Algo#getVersion}.
   */
  public double getVersion()
  {
    return VERSION;
  }

  @Override
  public void calculate(OutputHandler handler, CallableExecutor executor) throws AlgoException,
      InterruptedException
  {
    Activity activity = getActivity();
    // The cast holds because getInterpreter always returns this interpreter type.
    ExtractConsensusSequenceParameterInterpreter pi =
        (ExtractConsensusSequenceParameterInterpreter) getInterpreter(getParameters());
    KnownEndIterator inputObjectsIterator = getInputObjectsIterator();

    // One builder gathers the results of all inputs; each ConsensusCalculator.calculate call adds
    // to it.
    final SequenceListBuilder slb = FactoryManager.getInstance().
        getSequenceListFactory().createBuilder();
    while (inputObjectsIterator.hasNext())
    {
      ClcObject inputObject = (ClcObject) inputObjectsIterator.next();
      // Each input gets an equal share of progress (four inputs get 0.25 each) and a
      // "position/count" label.
      final Activity subActivity = activity.getChildActivity(1.0/inputObjectsIterator.getElementCount());
      subActivity.setCurrentActivity(
          inputObjectsIterator.getPosition()+"/"+inputObjectsIterator.getElementCount());
      try
      {
        SequenceMapping mapping;
        if (inputObject instanceof SequenceMappingObject)
        {
          // The selected-mapping path needs a MatchTrack and a non-empty, single-interval
          // selection; any other mapping object is used whole.
          if (inputObject instanceof MatchTrack && trackSelection != null &&
              !trackSelection.isEmpty() && trackSelection.getRegion().isSingleInterval())
          {
            // asSelectedMapping may still return the whole track mapping, but the region is taken
            // from the selection either way.
            mapping = asSelectedMapping((MatchTrack)inputObject, trackSelection);
            region = trackSelection.getRegion();
          }
          else
          {
            SequenceMappingObject mappingObject = (SequenceMappingObject) inputObject;
            mapping = mappingObject.asSequenceMapping();
          }
        } else if (inputObject instanceof Sequence) {
          // A plain Sequence is wrapped as a mapping; the continue skips the shared calculate call
          // below so it is not computed twice.
          ConsensusCalculator.calculate(SequenceMappingTools.asSequenceMapping((Sequence) inputObject),
              this.region, pi, subActivity, slb, handler, this);
          continue;
        } else if (!(inputObject instanceof SequenceMapping)) {
          // Input that is neither a mapping object, a sequence nor a SequenceMapping stops the
          // whole run.
          throw new AlgoException("Could not handle intput type " + inputObject.getClassKey());
        } else {
          // plain sequence mappings are skipped
          continue;
        }
        ConsensusCalculator.calculate(mapping, this.region, pi,
            subActivity, slb, handler, this);
      } catch (ConsensusCalculator.ConsensusException ex) {
        // A consensus failure on any input aborts the whole run with the same message.
        throw new AlgoException(ex.getMessage());
      } catch (InterruptedException e) {
        slb.cleanup();
        // if interrupted, undo the modifications that have been made.
        throw e;
      }
    }

    // - - - - - - - - C L E A N U P - - - - - - - - - //
    //
    // Remove sequences without consensus and report each of them in the status.

    SequenceList sequenceList = slb.finish();
    // The builder is cleaned up right after finish, once the list exists.
    slb.cleanup();
    
    String message = "";

    // Positions in sequenceList, collected in ascending order.
    List<Integer> emptyConsensesIndices = CreateList.of();

    List<BasicSequence> consensusSeqs = sequenceList.asIoListofBasicSequences();
    // find the empty ones and report back with a message.
    for (int i = 0; i < consensusSeqs.size(); i++)
    {
      BasicSequence bs =  consensusSeqs.get(i);
      if (bs.getLength() == 0){
        emptyConsensesIndices.add(i);
        String name = bs.getName();
        // Drops the 10-character " consensus" suffix for display, so "sample1 consensus" becomes
        // "sample1".
        if (name.endsWith(" consensus")) name = name.substring(0, name.length()-10);
        handler.postStatus("Consensus empty for " + name, this);
      }
    }

    // More than MAX_LISTED_EMPTY (5) empty results produce a count-only comment, for example
    // "Consensus empty for 6 sequence mappings."; otherwise each one gets its own line.
    if (emptyConsensesIndices.size() > MAX_LISTED_EMPTY){
      message = "Consensus empty for " + emptyConsensesIndices.size() + " sequence mappings.";
    } else {

      for (int idx : emptyConsensesIndices){
        // These indices are still valid here because the removal happens afterwards.
        String name = sequenceList.getSequence(idx).getName();
        if (name.endsWith(" consensus")) name = name.substring(0, name.length()-10);
        String space = "Consensus empty for " + name;
        message += space + "\n";
      }
    }

    // now delete them from the sequence list.
    if (!emptyConsensesIndices.isEmpty()){
      // All empty sequences are removed in one call after their names have been read.
      int[] intArray = ArrayTools.toIntArray(emptyConsensesIndices);
      sequenceList.removeElmAt(intArray);
      handler.postMessage("Consensus empty for " + intArray.length + " sequence mappings.", this);
    }

    try
    {
      sequenceList.startNoUndoBlock();
      // The name is set inside a no-undo block, as the history entry is.
      sequenceList.setName(buildResultName());
      sequenceList.endNoUndoBlock();
      // The history comment is the message built above; it is empty when no consensus was empty.
      addHistoryEntry(sequenceList, pi, message);
      postToChannel(OUTPUT_CHANNEL, sequenceList);

      // The list reaches the output channel even when empty; only posting it as output objects is
      // skipped.
      if (sequenceList.size() == 0){
        // edge condition resulting from filtering empty consensses.
        handler.postStatus(getName() + " result was empty!", this);
        handler.postMessage(getName() + " result was empty!", this);
      } else {
        handler.postMessage(sequenceList.size()+" consensus sequences produced in total.", this);
        handler.postOutputObjects(sequenceList, this);
      }

    } catch (ConsensusCalculator.ConsensusException ex) {
      throw ex;
    }
  }

  /**
   * The passed selection, not the track's own, chooses the chromosome; a track without its own
   * selection is used whole.
   */
  private static SequenceMapping asSelectedMapping(MatchTrack track,
      TrackSelection<?> selection)
  {
    return track.getSelection() == null
        ? track.asSequenceMapping()
        : new SelectedTrackMapping(track, selection);
  }


  public void setOutputName(String outputName)
  {
    this.outputName = outputName;
  }


  /**
   * With no explicit name, several inputs give "Multiple input (3) consensuses", and a single
   * input gives its name plus " consensus".
   */
  private String buildResultName()
  {
    if ("".equals(outputName))
    {
      return getInputObjectsCount() > 1 ?
          "Multiple input (" + getInputObjectsCount() + ") consensuses" :
          ((ClcObject)getInputObjectsIterator().next()).getName() + " consensus";
    }
    return outputName;
  }


  /**
   * Records this algorithm, its input objects and the relevant parameters on the result, with the
   * given message as the comment, inside a no-undo block.
   */
  private void addHistoryEntry(ClcObject resultObject, ExtractConsensusSequenceParameterInterpreter pi,
      String message) throws InterruptedException
  {
    resultObject.startNoUndoBlock();
    HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(resultObject, this);
    entry.setComment(message);
    pi.enrichHistoryEntryWithRelevantParameters(entry, getApplicationContext(),
        (ClcObject[]) CreateList.from(getInputObjectsIterator()).toArray(new ClcObject[getInputObjectsCount()]));
    resultObject.addHistory(entry);
    resultObject.endNoUndoBlock();
  }


}
