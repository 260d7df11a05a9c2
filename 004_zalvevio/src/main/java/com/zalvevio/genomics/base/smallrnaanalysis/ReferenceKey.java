/*
 * Object-selection parameter key that, given an application context, returns either one sequence
 * list or a list of sequence lists.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.List;

public interface ReferenceKey extends ClcObjectKey
{

   SequenceList getSequenceList(ApplicationContext ac);

   List<SequenceList> getSequenceLists(ApplicationContext ac);

}
