package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotationBuilder;

/**
 * Builds exactly the two mates of one pair. Both annotations share annotationId, and exactly one
 * of them must be the left read.
 */
final class PairedEndAnnotationBuilderImpl implements PairedEndAnnotationBuilder {

  private final String annotationId = PersistenceUtil.getNextId();

  /**
    * counts the number of paired end annotations created.
    * Starts at 0 and increments every time {@link #createPairedEndAnnotation(int, int, int, boolean, boolean, int, String, int)} is called
    */
  private int createdCount = 0;
  /**
    * Keeps track of whether the left read of a paired end annotation has been created yet.
    */
  private boolean leftReadSet = false;

  @Override
  public PairedEndAnnotation createPairedEndAnnotation(int basicSequenceIndexOfStart, int basicSequenceIndexOfEnd, int pairedEndInsertLengthAsStored, boolean leftRead, boolean reverse, int readGroupIndex, String read, int alignmentNumber) throws IllegalStateException {
    // A third call is rejected once two annotations exist.
    if (createdCount > 1) {
      throw new IllegalStateException("The first paired end annotation has already been created");
    } else if (leftReadSet && leftRead) {
      throw new IllegalStateException("Both paired end annotations cannot have left read set");
    }
    // The state is updated before the check below. If that check fails, createdCount is already 2
    // and this builder refuses any further calls.
    leftReadSet |= leftRead;
    createdCount++;
    // This is only checked on the second call, since the first call may be either mate.
    if (!leftReadSet && createdCount == 2) {
      throw new IllegalStateException("One of the paired end annotations must have left read set to true");
    }

    return new PairedEndAnnotationImpl(basicSequenceIndexOfStart, basicSequenceIndexOfEnd, pairedEndInsertLengthAsStored, leftRead, reverse, -1, readGroupIndex, read, alignmentNumber, annotationId);
  }
}
