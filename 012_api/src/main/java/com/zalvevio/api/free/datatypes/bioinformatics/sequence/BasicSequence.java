package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.persistence.model.IdentifiedData;
import com.zalvevio.api.base.persistence.model.LocallyIdentified;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.ClcObjectComponent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * BasicSequence represents a sequence with annotations.
 *
 * In general, BasicSequence handles large objects, such as millions of
 * residues, so it is important to use good iteration mechanisms, such as iterators 
 * provided by the getIterator methods.
 *
 */
public interface BasicSequence extends ClcObjectComponent, IdentifiedData, LocallyIdentified, SymbolSource, FeatureSource, Named {

	/**
	 * An anonymous sequence reports this as its name, as stated on isAnonymous.
	 */
	public final static String NO_NAME = "No name";

	/**
	 * On an anonymous sequence the name still reads back as NO_NAME afterwards, as stated on
	 * isAnonymous.
	 */
	void setName(String id);

	/**
	 * Returns nothing, so any effect is on this sequence itself.
	 */
	void reverseComplement();

	/**
	 * Is this sequence generated from an anonymous input.
	 * <p>
	 * If a sequence is anonymous, editing it and getting the name
	 * will always return NO_NAME.
	 * <p>
	 * BasicSequence implementations must be internally consistent
	 * and return this property.
	 * @return isAnonymous
	 */
	boolean isAnonymous();

	/**
	 * Returns true if the given object is of the same class and has the same contents, whatever
	 * its id.
	 */
	boolean sameContentsAs(Object o);

	/**
	 * Returns the Alphabet for the basic sequence. The Alphabet
	 * defines the mapping from the actual symbols of the DNA,
	 * RNA, peptide or text sequence to these symbols internal representation.
	 *
	 * @return an Alphabet
	 */
	@Override
	Alphabet getAlphabet();

	/**
	 * Returns the residues as an array of bytes that fits length.
	 *
	 * @return the residues
	 */
	byte[] getSymbols();

	/**
	 * Returns the symbols of a specified region as a byte array.
	 *
	 * @param from the starting position of the region
	 * @param to the stopping position of the region
	 * @return the residues
	 */
	byte[] getSymbols(int from, int to);

	/**
	 * Returns the symbols of a specified region as a byte array.
	 * The region must be bounded.
	 *
	 * @param region the region
	 * @return a byte array
	 */
	byte[] getSymbols(Region region);

	/**
	 * Fill the provided buffer with symbols from offset and onwards.
	 *
	 * @param offset the position at which to begin extracting symbols
	 * @param buffer to be filled with symbols
	 * @return number of symbols that were filled into buffer
	 */
	int fillSymbols(int offset, byte[] buffer);

	/**
	 * Returns all symbols of the sequence as a string.
	 *
	 * @return a string
	 */
	String getString();

	/**
	 * Returns the length of the current basic sequence.
	 * E.g. if the sequence contains 'ACGT', length is 4.
	 *
	 * @return return the length
	 */
	@Override
	int getLength();

	/**
	 * Replace a section of the Basic Sequence with the provided symbols. The replaced section begins
	 * at "start" and ends at "end".
	 * 
	 * <p><b>Please Note:</b> Any features existing on 
	 * this sequence prior to the replacement will not be affected, which means they may now reside 
	 * either in regions of unknown sequence, or on top of non-related sequence.</p>
	 * 
	 * <p>e.g. <b>Before:</b><br>
	 * "A<span style="color: red;">CGT</span>A"<br>
	 * <br>
	 * <b>Action:</b><br>
	 * replaceSymbols(CCCCCC, 1, 3);<br>
	 * <br>
	 * <b>After:</b><br> 
	 * "A<span style="color: red;">CCCCCC</span>A"</p>
	 * <br>
	 * 
	 * @param residues The Symbols
	 * @param start The start position of the replaced region
	 * @param end The end position of the replaced region
	 */
	void replaceSymbols(byte[] residues, int start, int end);

	/**
	 * Returns the type of the alphabet.
	 *
	 * @return the type
	 */
	String getAlphabetType();

	/**
	 * Return the symbol at position specified by pos where the position is zero based.
	 *
	 * @param index The position to get a symbol from. Zero based.
	 * @return The symbol at the position
	 */
	byte getResidueIndexAt(int index);

	/**
	 * Return the symbol index at the given zero based position.
	 *
	 */
	byte getSymbolIndexAt(int index);

	/**
	 * Append a single symbol to the sequence.
	 *
	 */
	void appendSymbol(byte symbol);

	/**
	 * Append the given symbols to the sequence.
	 *
	 */
	void appendSymbols(byte[] symbols);

	/**
	 * Replace the symbol at the given position of the current basic sequence.
	 *
	 * @param symbol the new symbol
	 * @param position the position of the symbol to replace
	 */
	void replaceSymbol(byte symbol, int position);

	/**
	 * Insert a series of symbols into the the current basic sequence.
	 * The symbols will be inserted at the specified position.
	 *
	 * @param symbols The symbols to insert
	 * @param position The position to start the insertion
	 */
	void insertSymbols(byte[] symbols, int position);

	/**
	 * Delete all symbols in the range [start,stop[.
	 *
	 * @param start The start position
	 * @param stop The stop position
	 */
	void deleteSymbols(int start, int stop);

	/**
	 * Remove all symbols from the the current sequence
	 */
	void removeAllSymbols();

	/**
	 * Returns an immutable list of the features in no particular order.
	 *
	 * While the list is immutable, the features themselves can be modified. 
	 *
	 * @return an unmodifiable List of Features
	 */
	List<Feature> getFeatures();

