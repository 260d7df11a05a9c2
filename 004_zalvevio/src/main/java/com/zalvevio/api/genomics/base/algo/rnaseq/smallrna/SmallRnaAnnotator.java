package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListSearcher;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.api.genomics.base.io.rnaseq.smallrna.SmallRnaMatch;
import com.zalvevio.api.genomics.base.io.rnaseq.smallrna.SmallRnaMatchScorer;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaAnnotatedExperimentBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaAnnotatedSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaAnnotatedSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaGroupedSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;
import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;

import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the annotation functions of the combined {@link SmallRnaAnnotateAlgo}.
 *
 * @see #postOutput(OutputHandler, SmallRnaAnnotateAlgo, Activity)
 * @see #annotateSampleRow(SmallRnaSample, String, int)
 * @see #setInput(ClcObject, Activity)
 *
 */

public class SmallRnaAnnotator extends AbstractSmallRnaSampleAnnotator {
  //
  // flags
  //
  private final boolean createAnnotatedSample;
  // if true: create sample with matched rows
  private final boolean createUnannotatedSample;
  // if true: create sample with unmatched rows

  /**
   * Searcher on the list of matches in {@link #matches}.
   *
   * Each entry contains a feature id together with the indices of one or more matches in {@link #matches}.
   *
   * The list is build from the contents of {@link #matches} in the constructor and then cleared in
   * {@link #cleanup}.
   *
   * @see #search
   *
   */
  private final IoListSearcher<Data> searcher;
  //
  // references relevant for the input given in setInput()
  //
  private Experiment experiment;   // != null if an experiment is currently being annotated
  private ExperimentalSample lastSample;   // the last sample of experiment, != null if an experiment is being annotated
  private SmallRnaAnnotatedExperimentBuilder annotatedExperimentBuilder;  // != null if output is created for an experiment
  private SmallRnaSample sample;   // != null if a small RNA sample is currently being annotated
  private SmallRnaAnnotatedSampleBuilder annotatedSampleBuilder; // == null if no output sample is created for this sample

  // -------------------------------------------------------------------------
  /**
   * Creates an AbstractSmallRnaSampleAnnotator that adds annotations to small RNA samples.
   *
   * @param rcd objects that can compute the weights of the matched reads
   * @param matches all the matches found when aligning reads to references
   * @param ext information about the references involved in the alignments
   * @param status counters and settings for the annotation
   * @param reportBuilder filled with statistics about the annotation
   * @param createAnnotatedSample if true: small RNA samples are built for annotated rows
   * @param createUnannotatedSample if true: small RNA samples are built for unannotated rows
   * @param context needed to obtain application settings
   * @param activity used to check for cancelled jobs/display progress
   * @throws InterruptedException if the constructor is cancelled by the user
   */

