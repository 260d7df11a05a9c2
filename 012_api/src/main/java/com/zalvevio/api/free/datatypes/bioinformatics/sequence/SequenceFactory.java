package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

/**
 * Interface describing the necessary methods to create instances of {@link BasicSequence}.
 *
 */
public interface SequenceFactory {

	/**
	 * Creates a new {@link BasicSequence} identical to {@code sequence}
	 * @param sequence the sequence to be copied
	 * @return copy of {@code sequence}
	 */
	public BasicSequence createBasicSequence(final BasicSequence sequence);

	/**
	 * Creates a {@link BasicSequence}.
	 * 
	 * @param seqName   name of sequence
	 * @param symbols   sequence data
	 * @param alphabetName 
	 * 						the name of the {@link Alphabet} in which the symbols are encoded. If null the default {@code Alphabet} will be used.
	 * @return a new {@code Basic Sequence} with the specified arguments set.
	 */
	public BasicSequence createBasicSequence(final String seqName, final byte[] symbols, final String alphabetName);

	/**
	 * Creates a {@link BasicSequence}.
	 * 
	 * @param seqName   name of sequence
	 * @param symbols   sequence data
	 * @param alphabetName 
	 * 						the name of the {@link Alphabet} in which the symbols are encoded. If null the default {@code Alphabet} will be used.
	 * @return a new {@code Basic Sequence} with the specified arguments set.
	 */
	public BasicSequence createBasicSequence(final String seqName, final CharSequence symbols, final String alphabetName);
	
	/**
	 * Creates a {@link BasicSequence} consisting of the specified {@link com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource}.
	 * 
	 * @param sequence	{@link com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource} 
	 *                  which contains the data to set in this {@link BasicSequence}
	 * @param name      name of the new sequence
	 * @return a new {@code Basic Sequence} with the specified arguments set.
	 */
	public BasicSequence createBasicSequence(final BasicSequence sequence, final String name);

	/**
	 * Creates a {@link BasicSequence} consisting of the specified {@link com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource}.
	 * 
	 * @param sequence	{@link com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource}
	 * @param region	the region to cut out of the sequence
	 * @return a {@link BasicSequence} consisting of a part described by {@code region} 
	 */
	public BasicSequence createSubSequence(final BasicSequence sequence, final Region region);
	
	/**
	 * Creates a {@link BasicSequence} consisting of a part described by {@code start} and {@code end}
	 * @param sequence 
	 * @param start	the start position
	 * @param end	the end position
	 * @return a subsequence ranging from {@code start} and {@code end}
	 */
	public BasicSequence createSubSequence(final BasicSequence sequence, final int start, final int end);
	
	/**
	 * Create a {@link BasicSequence} with symbols corresponding to
	 * the reversed complement nucleotide residues of the specified sequence.
	 *
	 * @param sequence to reverse complement. Only {@link com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence} is allowed.
	 * @return a reverse complemented sequence
	 * @throws IllegalArgumentException if the argument is not a
	 * {@link com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence}
	 */
	public BasicSequence createReverseComplement( BasicSequence sequence);
	
	/**
	 * Builds a {@link Sequence}.
	 *
	 * @param seqName   name of sequence
	 * @param symbols   sequence data
	 * @param alphabetName the name of the {@link Alphabet} in which the symbols are encoded. If null the default {@code Alphabet} will be used.
	 * @return A {@code Sequence} with the specified arguments set.
	 */
	public Sequence createSequence(final String seqName, final byte[] symbols, final String alphabetName);
	
		/**
	 * Builds a {@link Sequence}.
	 *
	 * @param seqName   name of sequence
	 * @param symbols   sequence data
	 * @param alphabetName the name of the {@link Alphabet} in which the symbols are encoded. If null the default {@code Alphabet} will be used.
	 * @return A {@code Sequence} with the specified arguments set.
	 */
	public Sequence createSequence(final String seqName, final CharSequence symbols, final String alphabetName);

	/**
	 * Creates a {@link Sequence} identical to {@link BasicSequence}.
	 *
	 * @param sequence	{@link BasicSequence} which is used to create the {@link Sequence}
	 * @return a {@code Sequence} with the specified argument set
	 */
	public Sequence createSequence(final BasicSequence sequence);

	/**
	 * Defines the exact binary representation of a {@link BasicSequence}, but not necessarily 
	 * the symbols. The interesting part of this method is the list of 
	 * {@link com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature}s of the
	 * new {@link Sequence}.
	 * 
	 * The symbols of the new sequence must be identical to the old sequence 
	 * @param sequence
	 *            Reference to an exsting sequence
	 * @param fp
	 *            the container for the new sequence
	 * @return a Sequence with the exact binary representation of the
	 *         sequence passed as argument.
	 */
	public Sequence createSequenceReplacement(final BasicSequence sequence,
			BasicSequenceContainer fp);
	
	/**
	 * Creates a new {@link Sequence} from the underlying 
	 * {@link com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource}
	 *
	 * @param sequence
	 * @return
	 */
	public Sequence createSequence (final SymbolSource sequence);
	

	/**
	 * Creates a {@link com.zalvevio.api.base.util.builders.Builder}.
	 *
	 * @return A {@link com.zalvevio.api.base.util.builders.Builder}
	 */
	public SequenceBuilder createBuilder();

}
