/*
 * Adds each sequence's Pfam domain features to the input objects. It walks search.sequences in
 * order with one counter that starts at 1 and rises by one per sequence, whether the sequence sits
 * in a protein list or stands alone. That number picks the feature list out of mappingToFeatures,
 * which PfamDomainSearch builds with the same numbering. Each object is changed inside its own
 * undo and event block.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFeatureChangedEvent;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

class FeatureAttacher implements Callable<Object> {
    /**
     * Keys are 1-based sequence numbers and values are feature lists; FeatureModifier reads this
     * map too.
     */
    final Map mappingToFeatures;
    final PfamDomainSearch search;
    FeatureAttacher(PfamDomainSearch search, Map mappingToFeatures) {
        this.search = search;
        this.mappingToFeatures = mappingToFeatures;
    }
    
    public Object call() throws Exception {
                // Attach the features to the different ClcObjects
                SingleInt modIndex = new SingleInt(1);
                for (ClcObject seqList: search.sequences) {
                    seqList.startUndoAndEventBlock("pfam domains");
                    if (seqList instanceof ProteinSequenceList) {
                        ProteinSequenceList castedSeqList = (ProteinSequenceList)seqList;
                        IoList lazyList = castedSeqList.asIoListofBasicSequences();
                        // FeatureModifier shares modIndex, so numbering carries on from list to
                        // list and into later single sequences.
                        lazyList.modifyAll(new FeatureModifier(this, modIndex), 0, lazyList.size(), NullActivity.INSTANCE);
                        castedSeqList.fireEvent(new SequenceListFeatureChangedEvent(castedSeqList));
                    } else if (seqList instanceof Sequence) {
                        Sequence seq = (Sequence)seqList;
                        if (mappingToFeatures.containsKey(modIndex.n)) {
                            seq.addFeatures((List) mappingToFeatures.get(modIndex.n));
                            seq.fireEvent(new SequenceFeatureChangedEvent(seq));
                        }
                        // Counts this sequence even when it has no hits, which keeps later numbers
                        // aligned; objects of other types do not advance the counter.
                        modIndex.n++;
                    }
                    seqList.endUndoAndEventBlock();
                }
                return null;                
    }
    
    
};
