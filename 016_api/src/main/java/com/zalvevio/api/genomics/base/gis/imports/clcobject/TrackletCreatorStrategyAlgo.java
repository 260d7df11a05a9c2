/*
 * Runs one TrackCreatorStrategy as a standalone algo. It takes the first input object, creates a
 * tracklet for the given chromosome and posts that tracklet tagged with the strategy's id.
 * Progress runs through a child activity that covers all of this algo's activity, with stop checks
 * before the strategy runs and after the output is posted.
 */
package com.zalvevio.api.genomics.base.gis.imports.clcobject;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

class TrackletCreatorStrategyAlgo extends Algo {

  private static final String ID = "tracklet_creator_strategy";
  private static final double VERSION = 1;

  private final TrackCreatorStrategy strategy;
  private final Chromosome chromosome;

  TrackletCreatorStrategyAlgo(ApplicationContext applicationContext, Chromosome chromosome, TrackCreatorStrategy strategy) {
    super(applicationContext);
    this.chromosome = chromosome;
    this.strategy = strategy;
  }

  @Override
  public String getName() {
    return "Create Tracklet";
  }

  @Override
  public boolean isSuspendable() {
    return true;
  }

  @Override
  public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
    // Only the first input object is read; any further objects are ignored.
    ClcObject clcObject = getInputObjectsIterator().next();

    String description = strategy.getActivityDescription(getParameters(), clcObject);
    // A fraction of 1 gives the strategy's activity this algo's whole progress range.
    Activity creatingTracklet = startActivity(handler, description, 1);
    Tracklet<?> tracklet = strategy.createTracklet(getParameters(), chromosome, clcObject, creatingTracklet);
    // The tracklet is posted before the closing stop check in endActivity, so a stop seen only
    // there comes after the output has been handed on.
    handler.postOutputObjects(CreateList.of(tracklet), this, new OutputInfo(strategy.getId()));
    endActivity(creatingTracklet);
    setProgress(1);
  }

  private Activity startActivity(OutputHandler handler, String name, double fraction) throws InterruptedException {
    // Checks the parent activity before any work, so a stop that was already requested surfaces
    // before the strategy starts.
    getActivity().checkStop();
    Activity result = getActivity().getChildActivity(fraction);
    result.setCurrentActivity(name);
    // Status also goes to the handler; under MultiStrategyTrackletCreatorAlgo it is forwarded with
    // the compound algo as producer.
    handler.postStatus(name, this);
    return result;
  }

  private void endActivity(Activity activity) throws InterruptedException {
    activity.checkStop();
    activity.setProgress(1.0);
  }

  @Override
  public String getClassKey() {
    return ID;
  }

  @Override
  public double getVersion() {
    return VERSION;
  }


}