	/**
	 * BasicSequenceImplTool.haveSameFeatures compares these sets with equals, so two sequences
	 * with different type sets never match.
	 */
	@Override
	Set<String> getFeatureTypes();

	/**
	 * Returns an iterator over all the Features
	 *
	 * @return an iterator over all the Features
	 */
	@Override
	Iterator<Feature> getFeatureIterator();

	/**
	 * Returns an iterator over all the features with the specified type.
	 *
	 * @param type the type specified for the features
	 * @return an iterator over all the Features with the specified type.
	 */
	@Override
	Iterator<Feature> getFeatureIterator(String type);

	/**
	 * Returns the number of features registered with the object.
	 *
	 * @return the number of features registered
	 */
	@Override
	int getFeatureCount();

	/**
	 * Returns the number of features of the specified type.
	 *
	 * @param type the specified type
	 * @return the number of features of the type specified.
	 */
	@Override
	int getFeatureCount(String type);
	
	/**
	 * Add features to the basic sequence. This is a convenience method. Any 
	 * feature you add should be referencing this BasicSequence already.
	 * 
	 * @param feature The feature to add.
	 */
	void addFeature(Feature feature);
	
	/**
	 * Add a list of features to the basic sequence.
	 * 
	 * @param features A list of features to add.
	 */
	void addFeatures(List<Feature> features);
	
	/**
	 * Remove a single feature, specified by the feature instance.
	 * 
	 * @param feature The feature to remove.
	 * @return true if the feature was found and removed, false otherwise.
	 */
	boolean removeFeature(Feature feature);
	
	/**
	 * Remove a list of features.
	 * 
	 * @param features List of features to remove.
	 * @return true if the all features were successfully removed, false otherwise.
	 */
	boolean removeFeatures(List<Feature> features);
	
	/**
	 * Removes all features of the specified type.
	 *
	 * @param type the specified type
	 * @return the removed features
	 */
	List<Feature> removeFeatureType(String type);

	/**
	 * Removes all Features.
	 *
	 * @return true if there where features to remove.
	 */
	boolean removeAllFeatures();

	/**
	 * Returns an Map containing all attached annotations..
	 *
	 * While the map is immutable, the annotations themselves can be modified.
	 *
	 * @return an immutable Map
	 */
	Map<Object, Object> getAnnotations();

	/**
	 * Get the annotation for the specified key. If there is no value to return
	 * return null.
	 *
	 * @param key the specified key
	 * @return the annotation for the specified key if it exisits, otherwise null
	 * is returned.
	 */
	Object getAnnotation(Object key);

	/**
	 * Does an annotation with the specified key exist. Do not use this for getting the
	 * annotation. Use getAnnotation(key) instead. This method will not unpack the annotation.
	 *
	 * @param key the key for finding the annotation
	 * @return true if the annotation exisits.
	 */
	boolean hasAnnotation(Object key);

	/**
	 * Add an object as an annotation.
	 *
	 * If the specified key already exisits, the annotation with that key
	 * is replaced by the specified one.
	 *
	 * @param key the specified key
	 * @param value the value to store
	 */
	void addAnnotation(Object key, Object value);

	/**
	 * Set a new set of annotations to the current object. Any annotations already
	 * exisiting will be replaced.
	 *
	 * @param annotationMap a new set of annotations to set
	 */
	void setAnnotationData(Map<Object, Object> annotationMap);

	/**
	 * Remove a single annotation for the specified key from the BasicSequence
	 * is an annotation with that key exisits.
	 *
	 * @param key the specified key
	 */
	void removeAnnotation(Object key);

	/**
	 * Returns true if this BasicSequence is considered linear. Otherwise, returns
	 * false if it is considered circular.
	 *
	 * @return a boolean
	 */
	@Override
	boolean isLinear();

	/**
	 * Return an iterator over the symbols of the sequence.
	 *
	 * @return an iterator over the residues
	 */
	@Override
	BulkByteIterator getResidueIterator();

	/**
	 * @see #getResidueIterator()
	 */
	@Override
	BulkByteIterator getSymbolIterator();

	/**
	 * Return an iterator over the symbols of the sequence in reverse.
	 *
	 * @return reverse iterator
	 */
	BulkByteIterator getReverseSymbolIterator();

	/**
	 * @see #getResidueIterator(int, int)
	 */
	@Override
	BulkByteIterator getSymbolIterator(int from, int to);

	/**
	 * Returns an iterator over the residues starting from "from" position (inclusively)
	 * to "to" position (exclusively). Note that if this BasicSequences is circular
	 * it may be impossible to derive whether a sequence is containing more than one round.
	 *
	 * @param from The position of the first residue in the region.
	 * @param to The position of the last residue in the region.
	 * @return Return iterator over the residues.
	 */
	@Override
	BulkByteIterator getResidueIterator(int from, int to);

	/**
	 * Collects all annotation keys found in the region in the provided collection of unique objects.
	 *
	 * @param annotationKeys
	 */
	void collectAnnotationKeys(Set<Object> annotationKeys);

	/**
	 * Collects all feature keys found in the region in the provided collection of unique objects.
	 *
	 * @param typeSet
	 */
	void collectFeatureTypes(Set<String> typeSet);

	/**
	 * Returns the Taxonomy ID of the sequence. Taxonomy may be null. Otherwise a
	 * taxonomy ID according to the ncbi taxonomy data base may be returned. This may be represented either as
	 * a pure integer e.g. "6432" or as in an URN format e.g. "ncbi_taxid:6432".
	 *
	 * @return Taxonomy ID of the sequence
	 */
	String getTaxonomy();

	/**
	 * Set the Taxonomy ID of the sequence. The taxonomy should preferably be in the
	 * URN format
	 *
	 * @param taxonomy
	 */
	void setTaxonomy(String taxonomy);
}
