/*
 * Merges a list of feature tracks on one genome into a single feature track. calculate collects
 * the inputs and calls mergeTracks. mergeTracks builds one MergeState holding the tracks, the
 * output builder, the progress activity and the temporary-object manager, then runs one
 * ChromosomeMergeItem per chromosome on a ParallelExecutor. Each work item adds its merged
 * tracklet to the shared builder through MergeState. After executeInParallel returns, the track is
 * finished with a type merged from all input track types. Open builders stay registered with
 * temporaries, and calculate disposes of whatever is still registered in its finally block.
 */
package com.zalvevio.genomics.base.gis;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.clc.util.parallel.ParallelExecutor;
import com.zalvevio.api.clc.util.parallel.WorkItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.genomics.base.gis.parameter.MergeAnnotationTracksParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Algorithm to merge several {@link FeatureTrack}'s into one.
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 6)
public class MergeAnnotationTracks extends Algo {
    
    
    public static final String NAME = "Merge Annotation Tracks";
    public static final String NAME_KEY = "merge_annotation_tracks_name";

  public static long serialVersionUID = 2019471975L;
  

  /**
   * Input channel for the feature tracks to merge; MERGED_CHANNEL carries the single merged
   * result.
   */
  public static final ChannelDescription<FeatureTrack> INPUT_CHANNEL =
        new ChannelDescription<FeatureTrack>("Annotation Tracks",
  "Annotation Tracks", FeatureTrack.class, "input-merge-annotation-tracks");
  
  public static final ChannelDescription<FeatureTrack> MERGED_CHANNEL =
        new ChannelDescription<FeatureTrack>("Merged Track",
  "Merged Track", FeatureTrack.class, "merged-merge-annotation-track");

  
  /**
   * Holds builders that are still open; whatever is registered is disposed at the end of
   * calculate, whether it succeeds or throws, so finished builders are deregistered first.
   */
  final TemporaryObjectManager temporaries = new TemporaryObjectManager();


  public MergeAnnotationTracks(ApplicationContext appContext, ClcLocalizable locale) {
    super(appContext, locale);
    addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
    addOutputChannel(MERGED_CHANNEL.createDefaultOutputChannel());
  }

  /**
   * Create an instance
   * @param appContext an application context instance.
   */
  public MergeAnnotationTracks(ApplicationContext appContext) {
    this(appContext, null);
  }
  
  /**
   * Uses the first input track as the reference: each further track must contain no variation
   * features, must satisfy a type spec built from the first track's type, and must lie on a genome
   * compatible with the first. Only the first problem is reported, because each check returns
   * after putting its message.
   */
  @Override
    public void checkParametersAndInput(Target<String> chk) {
        KnownEndIterator input = getInputObjectsIterator();
        // With no input the remaining checks are skipped.
        if (input.getElementCount() < 1) {
            chk.put("At least one annotation track required");
        } else {
            Track first = (Track) input.next();
            TrackType commonType = first.getTrackType();
            TrackSpec typeSpec = new TypeTrackSpec(commonType.getDescription(), commonType);
            Genome commonGenome = first.getGenome();
            while(input.hasNext()) {
                final Track track = (Track) input.next();
                if (((FeatureTrack) track).getFeatureTypes().contains(FeatureTypes.VARIATION)) {
                    chk.put("Variant tracks not allowed");
                    return;
                }
                if (! typeSpec.isSatisfied(track)) {
                    chk.put("Annotation tracks must be of same annotation type");
                    return;
                }
                if (! commonGenome.isCompatible(track.getGenome())) {
                    chk.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
                    return;
                }
           }
        }
    }
  
  @Override
    public String getName() {
        return getString(NAME_KEY, NAME);
    }
	
	@Override
    public String getClassKey() {
        return "merge_annotation_tracks";
    }
    
    @Override
    public double getVersion() {
        return 1.2;
    }

