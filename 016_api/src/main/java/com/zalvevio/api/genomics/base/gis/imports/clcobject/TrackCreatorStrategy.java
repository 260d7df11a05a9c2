/*
 * Describes one way of turning a single input object into a tracklet for a chromosome, and of
 * building and finishing a whole track. In the algos shown, getActivityDescription is called
 * before createTracklet, getId tags the posted output, and getWorkload serves only as a relative
 * weight among strategies.
 */
package com.zalvevio.api.genomics.base.gis.imports.clcobject;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

public interface TrackCreatorStrategy {

  String getId();

  Tracklet<?> createTracklet(AlgoParameters parameters, Chromosome chromosome, ClcObject clcObject, Activity activity) throws InterruptedException;

  String getActivityDescription(AlgoParameters parameters, ClcObject clcObject);

  TrackBuilder<?, ?, ?> createTrackBuilder(AlgoParameters parameters, Genome genome);

  Track<?> finishTrack(AlgoParameters parameters, TrackBuilder<?, ?, ?> trackBuilder);

  long getWorkload(ClcObject clcObject);

  /**
   * Returns fixed text whatever the parameters or builder; implementations can override it to
   * describe the track being finished.
   */
  default String getFinishTrackActivityDescription(AlgoParameters parameters, TrackBuilder<?, ?, ?> trackBuilder) {
    return "Finishing track";
  }

}