  public SmallRnaAnnotator(ReadCountDistributor rcd, IoList<SmallRnaMatch> matches,
                           ReferenceManager ext, SmallRnaAnnotationStatus status,
                           SmallRnaAnnotationReportBuilder reportBuilder,
                           boolean createAnnotatedSample, boolean createUnannotatedSample,
                           ApplicationContext context, Activity activity) throws InterruptedException {
    super(rcd, matches, ext, status, reportBuilder, context);
    this.createAnnotatedSample   = createAnnotatedSample;
    this.createUnannotatedSample = createUnannotatedSample;
    DefaultIoList<Data> annotationsList = new DefaultIoList<Data>();
    IoListBuffer<Data> annotationsBuffer = new IoListBuffer<Data>(annotationsList);
    // Sorting by feature id first makes all matches of a feature adjacent, so each feature id gets
    // exactly one entry. The resulting list is also in the order that the binary search in search
    // relies on, which holds only while the comparator orders feature ids as String.compareTo
    // does.
    matches.sort(SmallRnaMatch.FEATURE_ID_AND_REFERENCE_COMPARATOR, activity.getChildActivity(0.5));
    // collect matches
    Iterator<SmallRnaMatch> iterator = matches.iterator();
    List<SmallRnaMatch> matchesForFeature = new ArrayList<SmallRnaMatch>();
    int m = 0;
    int count = matches.size();
    // The first match seeds the first group. The iterator also returns it first, so the inner loop
    // adds it like any other match of that feature.
    SmallRnaMatch previous = matches.get(0);
    SmallRnaMatch current = null;
    // Groups the sorted matches into one Data entry per feature id. The inner loop ends either at
    // the first match of a new feature, which is left in current, or at the end of the list, with
    // current set to null.
    while (iterator.hasNext()) {
      while (iterator.hasNext()) {
        current = iterator.next();
        // Progress and cancellation are checked once every 1024 matches: the mask keeps the low
        // ten bits, so m = 1024, 2048 and so on trigger it.
        if ((++m & 0x3ff) == 0) {
          activity.checkStop();
          // Progress rises from 0 to 0.5 as m approaches count.
          activity.setProgress(0.5*m/count);
        }
        if (!previous.getFeatureId().equals(current.getFeatureId()))
          break;              // reached a new feature
        matchesForFeature.add(current);
        // Set to null so that, once the list runs out, no match is carried into a new group and
        // previous becomes null.
        current = null;
      }
      annotationsBuffer.add(createData(previous.getFeatureId(), matchesForFeature));
      matchesForFeature.clear();
      // The match that opened the new feature starts the next group.
      if (current != null)
        matchesForFeature.add(current);
      previous = current;
    }
    // Reached only when the last match opened a new feature, because the outer loop then ends
    // before that one-element group is stored. After the list runs out inside a group, previous is
    // null and nothing more is added.
    if (previous != null)
      annotationsBuffer.add(createData(previous.getFeatureId(), matchesForFeature));
    annotationsBuffer.flush();
    activity.checkStop();
    // Built after the flush so the searcher sees every entry.
    searcher = IoListSearcher.createSearcher(annotationsList);
  }

  // -------------------------------------------------------------------------
  /**
   * Creates a {@link Data} instance for the given sequence id and annotation mapping indices.
   *
   * @param sequenceId the feature id for which the annotations apply
   * @param matchesForFeature the matches for the feature identified by {@code sequenceId}
   * @return a new {@code Data} instance
   * @throws AssertionError if {@code matchesForFeature.isEmpty()}
   */

  private Data createData(String sequenceId, List<SmallRnaMatch> matchesForFeature) {
    // The grouping loop always adds at least one match before storing a group, so an empty group
    // means that rule was not kept.
    if (matchesForFeature.isEmpty())
      throw new AssertionError("SmallRnaAnnotator: empty group of features");
    int[] indices = new int[matchesForFeature.size()];
    for (int i=0; i<indices.length; i++)
      indices[i] = matchesForFeature.get(i).getIndex();
    return new Data(sequenceId, indices);
  }

  // -------------------------------------------------------------------------
  /**
   * Sets the sample or experiment to be annotated.
   * <p/>
   * If an experiment is given, subsequent calls of {@link #startAnnotatingSample},
   * {@link #annotateSampleRow}, and {@link #finishAnnotatingSample} concern the samples of the experiment.
   * <p/>
   * The implementation of this method fills in all the private fields which depend on the input parameters.
   *
   * @param input the experiment or sample to be annotated
   * @param activity used to check for cancelled job
   * @throws InterruptedException if the job is cancelled
   * @throws ClassCastException if {@code input} is neither an Experiment nor a SmallRnaSample
   */

  @Override
  public void setInput(ClcObject input, Activity activity) throws InterruptedException {
    if (input instanceof Experiment) {      // set up for experiment annotation
      // Cleared because annotateSampleRow prefers the sample builder over the experiment builder.
      annotatedSampleBuilder = null;
      sample = null;
      experiment = (Experiment) input;
      status.registerExperiment(experiment);
      if (createAnnotatedSample || createUnannotatedSample)
        annotatedExperimentBuilder = ExperimentFactory.getInstance().createSmallRnaAnnotatedExperimentBuilder(
            experiment, createAnnotatedSample, createUnannotatedSample);
      else annotatedExperimentBuilder = null;
      List<ExperimentalSample> experimentSamples = experiment.getSamples();
      // An experiment's rows are counted for the experiment, and added to the experiment builder,
      // only while its last sample is annotated, so each row is registered once for the
      // experiment. An experiment without samples makes get(-1) throw.
      lastSample = experimentSamples.get(experimentSamples.size()-1);
    } else {      // set up for annotation of one sample
      // Cleared so the experiment counters and builder are never used for a single sample.
      experiment = null;
      annotatedExperimentBuilder = null;
      lastSample = null;
      sample = (SmallRnaSample) input;
      status.registerSample(sample);
      if (createAnnotatedSample || createUnannotatedSample)
        annotatedSampleBuilder = ExperimentFactory.getInstance().createSmallRnaAnnotatedSampleBuilder(
            sample, createAnnotatedSample, createUnannotatedSample);
      else annotatedSampleBuilder = null;
    }
  }

