package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Set;

@NonExclusive(minThreads = 1, maxThreads = 1)
public final class AnnotateWithNearbyGene extends Algo{
  public static final String ALGO_NAME = "Annotate with Nearby Gene Information";
  public static final double VERSION = 1.0;
  public static final String FIVE_PRIME_GENE = "5' gene";
  public static final String FIVE_PRIME_DISTANCE = "5' distance";
  public static final String THREE_PRIME_GENE = "3' gene";
  public static final String THREE_PRIME_DISTANCE = "3' distance";
  public static long SERIAL_ID = 3587088;

  public static final ChannelDescription<FeatureTrack> INPUT_TRACK_CHANNEL = new ChannelDescription<FeatureTrack>("Annotation Track", "Annotation Track", FeatureTrack.class, "input-annotate-nearby-gene");
  public static final ChannelDescription<FeatureTrack> OUTPUT_TRACK_CHANNEL = new ChannelDescription<FeatureTrack>("Annotated Track", "Annotated Track", FeatureTrack.class, "refined--annotate-nearby-gene");

  public AnnotateWithNearbyGene(ApplicationContext context) {
    super(context);
    addInputChannel(INPUT_TRACK_CHANNEL.createDefaultInputChannel());
    addOutputChannel(OUTPUT_TRACK_CHANNEL.createDefaultOutputChannel());
  }

  @Override
  public String getName() {
    return ALGO_NAME;
  }

  @Override
  public String getClassKey() {
    return "annotate_nearby_gene";
  }

  @Override
  public double getVersion() {
    return VERSION;
  }


