/*
 * Creates alignments and alignment builders by handing each request to an AlignmentImpl
 * constructor or to its builder. It also lists resolvables that map two persisted alignment value
 * classes to new, empty AlignmentImpl objects. Only the single-sequence overload adds a step of
 * its own, copying the sequence's name onto the new alignment.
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
import com.zalvevio.data.bioinformatics.sequences.alignment.AlignmentValue2;
import com.zalvevio.data.persistence.Resolvable;

import java.util.Collection;

public class AlignmentFactoryImpl implements AlignmentFactory
{

	public AlignmentBuilder createBuilder() 
	{
		return AlignmentImpl.createBuilder();
	}
	
	public Alignment createAlignment(Sequence sequence) 
	{
		Alignment result = new AlignmentImpl(sequence);
        // setName is wrapped between startNoUndoBlock and endNoUndoBlock, and the end call comes
        // before the return so the block is closed once the alignment is handed out.
        result.startNoUndoBlock();
        result.setName(sequence.getName());
        result.endNoUndoBlock();
        return result;
	}

	public Alignment createAlignment(Alphabet alphabet, String[] names, String[] seqStrings) {
		return new AlignmentImpl(alphabet, names, seqStrings);
	}

	public Alignment createAlignment(Sequence[] seqs, int[] startPositions, boolean[][] residues) {
		return new AlignmentImpl(seqs, startPositions, residues);
	}

	public Alignment createAlignment(Alignment[] alignments, int[] startPositions, boolean[][] residues) {
		return new AlignmentImpl(alignments, startPositions, residues);
	}
	
    
    /**
    * Returns a valid collection of resolvables for this class.
    * @return the collection.
    */
    public static Collection<Resolvable> getResolvables() {
        // AlignmentValue and AlignmentValue2 both resolve to AlignmentImpl. Each getReplaceable
        // call builds a new empty AlignmentImpl, so resolved values never share an instance.
        return CreateList.of(
				new Resolvable() {
					public Class<?> getValueObjectClass() {
						return  AlignmentValue.class;
					}

					public Replaceable getReplaceable() {
						return new AlignmentImpl();
					}
				},
				new Resolvable() {
					public Class<?> getValueObjectClass() {
						return  AlignmentValue2.class;
					}

					public Replaceable getReplaceable() {
						return new AlignmentImpl();
					}
				}
        );
    }


}