  // -------------------------------------------------------------------------
  @Override
  public void startAnnotatingSample(
      SmallRnaSample sample, Activity activity) throws InterruptedException {
  }

  // -------------------------------------------------------------------------
  /**
   * Announces to the algorithm that a row is annotated, and adds the annotation to the annotated sample.
   * <p/>
   * This method should be called for either all or none of the rows of the sample
   * before {@link #finishAnnotatingSample} is called.
   *
   * @param sample the small RNA sample being annotated, may not be null
   * @param featureId the feature id of the row
   * @param rowNr the row number in the count data
   */

  @Override
  public void annotateSampleRow(SmallRnaSample sample, final String featureId, int rowNr) {
    // A feature id that appears in no match gives null, and the row goes to the unannotated
    // output.
    Data data = search(featureId);
    if (data == null) {    // no annotations could be found for the current row
      reportBuilder.registerUnannotated(sample, rowNr);
      if (annotatedSampleBuilder != null)
        annotatedSampleBuilder.addUnannotatedRow(featureId);
      else if (sample == lastSample && annotatedExperimentBuilder != null)
        annotatedExperimentBuilder.addUnannotatedRow(featureId);
    } else {
      status.registerAnnotatedRow(sample, rowNr);   // counter for the annotated sample
      if (sample == lastSample)   // counter for the annotated rows
        status.registerAnnotatedRow(experiment);
      // One edit distance, taken from the first match in reference order, is reported for every
      // match of the row.
      final int editDistance = matches.get(data.indexMatch[0]).getMismatches();
      for (int i=0; i<data.indexMatch.length; i++) {
        final SmallRnaMatch currentMatch = matches.get(data.indexMatch[i]);
        final int referenceNr = currentMatch.getReferenceNr();
        final SmallRnaMatchScorer.Score score = currentMatch.getScore();
        ClcObject source = referenceManager.getSource(referenceNr);
        // The weight divides the row among its matches, using the match position i and the total
        // number of matches.
        reportBuilder.registerAnnotation(
            sample, rowNr, rcd.getWeight(data.featureId, rowNr, data.indexMatch.length, i),
            i, data.indexMatch.length, source, referenceManager.getSequence(referenceNr), score, editDistance);
      }
      // add to $annotatedSampleBuilder
      if (annotatedSampleBuilder != null) {
        // Built only when a builder will take it, because names, types and resources are computed
        // on every call.
        SmallRnaAnnotatedSampleBuilder.Annotation annotation = getAnnotation(data, sample, rowNr);
        annotatedSampleBuilder.addAnnotatedRow(featureId, rowNr, annotation);
      } else if (sample == lastSample && annotatedExperimentBuilder != null) {
        // add to $annotatedExperimentBuilder
        SmallRnaAnnotatedSampleBuilder.Annotation annotation = getAnnotation(data, sample, rowNr);
        annotatedExperimentBuilder.addAnnotatedRow(featureId, annotation);
      }
    }
  }

  // -------------------------------------------------------------------------
  /**
   * Builds the annotation for one row from its matches.
   * <p/>
   * A single match gives the name, type and resource of its reference; several matches give the
   * combined name, type and resource of their references.
   *
   * @param data identifies the annotations that should be added, may not be null
   * @param sample identifies the sample for which the annotations have been found, may not be null
   * @param rowNr the row in the small RNA count data for which the annotations apply
   * @return the annotation to add to the sample or experiment builder
   */

