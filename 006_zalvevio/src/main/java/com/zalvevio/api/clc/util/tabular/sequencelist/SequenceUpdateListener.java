/*
 * Fixes EditDataListener to BasicSequence, giving the sequence edit actions their listener type.
 */
package com.zalvevio.api.clc.util.tabular.sequencelist;

import com.zalvevio.api.clc.util.tabular.EditDataListener;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

public interface SequenceUpdateListener extends EditDataListener<BasicSequence>
{
}
