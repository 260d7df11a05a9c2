/*
 * Runs several tracklet-creation strategies as one compound step over the same chromosome and
 * input. It builds one TrackletCreatorStrategyAlgo child per strategy, and each child shares this
 * algo's parameters and input provider. Each child reports through its own Child handler, which
 * holds back the tracklet the child posts. When the framework signals that all children are done,
 * the held tracklets go to the parent handler in strategy order, with this algo as producer.
 * getChildAlgoIterator must run before getChildOutputHandler or allChildrenDone, because it fills
 * the shared children list.
 */
package com.zalvevio.api.genomics.base.gis.imports.clcobject;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.CompoundAlgo;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.algovalidation.NoAlgoValidation;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

import java.util.ArrayList;
import java.util.List;

@NoAlgoValidation
class MultiStrategyTrackletCreatorAlgo extends CompoundAlgo {

  private static final String ID = "MultiStrategyTrackletCreatorAlgo";
  private static final double VERSION = 1;

  /**
   * The order of this list fixes the order of the children, of the workload fractions and of the
   * posted tracklets.
   */
  private final List<TrackCreatorStrategy> strategies;
  private final Chromosome chromosome;
  /**
   * Null until getChildAlgoIterator builds it, and replaced with a new list on each call to that
   * method.
   */
  private List<Child> children;

  MultiStrategyTrackletCreatorAlgo(ApplicationContext applicationContext, Chromosome chromosome, List<TrackCreatorStrategy> strategies) {
    super(applicationContext);
    this.chromosome = chromosome;
    this.strategies = strategies;
  }

  @Override
  public String getName() {
    return "Create Tracklets";
  }

  @Override
  public boolean areChildrenParallelizable() {
    return true;
  }

  /**
   * Weights each child by its strategy's share of the total workload, measured on the first input
   * object only. For example, workloads 30 and 10 give fractions 0.75 and 0.25, matched to the
   * children by index. If every workload is zero, each fraction is 0.0/0.0, which is NaN.
   */
  @Override
  public double[] getChildAlgoWorkloadFractions() {
    ClcObject input = getInputObjectsIterator().next();
    long totalWorkload = 0;
    for (TrackCreatorStrategy strategy : strategies)
      totalWorkload += strategy.getWorkload(input);
    double[] result = new double[strategies.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = (double) strategies.get(i).getWorkload(input) / (double) totalWorkload;
    return result;
  }

  /**
   * Nothing is done per child here: results stay in each Child until allChildrenDone posts them
   * together.
   */
  @Override
  public void childDone(Algo child, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
  }

  @Override
  public KnownEndIterator<Algo> getChildAlgoIterator(OutputHandler outputHandler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
    // Each Child constructs its own algo, so every call here pairs fresh children and algos one to
    // one.
    children = new ArrayList<>(strategies.size());
    for (TrackCreatorStrategy strategy : strategies)
      children.add(new Child(outputHandler, strategy));
    // The iterator exposes only the child algos, and the count tells the framework its length in
    // advance.
    return new KnownEndIterator<>(IteratorTools.getMappedIterator(children.iterator(), new Mapper<Child, Algo>() {
      @Override
      public Algo getMappingOf(Child child) {
        return child.algo;
      }
    }), children.size());
  }

  @Override
  public OutputHandler getChildOutputHandler(Algo algo) {
    // Matches by identity against the algos built in getChildAlgoIterator; an algo that was not
    // built there ends in AssertionError.
    for (Child child : children)
      if (child.algo == algo)
        return child;
    throw new AssertionError();
  }

  @Override
  public void allChildrenDone(CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
    // Posts one list per child in strategy order; a Child whose algo never posted still holds a
    // null tracklet at this point.
    for (Child c : children)
      c.postOutput();
  }

  @Override
  public boolean isSuspendable() {
    return true;
  }

  @Override
  public int maxNumOfRunsInParallel() {
    // This algo sets no limit of its own on how many children run at once.
    return Integer.MAX_VALUE;
  }

  @Override
  public String getClassKey() {
    return ID;
  }

  @Override
  public double getVersion() {
    return VERSION;
  }

  /**
   * Sits between one child algo and the parent handler. Output is stored until postOutput, while
   * status and messages are passed on at once under the compound algo's name.
   */
  private final class Child implements OutputHandler {

    private final OutputHandler parent;
    private final TrackletCreatorStrategyAlgo algo;
    private Tracklet<?> tracklet;
    private OutputPostingInfo outputPostingInfo;

    public Child(OutputHandler parent, TrackCreatorStrategy strategy) {
      this.parent = parent;
      // Takes the enclosing algo's parameters and input provider as they are when
      // getChildAlgoIterator runs.
      algo = new TrackletCreatorStrategyAlgo(getApplicationContext(), chromosome, strategy);
      algo.setParameters(getParameters());
      algo.setInputObjectsIteratorProvider(getInputObjectsIteratorProvider());
    }

    void postOutput() throws AlgoException, InterruptedException {
      // Reposts the stored tracklet with the enclosing algo as producer, along with the posting
      // info the child supplied.
      parent.postOutputObjects(CreateList.of(tracklet), MultiStrategyTrackletCreatorAlgo.this, outputPostingInfo);
    }

    @Override
    public void postOutputObjects(List<? extends ClcObject> objects, Algo producer, OutputPostingInfo outputPostingInfo) throws AlgoException, InterruptedException {
      // Keeps only the first object of the list, and only from the latest call. An empty list
      // throws IndexOutOfBoundsException, and an object that is not a Tracklet throws
      // ClassCastException.
      tracklet = (Tracklet) objects.get(0);
      this.outputPostingInfo = outputPostingInfo;
    }

    @Override
    public void postStatus(String status, Algo producer) {
      parent.postStatus(status, MultiStrategyTrackletCreatorAlgo.this);
    }

    @Override
    public void postMessage(String message, Algo producer) {
      parent.postMessage(message, MultiStrategyTrackletCreatorAlgo.this);
    }

  }

}
