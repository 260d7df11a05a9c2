/*
 * Creates alignments by delegating to AlignmentImpl's constructors and its builder. The
 * single-sequence form also names the new alignment after the sequence. getResolvables exposes the
 * AlignmentValueResolvable, which persistence uses to map alignment values back to AlignmentImpl.
 */
package com.zalvevio.datatypes.bioinformatics.alignment;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.data.persistence.Resolvable;

import java.util.Collection;

/**
 * Factory for constructing Alignment instances.
 * <p/>
 */
public class AlignmentFactoryImpl implements AlignmentFactory {
    @Override
    public AlignmentBuilder createBuilder() {
        return AlignmentImpl.createBuilder();
    }

    /**
    * Create an Alignment.
    * <p/>
    * @param sequence the sequence used to create the Alignment.
    * @return the newly created Alignment.
    */
   @Override
   public Alignment createAlignment(Sequence sequence) {
      Alignment alignment = new AlignmentImpl(sequence);
      // The name is set between startNoUndoBlock and endNoUndoBlock. The two calls must stay
      // paired: if anything between them throws, endNoUndoBlock is never reached and the block is
      // left open.
      alignment.startNoUndoBlock();
      alignment.setName(sequence.getName());
      alignment.endNoUndoBlock();
      return alignment;
   }

    @Override
    public Alignment createAlignment(Alphabet alphabet, String[] names, String[] descriptions) {
        // Hands the alphabet, names and descriptions straight to AlignmentImpl; any checks on
        // their lengths happen there.
        return new AlignmentImpl(alphabet, names, descriptions);
    }

    @Override
    public Alignment createAlignment(Sequence[] sequences, int[] offsets, boolean[][] ignores) {
        return new AlignmentImpl(sequences, offsets, ignores);
    }

    @Override
    public Alignment createAlignment(Alignment[] alignments, int[] offsets, boolean[][] ignores) {
        return new AlignmentImpl(alignments, offsets, ignores);
    }


    /**
     * Returns a list holding one AlignmentValueResolvable. The cast makes CreateList.of infer
     * Resolvable as the element type, matching the declared return type.
     */
    public static Collection<Resolvable> getResolvables() {
        return CreateList.of((Resolvable) new AlignmentValueResolvable());
    }
}
