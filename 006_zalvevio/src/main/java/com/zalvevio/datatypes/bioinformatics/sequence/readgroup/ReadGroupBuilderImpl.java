/*
 * Collects read-group fields into one mutable ReadGroupImpl and hands it out from finish. Before
 * handing it out, finish fills missing distances from the predicted median and then swaps in a
 * fresh instance. The setters forward straight to that instance, so they may be called in any
 * order before finish. copyFrom can seed every field from another read group.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.readgroup;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;

class ReadGroupBuilderImpl implements ReadGroupBuilder {

  ReadGroupImpl readGroup; // replaced by a fresh instance after each build

  {
    readGroup = new ReadGroupImpl();
  }

  public void cleanup() {
    readGroup = new ReadGroupImpl();
  }

  @Override
  public void setId(String id) {
    readGroup.setId(id);
  }

  @Override
  public void setPlatform(ReadGroupPlatform platform) {
    readGroup.setPlatform(platform);
  }

  @Override
  public void setSample(String sample) {
    readGroup.setSample(sample);
  }

  @Override
  public void setPredictedMedianInsertSize(Integer predictedMedianInsertSize) {
    readGroup.setPredictedMedianInsertSize(predictedMedianInsertSize);
  }

  @Override
  public void setMinDistance(int minDistance) {
    readGroup.setMinDistance(minDistance);
  }

  @Override
  public void setMaxDistance(int maxDistance) {
    readGroup.setMaxDistance(maxDistance);
  }

  @Override
  public void setReadOrientation(PairedSequenceListTools.ReadOrientation readOrientation) {
    readGroup.setReadOrientation(readOrientation);
  }

  public void copyFrom(ReadGroup incoming) {
    setId(incoming.getId().asString());
    setPlatform(incoming.getPlatform());
    setSample(incoming.getSample());
    // Takes the getter's result, so a source with no stored median but two nonzero distances gets
    // the derived geometric mean stored here explicitly.
    setPredictedMedianInsertSize(incoming.getPredictedMedianInsertSize());

    // Null distances are skipped rather than passed on, since these setters take an int and
    // unboxing null would throw.
    Integer minDistance = incoming.getMinDistance();
    if (minDistance != null) {
      setMinDistance(minDistance);
    }
    Integer maxDistance = incoming.getMaxDistance();
    if (maxDistance != null) {
      setMaxDistance(maxDistance);
    }
    PairedSequenceListTools.ReadOrientation readOrientation = incoming.getReadOrientation();
    setReadOrientation(readOrientation);
  }

  @Override
  public ReadGroup finish() {
    try {
      if (readGroup.getId() == null) {
        throw new IllegalStateException("The id must be set before the read group can be built");
      }
      readGroup.adjustDistances();

      return readGroup;
    }
    finally {
      // Runs on success and on the missing-id exception alike, so a failed finish discards every
      // value set so far. A returned group is never touched by later setter calls, which go to the
      // new instance.
      cleanup();
    }
  }
}
