/*
 * Imports tracks from files named in the parameters, sorts each created track onto one of five
 * typed output channels, and records a history entry for it. calculate reads ImportTrackParameters
 * and, when the key track holds an object, takes the genome and key annotations from its first
 * object. It then lets TracksImporter parse the files. OutputMessenger forwards the importer's
 * messages to the handler and remembers whether any was sent. An empty result ends in a
 * type-specific message unless the importer already posted one. The importedTracks set, filled in
 * calculate, tells buildHistoryEntry which objects get a comment with feature counts and the
 * parser's skipped-line count.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.gis.imports.ImportTrackParameters;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.base.algo.gis.imports.TracksImporter;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@NonExclusive(minThreads = 1, maxThreads = 1)
public class ImportTracks extends Algo implements NoInputAlgo {

  public static long serialVersionUID = 6698341617521579771L;
  
  public static final ChannelDescription<VariantTrack> variantTracks = new ChannelDescription<VariantTrack>("Variant Tracks", "Variant Tracks", VariantTrack.class, "variant-tracks");
  public static final ChannelDescription<FeatureTrack> featureTracks = new ChannelDescription<FeatureTrack>("Feature Tracks", "Feature Tracks", FeatureTrack.class, "feature-tracks");
  public static final ChannelDescription<com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack> symbolTracks = new ChannelDescription<com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack>("Symbol Tracks", "Symbol Tracks", com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack.class, "symbol-tracks");
  public static final ChannelDescription<GraphTrack> graphTracks = new ChannelDescription<GraphTrack>("Graph Tracks", "Graph Tracks", GraphTrack.class, "graph-tracks");
  public static final ChannelDescription<BandTrack> bandTracks = new ChannelDescription<BandTrack>("Band Tracks", "Band Tracks", BandTrack.class, "band-tracks");
  
  /**
   * An insertion-ordered set; it must be filled before buildHistoryEntry runs for a track,
   * otherwise that track's history gets no comment.
   */
  private final Set<Track<?>> importedTracks = new LinkedHashSet<Track<?>>();
  /**
   * Kept as a field so buildHistoryEntry can read the skipped-line count left by createTracks.
   */
  private final TracksImporter parser = new TracksImporter();

  /**
   * There are no input channels; inputs come only from the parameters read in calculate.
   */
  public ImportTracks(ApplicationContext ctx) {
    super(ctx);
    addOutputChannel(variantTracks.createDefaultOutputChannel());
    addOutputChannel(featureTracks.createDefaultOutputChannel());
    addOutputChannel(symbolTracks.createDefaultOutputChannel());
    addOutputChannel(graphTracks.createDefaultOutputChannel());
    addOutputChannel(bandTracks.createDefaultOutputChannel());
  }

  protected AlgoParametersInterpreter getInterpreter(AlgoParameters pars) { 
    return new ImportTrackParameters(pars); 
  }

  /**
   * Every entry carries all parameters. Only tracks from this run's import get the extra comment:
   * feature tracks report a count formatted with "%,d" (1234 becomes "1,234"), and other tracks
   * say "Imported track".
   */
  public HistoryEntry buildHistoryEntry(ClcObject object) {
    HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(object, this);
    ImportTrackParameters ps = new ImportTrackParameters(getParameters());
    ps.enrichHistoryEntryWithAllParameters(entry, getApplicationContext());
    if(!importedTracks.isEmpty() && importedTracks.contains(object)) {
      Track<?> t = (Track<?>)object;
      StringBuilder sb = new StringBuilder();    
      if(t instanceof FeatureTrack) {
        FeatureTrack ft = (FeatureTrack)t;
        sb.append("Imported " + StringTools.getCountString(countFeatures(ft), 
                     t.getTrackType().getName() + " annotation", "%,d"));
      }
      else {
        sb.append("Imported track");
      }
      // The count is read from the single parser, so every track of one run shows the same
      // skipped-line figure.
      int skipped = parser.getNumberOfSkippedLines();
      if(skipped > 0) {
        sb.append(" (skipped " + StringTools.getCountString(skipped, "line", "%,d") + ")");
      }
      entry.setComment(sb.toString());
    }
    return entry;
  }
  
  public String getName() {
    return "Import Tracks from File";
  }

  public void calculate(final OutputHandler handler, CallableExecutor executor) throws AlgoException, InterruptedException {
    ImportTrackParameters params = getImportParameters();
    
    // Parsing is weighted 0.75 of the whole activity, and its name is also posted as a status.
    Activity activity = startActivity("Parsing files", handler, 0.75);
    
    ImportTrackParameters.FileImportType importType = params.getImportType();
    List<ClcObject> clcObjects = params.keyTrack.getClcObjects(getApplicationContext());
    Genome genome = null;
    SymbolTrack keyAnnotations = null;
    // Only the first object of the key track is used and cast to SymbolTrack; without one, genome
    // and keyAnnotations stay null and are passed on as null.
    if(clcObjects != null && clcObjects.size() > 0){
      SymbolTrack annotationTrackFromKey = (SymbolTrack)clcObjects.get(0);
      keyAnnotations = annotationTrackFromKey;
      genome = annotationTrackFromKey.getGenome();
    }
    boolean useBatchMode =  params.getBatchMode();
    OutputMessenger messenger = new OutputMessenger(handler);
    List importObjects = params.getImportObjects();

    List<Track<?>> tracks = parser.createTracks(activity, importType, genome, importObjects,
                                          null, messenger, keyAnnotations, useBatchMode);
    activity.setProgress(1);
    activity.setCurrentActivity("Creating output");

    // Covers both a null and an empty result from createTracks.
    if (tracks == null || tracks.isEmpty()) {
      // If the importer already explained the failure through the messenger, no second message is
      // posted.
      if (messenger.hasMessagePosted()) {
        return;
      }

      final String fallbackMessage;
      switch(importType){
      case VCF:
        fallbackMessage = "No variants found.";
        break;
      case FASTA:
        fallbackMessage = "Could not import sequence track.";
        break;
      default:
        fallbackMessage = "No annotations found for the selected genome. Chromosomes in the input files must be named as the chromosomes in your genome.";
        break;
      }
      handler.postMessage(fallbackMessage, this);
      return;
    }
    // Must come before the loop below, because buildHistoryEntry checks this set to decide on the
    // comment.
    importedTracks.addAll(tracks);
    List<VariantTrack> variantTracks = CreateList.of();
    List<FeatureTrack> featureTracks = CreateList.of();
    List<com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack> symbolTracks = CreateList.of();
    List<GraphTrack> graphTracks = CreateList.of();
    List<BandTrack> bandTracks = CreateList.of();
    // The first matching instanceof test decides the channel, so reordering the tests could move a
    // track that matches more than one type.
    for (Track<?> track : tracks) {
      track.startNoUndoBlock();
      track.addHistory(buildHistoryEntry(track));
      track.endNoUndoBlock();
      if (track instanceof VariantTrack) {
        variantTracks.add((VariantTrack)track);
      }
      else if (track instanceof com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack) {
        symbolTracks.add((com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack)track);
      } 
      else if (track instanceof FeatureTrack) {
        featureTracks.add((FeatureTrack)track);
      }
      else if (track instanceof GraphTrack) {
        graphTracks.add((GraphTrack)track);    
      }    
      else if (track instanceof BandTrack) {
        bandTracks.add((BandTrack)track);
      }
      else {
        throw new AlgoException("Unknown track type '" + track.getTypeName() + "' created by Import Tracks!"); 
      }
    }

    // All five lists are posted, including empty ones.
    post(ImportTracks.variantTracks, handler, variantTracks);
    post(ImportTracks.symbolTracks, handler, symbolTracks);
    post(ImportTracks.featureTracks, handler, featureTracks);
    post(ImportTracks.graphTracks, handler, graphTracks);
    post(ImportTracks.bandTracks, handler, bandTracks);
  }
  
  private final class OutputMessenger implements AlgoMessenger {
    
    private final OutputHandler handler;
    /**
     * Set on the first postMessage and never cleared; calculate reads it to decide whether to post
     * the fallback message.
     */
    private final AtomicBoolean messagePosted = new AtomicBoolean(false);
    public OutputMessenger(OutputHandler handler) {
      this.handler = handler;
    }

    boolean hasMessagePosted() { return messagePosted.get(); }
    public void postMessage(String s) {
      messagePosted.set(true);
      handler.postMessage(s, ImportTracks.this);
    }

    public void postStatus(String s) {
      handler.postStatus(s, ImportTracks.this);      
    }

    public void postObjects(List<? extends ClcObject> s, OutputPostingInfo info)
        throws AlgoException, InterruptedException {
      handler.postOutputObjects(s, ImportTracks.this, info);
    }
  }

  /**
   * Sums getFeatureCountIfKnown over every chromosome of the track's genome; chromosomes with 10,
   * 20 and 5 features give 35.
   */
  private int countFeatures(FeatureTrack ft) {
    int count = 0;
    Genome genome = (Genome)ft.getGenome();
    for (Iterator<Chromosome> it = genome.iterator(); it.hasNext();) {
      Chromosome chromosome = (Chromosome)it.next();
      count += ft.getTracklet(chromosome).getFeatureCountIfKnown().intValue();
    }

    return count;
  }

  /**
   * Builds a new interpreter over the current parameters on each call.
   */
  private ImportTrackParameters getImportParameters() {
    return new ImportTrackParameters(getParameters());
  }

  /**
   * Returns a child measurer of the given weight and also posts the name as a status and sets it
   * as the current activity.
   */
  private Activity startActivity(final String name, OutputHandler handler, double size) {
    Activity act = getChildMeasurer(size);
    handler.postStatus(name, this);
    setCurrentActivity(name);
    return act;
  }

  @Override
  public String getClassKey() {
    return "import_tracks";
  }

  @Override
  public double getVersion() {
    return 1.6;
  }
}
