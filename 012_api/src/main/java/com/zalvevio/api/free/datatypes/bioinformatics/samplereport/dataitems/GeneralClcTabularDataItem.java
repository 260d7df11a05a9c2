/*
 * Exposes a table model together with an array of Region values and an array of object path
 * strings.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public interface GeneralClcTabularDataItem {

    public TypedClcTableModel getTabular();

    public Region[] getRegions();

    public String[] getObjectPaths();
}
