package com.zalvevio.api.base.io;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Reference;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;

import java.util.List;

/**
 * This interface is to parse data into sequences. If a stream is to be parsed first {@link #startConsumingSequence()}
 * is called, then data from the stream is put into the consumer via the <code>consume</code> methods.
 * 
 * @see SequenceImportPlugin
 * @see AbstractSequenceConsumer
 */
public interface SequenceConsumer
{
	// --- Sequence symbols
	void consume(BasicSequence s);


	/**
	 * How many sequences has been consumed this far?
	 * 
	 * @return the number of consumed sequences
	 */
	int consumedSequenceCount();

	/**
	 * Called before the symbols when the parser can detect the alphabet.
	 */
	void setAlphabet(Alphabet a);


	/**
	 * Start consuming symbols of a sequence. These may come via multiple calls to the symbols-method.
	 * 
	 * @param a
	 *            the alphabet of the sequence
	 */
	void startConsumingSequence(Alphabet a);


	/**
	 * Start consuming symbols of a sequence. We do not know the alphabet of the symbols. These may come via multiple
	 * calls to the symbols-method
	 * 
	 */
	void startConsumingSequence();

	/**
	 * This method should return true if and only if we have called one of the <code>startConsumingSequence</code>
	 * methods and the sequence has not been finished yet.
	 * 
	 * @return A boolean indicating if we are currently consuming a sequence
	 */
	boolean isConsumingSequence();



	// --- metainfo
	/**
	 * Set name of record in the stream
	 * 
	 * @param name
	 *            the record name
	 */
	void consumeName(String name);

	/**
	 * Accession of the record currently being consumed.
	 */
	void consumeAccession(String s);

	void consumeDbSource(String s);

	void consumeGbDivision(String s);

	void consumeSegment(String s);

	/**
	 * Keywords of the current record.
	 */
	void consumeKeywords(Keywords k);

	/**
	 * References of the current record, passed as one list.
	 */
	void consumeReferences(List<Reference> refs);

	void consumeComments(String s);

	/**
	 * Add Genbank version to sequence.
	 * 
	 * @param cb
	 *            the version, never <tt>null</tt>
	 */
	void consumeVersion(Version cb);


	// --- taxonomy
	void consumeCommonName(String s);

	/**
	 * Latin name belonging to the taxonomy of the current record; consumeCommonName gives the
	 * common name.
	 */
	void consumeLatinName(String s);

	// --- description
	void consumeDescription(String s);

	// --- annotations
	void consumeLinearity(boolean isLinear);

	/**
	 * Adds one feature to the current sequence; may be called once per feature.
	 */
	void consumeFeature(Feature f);

	/**
	 * Stores an arbitrary annotation under the given key for the current sequence.
	 */
	void consumeAnnotation(Object key, Object value);

	// --- consume symbols
	/**
	 * Index i in ids is to be interpreted as symbolIndex corresponding to alphabet.getSymbol(i)
	 * 
	 * @param ids
	 *            the symbol indices
	 * @param start
	 *            the first index to consume
	 * @param length
	 *            the number of indices to consume
	 */
	void consumeSymbols(byte ids[], int start, int length);


	/**
	 * 
	 * @param symbols
	 *            the symbols to consume
	 * @return how many were actually consumed
	 */
	int consumeSymbols(String symbols);

}
