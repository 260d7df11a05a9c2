/*
 * Reports that an alignment's sequences were reordered, described by a permutation; join folds
 * another such event for the same alignment object, compared by identity, into this one by
 * combining both permutations with getJoint.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

/**
 * Event indicating that the sequences of an alignment has been permuted.
 * <p/>
 */
public final class AlignmentSequencesPermutedEvent extends AlignmentEvent {

  private Permutation permutation;

  public AlignmentSequencesPermutedEvent(Alignment alignment, Permutation permutation) {
    super(alignment);
    this.permutation = permutation;
  }

  public boolean join(ObjectEvent event) {
    if ((event instanceof AlignmentSequencesPermutedEvent) &&
        (((AlignmentEvent)event).getAlignment() == getAlignment())) {
      // The field is replaced, so getPermutation returns the combined permutation from then on;
      // this event's permutation is passed first and the joined event's second.
      permutation = PermutationTools.getJoint(permutation,
                                              ((AlignmentSequencesPermutedEvent) event).getPermutation()
      );
      return true;
    }
    // Events of another type, or for a different alignment instance, stay separate.
    return false;
  }

  /**
   * Get a permutation describing the changes that took place.
   */
  public Permutation getPermutation() {
    return permutation;
  }
}
