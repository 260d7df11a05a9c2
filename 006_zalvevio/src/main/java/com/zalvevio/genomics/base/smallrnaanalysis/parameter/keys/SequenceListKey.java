/*
 * Object key for sequence lists, adding typed accessors that resolve the selected list, or all
 * selected lists, through a given application context.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.List;

public interface SequenceListKey
        extends ClcObjectKey {

    SequenceList getSequenceList( ApplicationContext applicationContext );

    List<SequenceList> getSequenceLists( ApplicationContext applicationContext );

}
