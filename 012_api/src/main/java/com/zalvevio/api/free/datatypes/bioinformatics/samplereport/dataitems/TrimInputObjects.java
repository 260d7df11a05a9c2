/*
 * Exposes a list of TrimInputObject entries for a report item.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems;

import java.util.List;

public interface TrimInputObjects {
    public List<TrimInputObject> getInputObjects();
}
