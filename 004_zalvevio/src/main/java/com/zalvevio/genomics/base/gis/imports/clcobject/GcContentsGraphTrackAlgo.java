/*
 * Builds a GC content graph track from a genome sequence track. The constructor wires one
 * SymbolTrack input channel and one GraphTrack output channel. The remaining overrides hand the
 * base class AbstractTrackCreatorStrategyAlgo four things: its parameter interpreter, a single GC
 * content strategy, the output channel description, and a per-chromosome split of the input.
 * postToChannel sends each finished track to the same channel that getTrackOutputDescription
 * names.
 */
package com.zalvevio.genomics.base.gis.imports.clcobject;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.genomics.base.gis.imports.clcobject.AbstractTrackCreatorStrategyAlgo;
import com.zalvevio.api.genomics.base.gis.imports.clcobject.TrackCreatorStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@NonExclusive(minThreads = 1, maxThreads = 1)
public final class GcContentsGraphTrackAlgo extends AbstractTrackCreatorStrategyAlgo
{

  public static long classVersionId = 1089715L;
  
  public static final ChannelDescription<SymbolTrack> genomeTrackChannel =
          ChannelDescription.create("Genome Track", SymbolTrack.class, "genome-track");
  public static final ChannelDescription<GraphTrack> gcContentsGraphChannel = ChannelDescription.create("GC Contents Graph Track", GraphTrack.class, "gc-contents-graph-track");

  public GcContentsGraphTrackAlgo(ApplicationContext context)
  {
    super(context);
    // Both channels come from the static descriptions, so getOutputChannel(gcContentsGraphChannel)
    // in postToChannel finds the output channel registered here.
    addInputChannel(genomeTrackChannel.createDefaultInputChannel());
    addOutputChannel(gcContentsGraphChannel.createDefaultOutputChannel());
  }

  @Override
  protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters)
  {
    return new CreateGcContentsGraphTrackParameters(parameters);
  }

  @Override
  public String getName()
  {
    return "Create GC Content Graph Track";
  }

  @Override
  protected void postToChannel(Track<?> outputTrack)
  {
    // The cast assumes every track the strategy produces is a GraphTrack; any other Track type
    // throws ClassCastException here.
    GraphTrack t = (GraphTrack) outputTrack;
    getOutputChannel(gcContentsGraphChannel).postOutputObject(t);
  }

  @Override
  protected ChannelDescription<? extends Track<?>> getTrackOutputDescription()
  {
    return gcContentsGraphChannel;
  }

  @Override
  protected List<TrackCreatorStrategy> getStrategies()
  {
    // Collections.singletonList is immutable, so callers cannot add strategies to the returned
    // list.
    return Collections.<TrackCreatorStrategy>singletonList(GcContentTrackCreators.gcContentTrackCreator);
  }

  protected Pair<Genome, List<ClcObject>> getGenomeFromInput(OutputHandler handler, KnownEndIteratorProvider<? extends ClcObject> input)
  {
    // Only the first input object is read, and it must be a SymbolTrack or the cast fails; any
    // further inputs are ignored.
    SymbolTrack genomeTrack = (SymbolTrack) input.iterator().next();
    Genome genome = genomeTrack.getGenome();
    List<ClcObject> contents = new ArrayList<ClcObject>(genome.size());
    // Tracklets are added in the genome's chromosome iteration order, so position i in contents
    // matches the i-th chromosome. The list is presized to genome.size() because there is one
    // entry per chromosome.
    for (Chromosome t: genome) {
      contents.add(genomeTrack.getTracklet(t));
    }
    return Pair.of(genome, contents);
  }

  @Override
  public String getClassKey()
  {
    return "gc_contents_graph_track";
  }

  @Override
  public double getVersion()
  {
    return 1.0;
  }
}