  private SmallRnaAnnotatedSampleBuilder.Annotation getAnnotation(
      Data data, SmallRnaSample sample, int rowNr) {
    SmallRnaMatchScorer.Score maxScore;        // if scores or matches differ, use
    int mismatches;                             // the score and mismatches of the first match
    // With one match, its own reference gives the annotation. With several, the reference numbers
    // are combined in match order.
    if (data.indexMatch.length == 1) {
      final SmallRnaMatch currentMatch = matches.get(data.indexMatch[0]);
      maxScore = currentMatch.getScore();
      final int referenceNr = currentMatch.getReferenceNr();
      mismatches  = currentMatch.getMismatches();
      String annotationName   = referenceManager.getName(referenceNr, false);
      String annotationSource = referenceManager.getResource(referenceNr);
      String annotationType   = referenceManager.getType(referenceNr, maxScore, mismatches);
      return new SmallRnaAnnotatedSampleBuilder.
          Annotation(annotationName, annotationType, annotationSource, mismatches);
    } else {
      final SmallRnaMatch fmatch = matches.get(data.indexMatch[0]);
      mismatches = fmatch.getMismatches();
      maxScore = fmatch.getScore();
      int[] refNrs = new int[data.indexMatch.length];
      for (int j = 0; j < data.indexMatch.length; j++)
          refNrs[j] = matches.get(data.indexMatch[j]).getReferenceNr();
      String annotationName   = referenceManager.getCombinedName(refNrs, false);
      String annotationSource = referenceManager.getCombinedResource(refNrs);
      String annotationType   = referenceManager.getCombinedType(refNrs, maxScore, mismatches);
      return new SmallRnaAnnotatedSampleBuilder.
          Annotation(annotationName, annotationType, annotationSource, mismatches);
    }
  }

  // -------------------------------------------------------------------------
  @Override
  public void finishAnnotatingSample(SmallRnaSample sample, Activity activity, ExpressionView.View abundance) throws InterruptedException {
  }

  // -------------------------------------------------------------------------
  /**
   * Posts the output owned of this SampleAnnotator to the algorithms application user.
   * <p/>
   * This method completes the output started in {@link #setInput}.
   *
   * @param outputHandler the receiver of output, may not be null
   * @param algorithm the algorithm that creates the output, may not be null
   * @param activity used to check for cancelled jobs while completing the output, may not be null
   * @throws InterruptedException if the activity is cancelled
   * @throws AlgoException if the output cannot be posted
   */

  @Override
  public void postOutput(OutputHandler outputHandler, SmallRnaAnnotateAlgo algorithm, Activity activity) throws InterruptedException, AlgoException {
    if (!createAnnotatedSample && !createUnannotatedSample)     // annotations are not output
      return;
    // outputs is 1 or 2 here, since the early return rules out 0. Each output gets an equal share
    // of progress, for example 0.5 each when both are created.
    final int outputs = (createAnnotatedSample ? 1 : 0)+(createUnannotatedSample ? 1 : 0);
    if (experiment == null) {                // a single sample has been annotated
      if (createAnnotatedSample) {
        // The builder is non-null here because setInput creates it whenever either flag is set.
        SmallRnaAnnotatedSample annotated = annotatedSampleBuilder.finishAnnotated(activity.getChildActivity(1.0/outputs));
        if (annotated != null)
          postSampleOutput(sample, annotated, "{0} annotated", algorithm, outputHandler);
        else
          outputHandler.postMessage(
              MessageFormat.format("The sample ''{0}'' could not be annotated", sample), algorithm);
      }
      if (createUnannotatedSample) {
        SmallRnaSample unannotated = annotatedSampleBuilder.finishUnannotated(activity.getChildActivity(1.0/outputs));
        if (unannotated != null)
          postSampleOutput(sample, unannotated, "{0} unannotated", algorithm, outputHandler);
      }
    } else {                                 // an experiment has been annotated
      if (createAnnotatedSample) {
        Experiment annotated = annotatedExperimentBuilder.finishAnnotated(activity.getChildActivity(1.0/outputs));
        if (annotated != null)
          postExperimentOutput(experiment, annotated, "{0} annotated", algorithm, outputHandler);
        else
          outputHandler.postMessage(
              MessageFormat.format("The experiment ''{0}'' could not be annotated", experiment), algorithm);
      }
      if (createUnannotatedSample) {
        Experiment unannotated = annotatedExperimentBuilder.finishUnannotated(activity.getChildActivity(1.0/outputs));
        if (unannotated != null)
          postExperimentOutput(experiment, unannotated, "{0} unannotated", algorithm, outputHandler);
      }
    }
  }

