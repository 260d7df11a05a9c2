/*
 * Acts as the output sink for a repertoire: beginClonotype hands out a receiver for each
 * clonotype, and the two record hooks do nothing unless overridden.
 */
package com.zalvevio.api.genomics.base.immune.output;

import com.zalvevio.api.genomics.base.immune.references.ImmuneReferences;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.util.Set;

public interface ImmuneRepertoireOutputHandler {

    ClonotypeReceiver beginClonotype();

    default void recordReferences(ImmuneReferences refs) {}

    default void recordPotentialClonotye(Set<SegmentType> identifiedSegmentTypes) {}
}
