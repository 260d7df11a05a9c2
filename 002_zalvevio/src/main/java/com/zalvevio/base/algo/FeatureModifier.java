/*
 * Adds features to the sequences of a lazy protein list during IoList.modifyAll, reading and
 * advancing the counter it shares with FeatureAttacher.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.util.List;

class FeatureModifier implements IoList.Modifier<BasicSequence, BasicSequence> {
    final SingleInt modIndex;
    final FeatureAttacher attacher;
    
    FeatureModifier(FeatureAttacher attacher, SingleInt i) {
        this.attacher = attacher;
        this.modIndex = i;
    }

    /**
     * Ignores the index argument: the shared counter picks the features and advances once per
     * sequence, hit or not, and the same object is returned.
     */
    public BasicSequence modify(int index, BasicSequence i) {
        if (attacher.mappingToFeatures.containsKey(modIndex.n)) {
            i.addFeatures((List) attacher.mappingToFeatures.get(modIndex.n));
        }
        modIndex.n++;
        return i;
    }
    
}