  // -------------------------------------------------------------------------
  /**
   * Searches the data structure containing the annotations for a given feature.
   *
   * @param featureId the feature for which the annotations of rows should be found
   * @return the {@link Data} entry holding the indices of the matches of the feature, or null if the feature
   *         does not appear among the matches
   */

  public Data search(final String featureId) {
    // The key's indexMatch is null, which compareTo never reads because it compares featureId
    // only. A negative result means the id is not in the list.
    int k = searcher.binarySearch(new Data(featureId, null));
    if (k < 0)
      return null;           // binary search failed
    return searcher.getList().get(k);
  }

  // -------------------------------------------------------------------------
  /** Clears the data structure kept by this annotator.*/

  @Override
  public void cleanup() {
    searcher.getList().clear();
  }

  private static final class Data implements Serializable, SizeEstimateable, BytePackable, Comparable<Data> {
    String featureId;
    int[] indexMatch;

    public Data(String featureId, int[] indexMatch) {
      this.featureId = featureId;
      this.indexMatch = indexMatch;
    }

    @Override
    public int compareTo(Data data) {
      // Ordering by featureId alone matches the grouping, in which each feature id has only one
      // entry.
      return this.featureId.compareTo(data.featureId);
    }

    private static final int BASE_SIZE = 48+SizeEstimateable.SizeUnit.REFERENCES.toBytes(4);
    @Override
    public int getEstimatedSizeInBytes() {
      // Fixed overhead, plus half the id length, plus the int array. For example, an id of 20
      // characters with 3 matches gives BASE_SIZE + 10 + INTS.toBytes(3).
      return BASE_SIZE+featureId.length()/2+SizeEstimateable.SizeUnit.INTS.toBytes(indexMatch.length);
    }

    private static final long serialVersionUID = 2638748068949561930L;

    /**
     * Leaves both fields null until unpack fills them.
     */
    private Data() {}

    /**
     * Fields are written in the order unpack reads them, so changing one requires changing the
     * other.
     */
    public void pack(BytePackingOutputStream out) throws IOException {
      out.packUnsharedString(featureId);
      out.packIntArray(indexMatch);
    }

    public void unpack(BytePackingInputStream in) throws IOException, ClassNotFoundException {
      featureId = in.unpackUnsharedString();
      indexMatch = in.unpackIntArray();
    }

    @Override
    public String toString() {
      return "Data[" + featureId + ", " + Arrays.toString(indexMatch) + "]";
    }
  }

  /**
   * Not supported by this implementation of SmallRnaSampleAnnotator.
   *
   * @throws UnsupportedOperationException since this method is not appropriate for this
   * implementation of SmallRnaSampleAnnotator
   */

  @Override
  public SmallRnaGroupedSample getAnnotatedSample() { throw new UnsupportedOperationException(); }

  // -------------------------------------------------------------------------
  /**
   * Finishes processing of the current sample and returns the output sample.
   *
   * This method should only be used if the annotator has been initialized to create the unannotated sample for the
   * current sample, but no annotated sample. It finishes the output for the unannotated sample.
   *
   * @return the output sample
   * @throws IllegalStateException if a problem occurs trying to finish the processing
   */

  public SmallRnaSample getUnannotatedSample() {
    try {
      // Requires a sample builder, which exists only after setInput with a sample and at least one
      // output flag set. Otherwise this throws NullPointerException. A cancellation is rethrown as
      // IllegalStateException without its cause.
      return annotatedSampleBuilder.finishUnannotated(NullActivity.INSTANCE);
    } catch (InterruptedException e) {
      throw new IllegalStateException();
    }
  }
}
