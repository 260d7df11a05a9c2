/*
 * Builds mapping graph tracks from a read mapping track, one output track per mapping statistic
 * the user selected. The constructor wires a MatchTrack input channel and a GraphTrack output
 * channel. getStrategies turns the selected statistics into strategies, and getGenomeFromInput
 * splits the input track into one tracklet per chromosome. postToChannel routes every resulting
 * track to the output channel that getTrackOutputDescription also reports.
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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.genomics.base.gis.imports.clcobject.AbstractTrackCreatorStrategyAlgo;
import com.zalvevio.api.genomics.base.gis.imports.clcobject.TrackCreatorStrategy;
import com.zalvevio.api.genomics.base.gis.parameter.CreateMappingGraphTracksParameters;
import com.zalvevio.api.genomics.base.gis.parameter.MappingStats;

import java.util.ArrayList;
import java.util.List;

@NonExclusive(minThreads = 1, maxThreads = 1)
public final class MappingGraphTracksAlgo extends AbstractTrackCreatorStrategyAlgo
{

  public static long classVersionId = 4493017819420825455L;
  
  public static final ChannelDescription<MatchTrack> readsTrackChannel =
          ChannelDescription.create("Reads Track", MatchTrack.class, "reads-track");
  public static final ChannelDescription<GraphTrack> mappingGraphChannel = ChannelDescription.create("Mapping Graph Track", GraphTrack.class, "mapping-graph-track");

  public MappingGraphTracksAlgo(ApplicationContext context)
  {
    super(context);
    addInputChannel(readsTrackChannel.createDefaultInputChannel());
    addOutputChannel(mappingGraphChannel.createDefaultOutputChannel());
  }

  @Override
  public String getName()
  {
    return "Create Mapping Graph Tracks";
  }

  @Override
  protected void postToChannel(Track<?> outputTrack)
  {
    // Every strategy used here must yield a GraphTrack; any other Track type fails this cast with
    // ClassCastException.
    GraphTrack t = (GraphTrack) outputTrack;
    getOutputChannel(mappingGraphChannel).postOutputObject(t);
  }

  @Override
  protected ChannelDescription<? extends Track<?>> getTrackOutputDescription()
  {
    return mappingGraphChannel;
  }
  
  @Override
  protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters)
  {
    return new CreateMappingGraphTracksParameters(parameters);
  }

  @Override
  protected List<TrackCreatorStrategy> getStrategies()
  {
    List<TrackCreatorStrategy> strategies = new ArrayList<TrackCreatorStrategy>();
    // The parameters are read again from getParameters() on each call instead of being kept in a
    // field, so the strategy list reflects the current settings.
    CreateMappingGraphTracksParameters parameters = new CreateMappingGraphTracksParameters(getParameters());
    // There is one strategy per selected statistic, in the order getSelectedMappingStats returns
    // them; with nothing selected the list is empty.
    for (MappingStats mappingStats : parameters.getSelectedMappingStats()) {
      strategies.add(MappingStatsTrackCreators.createStrategy(mappingStats));
    }
    return strategies;
  }

  @Override
  protected Pair<Genome, List<ClcObject>> getGenomeFromInput(OutputHandler handler, KnownEndIteratorProvider<? extends ClcObject> input)
  {
    // Only the first input object is used, and it must be a MatchTrack; the genome comes from that
    // track itself.
    MatchTrack matchTrack = (MatchTrack) input.iterator().next();
    Genome genome = matchTrack.getGenome();
    List<ClcObject> contents = new ArrayList<ClcObject>(genome.size());
    // Iterating the genome keeps contents aligned with it: entry i is the tracklet of the i-th
    // chromosome, and the list is presized to the chromosome count.
    for (Chromosome t: genome) {
      contents.add(matchTrack.getTracklet(t));
    }
    return Pair.of(genome, contents);
  }
  @Override
  public String getClassKey()
  {
    return "mapping_graph_tracks";
  }

  @Override
  public double getVersion()
  {
    return 1.5;
  }
}
