/*
 * Holds the metadata of one read group: id, platform, sample, insert-size estimate, distance
 * bounds and read orientation. Instances are filled through setters, and the builder calls
 * adjustDistances before handing one out. For persistence, writeReplace flattens the state into a
 * ReadGroupValue, storing enums by name, and restoreState rebuilds it. createObject yields a new
 * instance with the same field values. equals and hashCode both cover all seven fields.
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

    private static final long serialVersionUID = 1L;
    private ReadGroupId id;
    private ReadGroupPlatform readGroupPlatform;
    private String sample;
    private Integer predictedMedianInsertSize;
    private Integer minDistance;
    private Integer maxDistance;
    private PairedSequenceListTools.ReadOrientation readOrientation;

    public ReadGroupId getId() {
        return id;
    }

    public ReadGroupPlatform getPlatform() {
        return readGroupPlatform;
    }

    public String getSample() {
        return sample;
    }

    /**
     * An explicitly set median wins. Otherwise the median is estimated as the geometric mean of
     * the two distances, and it is null when either distance is missing or zero, because log10(0)
     * is negative infinity.
     */
    public Integer getPredictedMedianInsertSize() {
        if (predictedMedianInsertSize != null) {
            return predictedMedianInsertSize;
        }
        if (minDistance == null || maxDistance == null || minDistance.intValue() == 0 || maxDistance.intValue() == 0) {
            return null;
        }
        // Example: min 100 and max 400 give 10^(0.5·2 + 0.5·2.602) = 10^2.301, which rounds to
        // 200.
        return (int) Math.round(Math.pow(10, 0.5 * Math.log10(minDistance.intValue()) + 0.5 * Math.log10(maxDistance.intValue())));
    }

    public Integer getMinDistance() {
        return minDistance;
    }

    public Integer getMaxDistance() {
        return maxDistance;
    }

    /**
     * When only a predicted median insert size is set, estimates the minimum
     * and maximum distances as half and double of it.
     */
    void adjustDistances() {
        // Runs only when neither bound is set; the halving uses integer division, so a median of
        // 301 gives 150 and 602.
        if (predictedMedianInsertSize != null && minDistance == null && maxDistance == null) {
            minDistance = predictedMedianInsertSize.intValue() / 2;
            maxDistance = predictedMedianInsertSize.intValue() * 2;
        }
    }

    public PairedSequenceListTools.ReadOrientation getReadOrientation() {
        return readOrientation;
    }

    /**
     * The raw string is wrapped with ReadGroupId.of, and this setter is package-level, so only
     * code in this package sets ids.
     */
    void setId(String id) {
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

    public void setReadOrientation(PairedSequenceListTools.ReadOrientation readOrientation) {
        this.readOrientation = readOrientation;
    }

    /**
     * The new instance shares the same field references; nothing is deep-copied.
     */
    public ReadGroup createObject() {
        ReadGroupImpl ret = new ReadGroupImpl();
        ret.id = id;
        ret.readGroupPlatform = readGroupPlatform;
        ret.sample = sample;
        ret.predictedMedianInsertSize = predictedMedianInsertSize;
        ret.minDistance = minDistance;
        ret.maxDistance = maxDistance;
        ret.readOrientation = readOrientation;
        return ret;
    }

    /**
     * Uses the same seven fields as equals, so read groups that are equal also hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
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
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ReadGroupImpl other = (ReadGroupImpl) obj;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        if (maxDistance == null) {
            if (other.maxDistance != null) {
                return false;
            }
        } else if (!maxDistance.equals(other.maxDistance)) {
            return false;
        }
        if (minDistance == null) {
            if (other.minDistance != null) {
                return false;
            }
        } else if (!minDistance.equals(other.minDistance)) {
            return false;
        }
        if (predictedMedianInsertSize == null) {
            if (other.predictedMedianInsertSize != null) {
                return false;
            }
        } else if (!predictedMedianInsertSize.equals(other.predictedMedianInsertSize)) {
            return false;
        }
        // Platform and orientation are compared by identity, which is exact for enum constants.
        if (readGroupPlatform != other.readGroupPlatform) {
            return false;
        }
        if (readOrientation != other.readOrientation) {
            return false;
        }
        if (sample == null) {
            if (other.sample != null) {
                return false;
            }
        } else if (!sample.equals(other.sample)) {
            return false;
        }
        return true;
    }
    
    /**
     * Seven references, one for each field.
     */
    private static final int BASE_SIZE = SizeUnit.REFERENCES.toBytes(7);
    
    /**
     * The estimate is fixed and does not grow with the length of the id or sample strings.
     */
    @Override
    public int getEstimatedSizeInBytes() {
        int ret = BASE_SIZE;
        return ret;
    }

    @Override
    public String toString() {
        return "ReadGroupImpl["+id+", "+readGroupPlatform+", "+sample+", "+predictedMedianInsertSize+", "+minDistance+", "+maxDistance+", "+readOrientation+"]";
    }
    
    // ***************
    // Persistence
    // ***************
    public Object writeReplace() throws ObjectStreamException {
        String platform = null;
        if (readGroupPlatform != null) {
            platform = readGroupPlatform.name();
        }
        String orientation = null;
        if (readOrientation != null) {
            orientation = readOrientation.name();
        }
        ReadGroupValue ret = new ReadGroupValue();
        // The id must be set here because asString is called on it directly, and the builder's
        // finish enforces this.
        ret.readGroupId = id.asString();
        ret.platformEnum = platform;
        ret.sample = sample;
        ret.predictedMedianInsertSize = predictedMedianInsertSize;
        ret.minDistance = minDistance;
        ret.maxDistance = maxDistance;
        ret.readOrientationEnum = orientation;
        return ret;
    }

    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        ReadGroupValue ret = (ReadGroupValue) o;
        // Enum names are mapped back with valueOf, which throws IllegalArgumentException for a
        // name that matches no constant; null names stay null.
        id = ReadGroupId.of(ret.readGroupId);
        ReadGroupPlatform readGroupPlatform = null;
        String platform = ret.platformEnum;
        if (platform != null) {
            readGroupPlatform = ReadGroupPlatform.valueOf(platform);
        }
        this.readGroupPlatform = readGroupPlatform;
        sample = ret.sample;
        predictedMedianInsertSize = ret.predictedMedianInsertSize;
        minDistance = ret.minDistance;
        maxDistance = ret.maxDistance;
        PairedSequenceListTools.ReadOrientation orientation = null;
        if (ret.readOrientationEnum != null) {
            orientation = PairedSequenceListTools.ReadOrientation.valueOf(ret.readOrientationEnum);
        }
        this.readOrientation = orientation;
    }
    
    
}
