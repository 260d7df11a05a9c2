/*
 * Sorts incoming sequence lists into output channels by their demultiplexing annotations. When
 * parameters are set, one output channel is built for each configured class key; calculate then
 * reads all inputs, turns the selected annotation values of each list into a channel class key,
 * and groups the lists by that key. Only after grouping ends are the groups posted, each to the
 * output channel whose class key matches exactly. parametersSet must run before calculate, or no
 * output channels exist and every group ends up unmatched.
 */
package com.zalvevio.genomics.base.workflow.multiplex;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputChannels;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.HideAlgoFromCommandLineTools;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.channel.DynamicChannelRuntimeAlgo;
import com.zalvevio.api.clc.base.workflow.control.DynamicChannels;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MultiPlexDistributeAlgo extends Algo
implements HideAlgoFromCommandLineTools, DynamicChannelRuntimeAlgo {

  public static long algoVersionUID = 8735305L;
  public static final String CLASS_KEY = "workflow_multiplex_distribute";
  public static final String INPUT_CHANNEL_CLASS_KEY = "sequences";
  public static final Class<NucleotideSequenceSource> CHANNEL_OBJECTS_TYPE = NucleotideSequenceSource.class;
  public static final String NAME = "Multiplex Distribute";
  public static final double VERSION = 1;

  /**
   * The only input channel; calculate still casts each input object to SequenceList.
   */
  public static final ChannelDescription<NucleotideSequenceSource> SEQUENCES_INPUT =
      ChannelDescription.create("Sequences", CHANNEL_OBJECTS_TYPE, INPUT_CHANNEL_CLASS_KEY);

  public MultiPlexDistributeAlgo(final ApplicationContext applicationContext) {
     super(applicationContext);
     addInputChannel(SEQUENCES_INPUT.createDefaultInputChannel());
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getClassKey() {
    return CLASS_KEY;
  }

  @Override
  public double getVersion() {
    return VERSION;
  }

  @Override
  protected MultiPlexDistributeParameters getInterpreter(AlgoParameters parameters) {
    return new MultiPlexDistributeParameters(parameters);
  }

  @Override
  public void calculate(final OutputHandler handler, final CallableExecutor objectModificationExecutor)
      throws AlgoException, InterruptedException {
    // Read barcodes
    Activity activity = getActivity();

    // Progress is split half for reading and grouping, half for posting.
    Activity readBarcodesActivity = activity.getChildActivity(0.5);
    // Every input is grouped before anything is posted, so a missing or bad annotation stops the
    // run before any output is sent.
    Map<String, Collection<SequenceList>> channelClassKeyToSequences = groupByDistributeColumn(readBarcodesActivity);

    // Post objects
    Activity postActivity = activity.getChildActivity(1 - 0.5);
    postObjects(channelClassKeyToSequences, postActivity);

    activity.setProgress(1);
  }

  /**
   * Go through the input sequences in <code>getInputObjectsIterator()</code>,
   * and group them by output channel, ie get the values of "Distribute by" and determine the output
   * channel class key for them. The {@code getOutputChannelClassKey} is used for this, by
   * translating the values to a "valid channel class key".
   */
  private Map<String, Collection<SequenceList>> groupByDistributeColumn(Activity activity) throws AlgoWarningException {
    activity.setCurrentActivity("Reading barcodes");
    // A LinkedHashMap keeps groups in the order their key was first seen, and posting follows that
    // order.
    final Map<String, Collection<SequenceList>> result = new LinkedHashMap<String, Collection<SequenceList>>();

    final MultiPlexDistributeParameters p = getInterpreter(getParameters());
    // Each index is either -1, for the demultiplexed name, or a zero-based position in the
    // "-"-separated barcode annotation; their order sets the order of parts in the key.
    final List<Integer> distributeBarcodeIndices = p.distributeBarcodeIndices.getAll();

    KnownEndIterator<? extends ClcObject> it = getInputObjectsIterator();
    while (it.hasNext()) {
      // A non-SequenceList input fails here with a ClassCastException.
      SequenceList sl = (SequenceList)it.next();
      // Now read each of the indices for that sequence and get the distribute by value
      final List<String> distributeValues = getDistributeValues(sl, distributeBarcodeIndices);
      // Determine the target channel
      String channelClassKey = getOutputChannelClassKey(distributeValues);
      // Lists that map to the same key share one collection, created on first sight.
      Collection<SequenceList> soFar = result.get(channelClassKey);
      if(soFar == null) {
        soFar = new ArrayList<SequenceList>();
        result.put(channelClassKey, soFar);
      }
      soFar.add(sl);
      activity.setProgress(it.getProgress());
    }
    return result;
  }

  private static List<String> getDistributeValues(final SequenceList sl, final List<Integer> distributeBarcodeIndices)
      throws AlgoWarningException {
    // Yields one value per index, in the same order as the indices, duplicates included.
    final List<String> distributeValues = new ArrayList<String>(distributeBarcodeIndices.size());
    for(int barcodeIndex : distributeBarcodeIndices) {
      // -1 is the same value as MultiPlexDistributeParameters.BARCODE_INDEX_WHEN_NAME.
      if(-1 == barcodeIndex) {
        // Special case - means the demultiplexed name
        final String nameValue = getAnnotationValueOrFail(sl, "Demultiplexed Name");
        distributeValues.add(nameValue);
      } else {
        final String barcodesConcatted = getAnnotationValueOrFail(sl, "Demultiplexed Barcode");
        // StringUtils.split drops empty tokens, so "ACGT--TTGA" and "ACGT-TTGA" both give [ACGT,
        // TTGA]; index 1 then picks TTGA, while index 2 fails with a warning.
        final String[] barcodes = StringUtils.split(barcodesConcatted, "-");
        if(barcodeIndex >= barcodes.length) {
          throw new AlgoWarningException("Sequence " + sl.getName() + " has " + barcodes.length + " barcodes (" + Arrays.asList(barcodes) + "), requested index " + barcodeIndex);
        }
        final String barcode = barcodes[barcodeIndex];
        distributeValues.add(barcode);
      }
    }
    return distributeValues;
  }

  private static String getAnnotationValueOrFail(SequenceList sl, final String annotationKey)
      throws AlgoWarningException {
    // The annotation must be present and a String; either failure ends the whole run with a
    // warning naming the sequence list.
    final Object annotationValue = sl.getAnnotation(annotationKey);
    if(annotationValue == null) {
      throw new AlgoWarningException("Sequence " + sl.getName() + " did not have annotation " + annotationKey);
    } else if(!(annotationValue instanceof String)) {
      throw new AlgoWarningException("Annotation " + annotationKey + " on " + sl.getName() + " is not a string: " + annotationValue);
    }
    return (String)annotationValue;
  }

  private void postObjects(Map<String, Collection<SequenceList>> channelClassKeyToSequences, Activity activity)
      throws AlgoWarningException {
    activity.setCurrentActivity("Posting objects");
    // Unmatched keys are gathered rather than thrown at once, so every matched group is still
    // posted and the warning lists all missing keys together.
    Collection<String> unmatchedChannelClassKeys = new ArrayList<String>();
    for(Map.Entry<String, Collection<SequenceList>> entry : channelClassKeyToSequences.entrySet()) {
      String channelClassKey = entry.getKey();
      OutputChannel<SequenceList> outputChannel = findOutputChannel(channelClassKey);
      if(outputChannel != null) {
        Collection<SequenceList> sequenceLists = entry.getValue();
        // Posted lists are flagged as forwarded objects, with intermediate move only.
        final OutputInfo outputInfo = OutputInfo.begin()
            // TODO: What about moving indexed?
            .objectForwardedOnlyMoveIntermediate()
            .finish();
        OutputChannels.postAll(outputChannel,
                               sequenceLists,
                               outputInfo);
      } else {
        unmatchedChannelClassKeys.add(channelClassKey);
      }
    }
    // Thrown only after all matched groups were posted; the message also lists every available
    // output channel key to help spot the mismatch.
    if(unmatchedChannelClassKeys.size() > 0) {
      Collection<? extends OutputChannel<? extends ClcObject>> outputChannels = getOutputChannels();
      Collection<String> channelClassKeys = new ArrayList<String>(outputChannels.size());
      for(OutputChannel<? extends ClcObject> channel : outputChannels) {
        channelClassKeys.add(channel.getClassKey());
      }
      throw new AlgoWarningException("Failed to find channels: " + unmatchedChannelClassKeys + "; had " + channelClassKeys);
    }
  }

  /**
   * The cast is unchecked; the channels were created for NucleotideSequenceSource, and the grouped
   * objects are SequenceLists.
   */
  @SuppressWarnings("unchecked")
  private OutputChannel<SequenceList> findOutputChannel(String channelClassKey) {
    Collection<? extends OutputChannel<? extends ClcObject>> outputChannels = getOutputChannels();
    for(OutputChannel<? extends ClcObject> channel : outputChannels) {
      // Exact, case-sensitive match; the first channel with that key wins.
      if(channelClassKey.equals(channel.getClassKey())) {
        return (OutputChannel<SequenceList>)channel;
      }
    }
    return null;
  }

  @Override
  protected void parametersSet() {
    // The base class handles its own parameter work before channels are added.
    super.parametersSet();

    MultiPlexDistributeParameters p = getInterpreter(getParameters());
    // Output channels depend only on the parameter values, so they are built here rather than in
    // calculate.
    buildOutputChannels(p);
  }

  private void buildOutputChannels(MultiPlexDistributeParameters p) {
    List<String> channelClassKeys = p.channelClassKeys.getAll();
    for (String channelClassKey : channelClassKeys) {
      // The channel's display name is its class key, so the names in the workflow match the
      // computed keys.
      String name =  channelClassKey;
      final ChannelDescription<NucleotideSequenceSource> description =
          ChannelDescription.create(name, CHANNEL_OBJECTS_TYPE, channelClassKey);
      final OutputChannel<NucleotideSequenceSource> channel = description.createDefaultOutputChannel();

      addOutputChannel(channel);
    }
  }

  /**
   * Convert distribute values to a "valid" channel class key, joining the parts with "_".
   */
  public static String getOutputChannelClassKey(List<String> distributeValues) {
    StringBuilder sb = new StringBuilder();
    for(String iterateValue : distributeValues) {
      // The separator goes only between parts, never before the first one.
      if(sb.length() > 0) {
        sb.append("_");
      }
      final String channelClassKey = DynamicChannels.toChannelClassKey(iterateValue);
      sb.append(channelClassKey);
    }
    return sb.toString();
  }

}
