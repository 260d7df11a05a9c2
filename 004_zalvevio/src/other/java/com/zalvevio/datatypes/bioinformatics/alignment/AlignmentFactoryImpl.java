/*
 * Builds alignments for AlignmentFactory callers by handing each request to an AlignmentImpl
 * constructor or builder. It also supplies the Resolvable that turns persisted AlignmentValue
 * objects back into alignments.
 */
package com.zalvevio.datatypes.bioinformatics.alignment;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.alignment.AlignmentValue;
import com.zalvevio.data.persistence.Resolvable;

import java.util.Collection;

public class AlignmentFactoryImpl implements AlignmentFactory
{
    public AlignmentBuilder createBuilder() {
        return AlignmentImpl.createBuilder();
    }

    public Alignment createAlignment(Sequence seq) {
        Alignment aln = new AlignmentImpl(seq);
        // The name is copied from the sequence inside a no-undo block, and the block is closed
        // before the alignment is returned.
        aln.startNoUndoBlock();
        aln.setName(seq.getName());
        aln.endNoUndoBlock();
        return aln;
    }

    public Alignment createAlignment(Alphabet alphabet, String[] symbolss, String[] residuess) {
       return new AlignmentImpl(alphabet, symbolss, residuess);
    }

    public Alignment createAlignment(Sequence[] seqs, int[] rlets, boolean[][] presenceMask) {
        return new AlignmentImpl(seqs, rlets, presenceMask);
    }

    public Alignment createAlignment(Alignment[] seqs, int[] rlets, boolean[][] presenceMask) {
        return new AlignmentImpl(seqs, rlets, presenceMask);
    }

    public static Collection<Resolvable> getResolvables() {
		// Maps the AlignmentValue class to a replaceable. Each getReplaceable call gives a new,
		// empty AlignmentImpl for the stored value to be restored into.
		Resolvable resolvable = new Resolvable() {
            public Class<?> getValueObjectClass() {
                return AlignmentValue.class;
            }
            public Replaceable getReplaceable() {
            	return new AlignmentImpl();
            }
        };
        // A single-element collection, since this factory registers one value class.
        return CreateList.of(resolvable);
	}
}
