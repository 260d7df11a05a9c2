/*
 * Holds a read group's id, platform, sample, insert size hints and read orientation. The builder
 * fills it through setters, and the getters expose the fields, except that
 * getPredictedMedianInsertSize derives a value from the two distances when none was set. For
 * serialization, writeReplace flattens the object into a ReadGroupValue with enums stored by name,
 * and restoreState reverses that onto a blank instance. createObject returns a field-by-field
 * copy, and equals and hashCode cover all seven fields.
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

    private static final long serialVersionUID = 1;

    private ReadGroupId id;
    private ReadGroupPlatform readGroupPlatform;
    private String sample;
    private Integer predictedMedianInsertSize;
    private Integer minDistance;
    private Integer maxDistance;
    private PairedSequenceListTools.ReadOrientation readOrientation;
    /**
     * The size estimate counts seven references, one per instance field, so it does not grow with
     * the length of the sample string.
     */
    private static final int BASE_SIZE = SizeUnit.REFERENCES.toBytes(7);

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
        // A median that was set explicitly always wins over the derived one.
        if (predictedMedianInsertSize != null)
            return predictedMedianInsertSize;
        // Zero is excluded because log10(0) is negative infinity, which would collapse the result
        // to 0.
        if (minDistance == null || maxDistance == null || minDistance == 0 || maxDistance == 0)
            return null;
        // The geometric mean sqrt(min * max), computed in log space: min 100 and max 400 give
        // 10^((2 + 2.602) / 2) = 10^2.301, which rounds to 200.
        return (int) Math.round(Math.pow(10,  (0.5 * Math.log10(minDistance) + 0.5 * Math.log10(maxDistance))));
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
     * Called from the builder's finish. It fills a range only when a median was given and both
     * bounds are null: a median of 300 gives min 150 (integer division) and max 600. If either
     * bound was set, both stay as they are, so a lone bound leaves the other null.
     */
    void adjustDistances() {
        if (predictedMedianInsertSize == null)
            return;
        if (minDistance != null || maxDistance != null)
            return;
        minDistance = predictedMedianInsertSize / 2;
        maxDistance = predictedMedianInsertSize * 2;
    }

    @Override
    public PairedSequenceListTools.ReadOrientation getReadOrientation() {
        return readOrientation;
    }

    void setId(String id) {
        // Stored as a ReadGroupId, which is the form getId, equals and writeReplace work with.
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
        // Copies the fields one by one into a new instance; the objects they refer to are shared
        // with this one, not duplicated.
        final ReadGroupImpl copy = new ReadGroupImpl();
        copy.id = this.id;
        copy.readGroupPlatform = this.readGroupPlatform;
        copy.sample = this.sample;
        copy.predictedMedianInsertSize = this.predictedMedianInsertSize;
        copy.minDistance = this.minDistance;
        copy.maxDistance = this.maxDistance;
        copy.readOrientation = this.readOrientation;
        return copy;
    }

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
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ReadGroupImpl other = (ReadGroupImpl) obj;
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
        // Platform and orientation are compared by reference, which holds because they are enum
        // constants, as the name() and valueOf calls below rely on.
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
        return "ReadGroupImpl[" + id + ", " + readGroupPlatform + ", " + sample
                + ", " + predictedMedianInsertSize + ", " + minDistance + ", " + maxDistance + ", " + readOrientation
                + "]";
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final ReadGroupValue v = new ReadGroupValue();
        // Needs a non-null id, which the builder's finish requires before it returns an instance.
        v.readGroupId = id.asString();
        // Enums are stored by name, so the stored form does not depend on constant order but does
        // depend on the names; restoreState maps them back with valueOf, which throws
        // IllegalArgumentException for an unknown name.
        v.platformEnum = (readGroupPlatform == null) ? null : readGroupPlatform.name();
        v.sample = sample;
        v.predictedMedianInsertSize = predictedMedianInsertSize;
        v.minDistance = minDistance;
        v.maxDistance = maxDistance;
        v.readOrientationEnum = (readOrientation == null) ? null : readOrientation.name();
        return v;
    }

    @Override
    public void restoreState(final Object serialized) throws ObjectStreamException {
        // Expects the ReadGroupValue shape produced by writeReplace; any other type fails this
        // cast with a ClassCastException.
        final ReadGroupValue v = (ReadGroupValue) serialized;
        this.id = ReadGroupId.of(v.readGroupId);
        this.readGroupPlatform = (v.platformEnum == null) ? null : ReadGroupPlatform.valueOf(v.platformEnum);
        this.sample = v.sample;
        this.predictedMedianInsertSize = v.predictedMedianInsertSize;
        this.minDistance = v.minDistance;
        this.maxDistance = v.maxDistance;
        this.readOrientation = (v.readOrientationEnum == null) ? null : PairedSequenceListTools.ReadOrientation.valueOf(v.readOrientationEnum);

    }

}