  @Override
  protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
    return createParameters(parameters);
  }


  protected AnnotateWithNearbyGeneInformationParameters createParameters(AlgoParameters parameters) {
    return new AnnotateWithNearbyGeneInformationParameters(parameters);
  }

  @Override
  public void checkParametersAndInput(Target<String> target) {
    super.checkParametersAndInput(target);
    // calculate only reads the first input object.
    if(getInputObjectsCount() != 1) {
      target.put("Only one input object is allowed");
    }
  }

  @Override
  public void calculate(OutputHandler handler, CallableExecutor executor) throws AlgoException, InterruptedException {
    Activity activity = super.getActivity();
    FeatureTrack annotationTrack;
    {// Get the annotation track.
      final AnnotateWithNearbyGeneInformationParameters parameters = createParameters(getParameters());
      annotationTrack = (FeatureTrack) parameters.geneTrack.getClcObject(getApplicationContext());
    }

    FeatureTrack inputTrack = (FeatureTrack) getInputObjectsIterator().next();
    // Tracklets of both tracks are looked up by the input genome's chromosomes, so the genomes
    // must match.
    if(!(annotationTrack.getGenome().isCompatible(inputTrack.getGenome()))) {
      throw new AlgoException(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
    }//if

    final Set<Chromosome> chromosomes = inputTrack.getGenome().getChromosomes();

    final FeatureTrackBuilderWrapper builderWrapper = new FeatureTrackBuilderWrapper(inputTrack, AlgoOutputNamingTools.createExtraTaggedName(inputTrack.getName(), "Annotated"));

    for(Chromosome chro : chromosomes) {
      // The chromosomes share 90% of the progress; the final setProgress covers the rest.
      Activity act = activity.getChildActivity(0.9/chromosomes.size());
      checkStop();

      // One builder per chromosome; its finished tracklet goes into the wrapper, which builds the
      // output track under the tagged name.
      FeatureTrackletBuilder trackletBuilder = FactoryManager.getInstance().getTrackFactory().createFeatureTrackletBuilder(chro);
      FeatureTracklet inputTracklet       = inputTrack.getTracklet(chro);
      FeatureTracklet annotationTracklet  = annotationTrack.getTracklet(chro);

      annotateTracklet(inputTracklet, annotationTracklet, trackletBuilder, act);

      builderWrapper.add(trackletBuilder.finish());

    }// for all chromosomes

    FeatureTrack out = builderWrapper.build();

    // The history entry is added outside the undo stack.
    out.startNoUndoBlock();
    out.addHistory(AlgoHistoryTools.createEnrichedEntry(out, this));
    out.endNoUndoBlock();

    handler.postOutputObjects(out, this);
    postToChannel(OUTPUT_TRACK_CHANNEL, out);

    activity.setProgress(1.0);
  }

  /**
   * Walks through the input and annotation features of one chromosome and annotates each input
   * feature with the nearest 5' and 3' genes and their distances.
   *
   * @param inputTracklet The features that we want annotated.
   * @param annotationTracklet The annotation features.
   * @param trackletBuilder Where we put the result.
   * @param activity Used to stop the algo.
   * @throws InterruptedException
   */
  static void annotateTracklet(FeatureTracklet inputTracklet, FeatureTracklet annotationTracklet, FeatureTrackletBuilder trackletBuilder, Activity activity) throws InterruptedException {
    // The walk never rewinds either cursor, so it relies on both tracklets yielding features in
    // ascending position order.
    final TrackCursor inputCursor       = inputTracklet.getCursor();
    final TrackCursor annotationCursor  = annotationTracklet.getCursor();

    // If either tracklet is empty, nothing is added to the builder for this chromosome.
    if(annotationCursor.hasNext() && inputCursor.hasNext()) { // Make sure we have something that we can use.
      Feature previous              = null;
      Feature current               = (Feature) annotationCursor.next().get();
      Feature inputFeature          = new Feature((Feature) inputCursor.next().get()); // Work with a copy.

      while (annotationCursor.hasNext()) {
        // The feature still held in inputFeature is annotated and added after the loop.
        if(!inputCursor.hasNext()) {
          break;
        }
        // Advance current
        while (isEntirelyBefore(inputFeature, current)&&annotationCursor.hasNext()) {
          previous = current;
          current = (Feature) annotationCursor.next().get();
        }
        // Annotate input features until current lies before the input feature
        while (!isEntirelyBefore(inputFeature, current)&&inputCursor.hasNext()) {
          // previous stays null until the annotation cursor has advanced at least once, so the
          // first input features may get no 5' gene.
          if(previous!=null && isEntirelyBefore(inputFeature, previous)) { // If it is behind
            annotateFivePrime(previous, inputFeature);
          }

          if(!isEntirelyBefore(inputFeature, current)) { // If it is ahead
            annotateThreePrime(current, inputFeature);
          }

          // Add the annotated feature.
          trackletBuilder.add(inputFeature);
          activity.checkStop();
          inputFeature = new Feature((Feature) inputCursor.next().get()); // We work with a copy
        }
      }

      // Advance current
      while (isEntirelyBefore(inputFeature, current)&&annotationCursor.hasNext()) {
        previous = current;
        current = (Feature) annotationCursor.next().get();
      }

      // With annotations left, each input feature gets the enclosing pair: previous as 5' gene and
      // current as 3' gene.
      if(annotationCursor.hasNext()) {
        while (inputCursor.hasNext()) {
          if(previous!=null && isEntirelyBefore(inputFeature, previous)) { // If it is behind
            annotateFivePrime(previous, inputFeature);
          }

          if(!isEntirelyBefore(inputFeature, current)) { // If it is ahead
            annotateThreePrime(current, inputFeature);
          }

          // Add the annotated feature.
          trackletBuilder.add(inputFeature);
          activity.checkStop();
          inputFeature = new Feature((Feature) inputCursor.next().get()); // We work with a copy
        }

        if(previous!=null && isEntirelyBefore(inputFeature, previous)) { // If it is behind
          annotateFivePrime(previous, inputFeature);
        }

        if(!isEntirelyBefore(inputFeature, current)) { // If it is ahead
          annotateThreePrime(current, inputFeature);
        }
      } else {
        // No more annotations: the last gene is the 5' gene of all remaining input features.
        while (inputCursor.hasNext()) {
          annotateFivePrime(current, inputFeature);

          // Add the annotated feature.
          trackletBuilder.add(inputFeature);
          activity.checkStop();
          inputFeature = new Feature((Feature) inputCursor.next().get()); // We work with a copy
        }
        annotateFivePrime(current, inputFeature);
      }

      // Add the last annotated feature.
      trackletBuilder.add(inputFeature);
    }// There was something work with

    activity.setProgress(1.0);
  }

  /**
   * Checks if the annotation feature lies before the start of the input feature. For annotations on the
   * minus strand the end position is compared, otherwise the start position.
   *
   * @param inputFeature The feature that gets the new annotations.
   * @param annotation The feature whose information is used to annotate inputFeature.
   * @return Returns true if the annotation lies before the start of inputFeature.
   */
  static boolean isEntirelyBefore(Feature inputFeature, Feature annotation) {
    // Strict comparisons, so an annotation starting at the same position as the input feature is
    // never "before" it. On the minus strand the annotation counts as before only once it has
    // ended before the input starts.
    if(annotation.getRegion().getStrand().equals(Region.STRAND_MINUS)) { // If it is on the minus strand, compare the ending.
      return annotation.getRegion().getLastPos().getMax() < inputFeature.getRegion().getFirstPos().getMin();
    } else { // if it is plus or unstranded.
      return annotation.getRegion().getFirstPos().getMin() < inputFeature.getRegion().getFirstPos().getMin();
    }
  }

  /**
   * Adds the 3' gene name and the distance to it as annotations of the input feature.
   * @param annotation The 3' gene, may be null.
   * @param inputFeature The feature that gets annotated.
   */
  static void annotateThreePrime(Feature annotation, Feature inputFeature) {
    if(null != annotation) {
      // Gap from the input's end to the annotation's start, clamped to 0 when they overlap. Input
      // ending at 150 and a gene starting at 170 give 20; a gene starting at 140 gives -10, stored
      // as 0.
      int anDistance = annotation.getRegion().getFirstPos().getMin() - inputFeature.getRegion().getLastPos().getMax();

      inputFeature.addAnnotation(THREE_PRIME_GENE, annotation.getName());
      inputFeature.addAnnotation(THREE_PRIME_DISTANCE, anDistance > 0 ? anDistance : 0); // Update the distance.
    }// else there is nothing to annotate.
  }

  /**
   * Adds the 5' gene name and the distance to it as annotations of the input feature.
   * @param annotation The 5' gene, may be null.
   * @param inputFeature The feature that gets annotated.
   */
  static void annotateFivePrime(Feature annotation, Feature inputFeature) {
    if(null != annotation) {
      // Gap from the annotation's end to the input's start, clamped to 0 on overlap. A gene ending
      // at 450 and input starting at 500 give 50.
      int anDistance = inputFeature.getRegion().getFirstPos().getMin() - annotation.getRegion().getLastPos().getMax();

      inputFeature.addAnnotation(FIVE_PRIME_GENE, annotation.getName());
      inputFeature.addAnnotation(FIVE_PRIME_DISTANCE, anDistance > 0 ? anDistance : 0); // Update the distance.
    }// else there is nothing to annotate.
  }
}