  @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters ap) {
        return new MergeAnnotationTracksParameters(ap);
    }
    
	
  @Override
    public void calculate(OutputHandler outputHandler, CallableExecutor executor) throws AlgoException, InterruptedException {
        Activity a = getActivity();
        // Reads all inputs in input order, which decides the output name and the track index order
        // used when features merge.
        List<FeatureTrack> tracks = new ArrayList<FeatureTrack>();
        KnownEndIterator i = getInputObjectsIterator();
        while (i.hasNext()) {
            tracks.add((FeatureTrack) i.next());
        }
        try {
            a.setCurrentActivity("Merging annotation tracks");
            // The merge gets 0.9 of this activity's progress; adding history and posting the
            // result finish the remainder.
            FeatureTrack merged = mergeTracks(tracks, a.getChildActivity(0.9));
            merged.startNoUndoBlock();
            merged.addHistory(AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(merged, this));
            merged.endNoUndoBlock();
            post(MERGED_CHANNEL, outputHandler, CreateList.of(merged));
            a.setProgress(1.0);
        } finally {
            // Runs even when merging throws, so builders left open by a stopped or failed run are
            // disposed.
            temporaries.disposeAll();
        }
    }

    
    /**
     * Requires at least one track, since the genome, the chromosome set and the output name all
     * come from tracks.get(0); the output name is the first track's name tagged with "merged".
     */
    public FeatureTrack mergeTracks(List<FeatureTrack> tracks, Activity activity) throws InterruptedException, AlgoException {     
        final MergeAnnotationTracksParameters parameters = 
            new MergeAnnotationTracksParameters(getParameters());
        final FeatureTrack firstTrack = tracks.get(0);
        final Genome genome = firstTrack.getGenome();
        final Set<Chromosome> chromosomes = genome.getChromosomes();
        String newTrackName = AlgoOutputNamingTools.createExtraTaggedName(firstTrack.getName(), "merged");
        final FeatureTrackBuilder builder = FactoryManager.getInstance().getTrackFactory()
                .createFeatureTrackBuilder(newTrackName, genome);
        temporaries.registerCleanupable(builder);
        // Collects the distinct input track types so FeatureTrackType.merge can derive the output
        // type from all of them.
        Set<FeatureTrackType> trackTypes = new HashSet<FeatureTrackType>();
        for (FeatureTrack t : tracks) {
            trackTypes.add((FeatureTrackType) t.getTrackType());
        }        
  
        final MergeState state = new MergeState(
      activity, chromosomes.size(), temporaries, 
      tracks, builder);
        // With no chromosomes no work item runs and the builder is finished without tracklets.
        if (chromosomes.size() > 0) {
      int threads = parameters.threadCount.get();
      // Threads are capped at one per chromosome, e.g. a setting of 6 on a genome with 3
      // chromosomes runs 3 threads.
      if (threads > chromosomes.size()) {
          threads = chromosomes.size();
      }
      new ParallelExecutor(chromosomes.size(), activity) {

          // The executor is given the chromosome count as its item count, and each created item
          // takes the next chromosome from this iterator.
          Iterator<Chromosome> i = chromosomes.iterator();

          @Override
          protected WorkItem createNextWorkItem() {
              WorkItem w = new ChromosomeMergeItem(state, i.next());
              if (!i.hasNext()) {
                  i = null;
              }
              return w;
          }

      }.executeInParallel("Mrg-annot-trx-", threads);
        }
        activity.setProgress(1.0);
        // Each work item added its tracklet through MergeState.addTracklet; the builder is
        // finished here and then deregistered, so disposeAll in calculate leaves it alone.
        FeatureTrack newTrack = builder.finish(FeatureTrackType.merge(trackTypes));
  temporaries.deregisterCleanupable(builder);
        return newTrack;
    }
  
  
  
  /**
   * Shared by all ChromosomeMergeItems of one run; every field is final and set in the
   * constructor, and the tracks are handed out as an unmodifiable list.
   */
  static final class MergeState {
      private final Activity activity;
      private final int chromosomeCount;
      private final TemporaryObjectManager temporaries;
      private final List<FeatureTrack> tracks;
      private final FeatureTrackBuilder builder;
      
      MergeState(
        Activity activity,
        int chromosomeCount,
        TemporaryObjectManager temporaries,
        List<FeatureTrack> tracks,
        FeatureTrackBuilder builder) {
          super();
          this.activity = activity;
          this.chromosomeCount = chromosomeCount;
          this.temporaries = temporaries;
          this.tracks = Collections.unmodifiableList(tracks);
          this.builder = builder;
      }
        
      /**
       * Gives each chromosome an equal share of the activity, e.g. 1/4 when the genome has four
       * chromosomes; only work items call it, and none run when the count is zero.
       */
      Activity nextActivity() {
          return activity.getChildActivity(1.0/chromosomeCount);
      }
      
      void registerBuilder(FeatureTrackletBuilder builder) {
          temporaries.registerCleanupable(builder);
      }
      
      void deregisterCleanup(Cleanupable c) {
          temporaries.deregisterCleanupable(c);
      }
      
      List<FeatureTrack> getTracks() {
          return tracks;
      }
      
      /**
       * Adds a finished chromosome tracklet to the output track builder;
       * ChromosomeMergeItem.flushResults calls it.
       */
      void addTracklet(FeatureTracklet t) {
          builder.add(t);
      }
      
  }
  
}
