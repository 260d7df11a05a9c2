/*
 * Declares a multiple sequence aligner whose three switches choose fast modes for tree building,
 * distance calculation and alignment, and whose align combines a list of sequence sources into one
 * alignment.
 */
package com.zalvevio.api.clc.algorithms.alignment.multi;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

import java.util.List;

public interface MultiAlignerInterface {

    public void setFastTree(boolean fastTree);

    public void setFastDistances(boolean fastDistances);

    public void setFastMultiAlignment(boolean fastMultiAlignment);

    public Alignment align(List<SequenceSource> list, boolean suppressStatus);
}
