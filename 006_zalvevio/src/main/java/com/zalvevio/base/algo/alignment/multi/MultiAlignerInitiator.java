/*
 * Wraps input objects as alignment states for the tree calculation: null gives a state holding no
 * alignment, an alignment is wrapped as it is, and a single sequence is first made into an
 * alignment by the session's alignment factory.
 */
package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.base.algo.alignment.State;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.base.algo.alignment.emodel.sumpair.AlignmentState;

public class MultiAlignerInitiator{


    public State initiate(Object object){
     if(object == null) return new AlignmentState(null);
     if(object instanceof Alignment)
         return new AlignmentState((Alignment)object);
     if(object instanceof Sequence){   
         return new AlignmentState(FactoryManager.getInstance().getAlignmentFactory().createAlignment((Sequence)object));    
     }
     // Any other type is rejected.
     throw new IllegalArgumentException("Cannot initiate object.");
    }  
}
