/*
 * Holds one read group's fields: id, platform, sample, insert-size median, distance bounds and
 * read orientation. The builder fills it through the setters and calls adjustDistances before
 * handing it out. getPredictedMedianInsertSize derives a value from the distances when none was
 * stored. Serialization goes through ReadGroupValue: writeReplace flattens the fields, turning
 * enums into their names, and restoreState reads them back into an existing instance. equals and
 * hashCode cover the same seven fields.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.readgroup;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupId;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.readgroup.ReadGroupValue;

import java.io.ObjectStreamException;

final class ReadGroupImpl implements ReadGroup, Replaceable, SizeEstimateable {

  private static final long    serialVersionUID        = 1L;

  private ReadGroupId          id;
  private ReadGroupPlatform    readGroupPlatform;
  private String               sample;
  private Integer              predictedMedianInsertSize;
  private Integer              minDistance;
  private Integer              maxDistance;
  private PairedSequenceListTools.ReadOrientation readOrientation;

  /**
   * Fixed estimate of seven references, matching the seven instance fields; the contents of the
   * sample string and other values are not counted.
   */
  private static final int     BASE_SIZE               = SizeUnit.REFERENCES.toBytes(7);

  @Override
  public ReadGroupId getId() {
    return id;
  }

  @Override
  public ReadGroupPlatform getPlatform() {
    return readGroupPlatform;
  }

  @Override
  public String getSample() {
    return sample;
  }

  @Override
  public Integer getPredictedMedianInsertSize() {
    if (predictedMedianInsertSize != null) {
      return predictedMedianInsertSize;
    }
    // Geometric mean of the min and max distances
    if (minDistance != null && maxDistance != null && minDistance != 0 && maxDistance != 0) {
      // Averages the base-10 logs and raises 10 back to that power, which equals sqrt(min*max).
      // For min 100 and max 400 the exponent is (2 + 2.602) / 2 = 2.301, giving 200. Zero bounds
      // are excluded above because log10(0) is negative infinity.
      return (int)Math.round(Math.pow(10, 0.5 * Math.log10(minDistance) + 0.5 * Math.log10(maxDistance)));
    }
    // Null when there is neither a stored median nor a pair of nonzero distances.
    return null;
  }

  @Override
  public Integer getMinDistance() {
    return minDistance;
  }

  @Override
  public Integer getMaxDistance() {
    return maxDistance;
  }

  /**
   * Fills both bounds only when a median is known and neither bound was set; a single set bound
   * leaves the other null. With integer division, a median of 301 gives min 150 and max 602.
   */
  void adjustDistances(){
    if (predictedMedianInsertSize != null && minDistance == null && maxDistance == null) {
      minDistance = predictedMedianInsertSize/2;
      maxDistance = predictedMedianInsertSize*2;
    }
  }

  @Override
  public PairedSequenceListTools.ReadOrientation getReadOrientation() {
    return readOrientation;
  }

  void setId(String id) {
    // Kept as a ReadGroupId, which getId returns and the indexer uses as its map key.
    this.id = ReadGroupId.of(id);
  }

  public void setPlatform(ReadGroupPlatform readGroupPlatform) {
    this.readGroupPlatform = readGroupPlatform;
  }

  public void setSample(String sample) {
    this.sample = sample;
  }

  public void setPredictedMedianInsertSize(Integer predictedMedianInsertSize) {
    this.predictedMedianInsertSize = predictedMedianInsertSize;
  }

  public void setMinDistance(Integer minDistance) {
    this.minDistance = minDistance;
  }

  public void setMaxDistance(Integer maxDistance) {
    this.maxDistance = maxDistance;
  }

  @Override
  public void setReadOrientation(PairedSequenceListTools.ReadOrientation readOrientation) {
    this.readOrientation = readOrientation;
  }

  @Override
  public ReadGroup createObject() {
    // Copies every field into a new instance; the id, strings, boxed integers and enum constants
    // are shared by reference.
    ReadGroupImpl clone = new ReadGroupImpl();
    clone.id = id;
    clone.readGroupPlatform = readGroupPlatform;
    clone.sample = sample;
    clone.predictedMedianInsertSize = predictedMedianInsertSize;
    clone.minDistance = minDistance;
    clone.maxDistance = maxDistance;
    clone.readOrientation = readOrientation;

    return clone;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Uses the same fields as equals and counts each null as 0, so equal instances always get
    // equal hashes.
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    result = prime * result + ((maxDistance == null) ? 0 : maxDistance.hashCode());
    result = prime * result + ((minDistance == null) ? 0 : minDistance.hashCode());
    result = prime * result + ((predictedMedianInsertSize == null) ? 0 : predictedMedianInsertSize.hashCode());
    result = prime * result + ((readGroupPlatform == null) ? 0 : readGroupPlatform.hashCode());
    result = prime * result + ((readOrientation == null) ? 0 : readOrientation.hashCode());
    result = prime * result + ((sample == null) ? 0 : sample.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Requires an exact class match rather than instanceof, so only another ReadGroupImpl can be
    // equal.
    if (getClass() != obj.getClass())
      return false;
    ReadGroupImpl other = (ReadGroupImpl)obj;
    if (id == null) {
      if (other.id != null)
        return false;
    } else if (!id.equals(other.id))
      return false;
    if (maxDistance == null) {
      if (other.maxDistance != null)
        return false;
    } else if (!maxDistance.equals(other.maxDistance))
      return false;
    if (minDistance == null) {
      if (other.minDistance != null)
        return false;
    } else if (!minDistance.equals(other.minDistance))
      return false;
    if (predictedMedianInsertSize == null) {
      if (other.predictedMedianInsertSize != null)
        return false;
    } else if (!predictedMedianInsertSize.equals(other.predictedMedianInsertSize))
      return false;
    // Platform and orientation are compared by identity, which holds because both are enum
    // constants (they have name and valueOf).
    if (readGroupPlatform != other.readGroupPlatform)
      return false;
    if (readOrientation != other.readOrientation)
      return false;
    if (sample == null) {
      if (other.sample != null)
        return false;
    } else if (!sample.equals(other.sample))
      return false;
    return true;
  }

  @Override
  public int getEstimatedSizeInBytes() {
    return BASE_SIZE;
  }

  @Override
  public String toString() {
    return "ReadGroupImpl[" + id + ", " + readGroupPlatform + ", " + sample + ", " + predictedMedianInsertSize + ", " + minDistance + ", " + maxDistance + ", " + readOrientation + "]";
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
    // Produces plain strings and boxed integers; enums are stored by name, so the value carries no
    // enum types.
    ReadGroupValue value = new ReadGroupValue();

    value.readGroupId = id.asString();
    value.platformEnum = readGroupPlatform == null ? null : readGroupPlatform.name();
    value.sample = sample;
    value.predictedMedianInsertSize = predictedMedianInsertSize;
    value.minDistance = minDistance;
    value.maxDistance = maxDistance;
    value.readOrientationEnum = readOrientation == null ? null : readOrientation.name();

    return value;
  }

  @Override
  public void restoreState(Object value) throws ObjectStreamException {
    // The cast assumes a ReadGroupValue; any other type fails with ClassCastException.
    ReadGroupValue v = (ReadGroupValue)value;

    id = ReadGroupId.of(v.readGroupId);
    // valueOf throws IllegalArgumentException for a name that matches no constant; a null name
    // maps back to null.
    readGroupPlatform = v.platformEnum == null ? null : ReadGroupPlatform.valueOf(v.platformEnum);
    sample = v.sample;
    predictedMedianInsertSize = v.predictedMedianInsertSize;
    minDistance = v.minDistance;
    maxDistance = v.maxDistance;
    readOrientation = v.readOrientationEnum == null ? null : PairedSequenceListTools.ReadOrientation.valueOf(v.readOrientationEnum);
  }
}
