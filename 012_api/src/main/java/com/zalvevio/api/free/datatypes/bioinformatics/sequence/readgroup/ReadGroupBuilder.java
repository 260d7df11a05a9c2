/*
 * Declares a builder that collects read-group fields one setter at a time, or all at once from an
 * existing read group through copyFrom, and produces the read group when finish is called.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;

public interface ReadGroupBuilder extends Cleanupable
{
    void setId(String id);
    void setPlatform(ReadGroupPlatform platform);
    void setSample(String sample);
    void setPredictedMedianInsertSize(Integer insertSize);
    void setReadOrientation(PairedSequenceListTools.ReadOrientation readOrientation);
    void setMinDistance(int minDistance);
    void setMaxDistance(int maxDistance);
    void copyFrom(ReadGroup readGroup);

    ReadGroup finish();
}
