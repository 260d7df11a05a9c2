/*
 * Stores a biological sequence's name, symbol codes, annotations and features in compact arrays,
 * and rebuilds strings, lists and maps from them on each read. Symbols are kept as raw bytes. When
 * there are at least three symbols and all are below 4, they are instead packed four to a byte
 * behind a two-byte header. Names are UTF-8 bytes, annotations are a flat key-value array and
 * features a plain array, and shared zero-length arrays mark "none" by identity. Constructors
 * copy, reverse-complement or cut an existing sequence through matching static helpers for
 * symbols, annotations and features. Mutators of name, symbols, features and annotations first
 * evict the object from the usage cache when a replacer is attached. Ids join a per-instance
 * counter prefix to a per-process random suffix, and equals and hashCode go through that id.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.ByteArrayIterator;
import com.zalvevio.api.base.util.iterator.ReverseByteArrayIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.CloneableAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceImplTool;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ValidatedSequenceAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.ExternalInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.framework.permission.NotifyResiduesReplacedPermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.NotifySequenceComplementedPermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.NotifySequenceReversedPermissionController;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectReplacer;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.bioinformatics.sequences.sequence.AbstractLeanSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.AbstractLeanSequenceValue2;
import com.zalvevio.data.bioinformatics.sequences.sequence.AbstractLeanSequenceValue3;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * getAlphabet is called throughout but not defined in this class; it decides complementability,
 * residue mapping and string conversion for every symbol operation below.
 */
abstract class AbstractLeanSequence implements LeanSequence, SizeEstimateable {

    /**
     * Empty replacement passed to residue-replaced notifications, so a reported range reads as
     * deleted rather than substituted.
     */
    private static final byte[] NO_SYMBOLS = new byte[0];   

    /**
     * Identity marker for an anonymous sequence: isAnonymous, unpackString and the size estimate
     * compare by reference, so only this instance counts as "no name".
     */
    private static final byte[] PACKED_NO_NAME = new byte[0];
    /**
     * getName returns this text for anonymous sequences, and packString maps it back to
     * PACKED_NO_NAME, so a get/set round trip keeps the sequence anonymous.
     */
    private static final String UNPACKED_NO_NAME = "No name";

    /**
     * Shared iterator handed out whenever there are no features, avoiding an allocation per call.
     */
    private static final Iterator<Feature> EMPTY_ITERATOR = Collections.<Feature>emptyList().iterator();
    /**
     * Bytes charged per array slot in getEstimatedSizeInBytes; annotation slots count keys and
     * values separately.
     */
    private static final int REFERENCE_SIZE = SizeEstimateable.SizeUnit.REFERENCES.toBytes(1);
    /**
     * Fixed amount added to every size estimate; the three *_BASE_SIZE constants below are added
     * only when that part is present.
     */
    private static final int BASE_SIZE = 48 + 96;
    private static final int ANNOTATIONS_BASE_SIZE = 24;
    private static final int FEATURES_BASE_SIZE = 24;
    private static final int NAME_BASE_SIZE = 24;


    /**
     * Shared empty markers tested by identity throughout; writeReplaceAbstractLeanSequence stores
     * them as null and the restore methods turn null back into these same instances.
     */
    private static final Feature[] PACKED_NO_FEATURES = new Feature[0];
    private static final Object[] PACKED_NO_ANNOTATIONS = new Object[0];

    // the 64 characters used to encode ids, one character per 6 bits
    static final byte[] VALID_ID_ASCII_CHARS = { 
        (byte)'A',(byte)'B',(byte)'C',(byte)'D',(byte)'E',(byte)'F',(byte)'G', 
        (byte)'H',(byte)'I',(byte)'J',(byte)'K',(byte)'L',(byte)'M',(byte)'N', 
        (byte)'O',(byte)'P',(byte)'Q',(byte)'R',(byte)'S',(byte)'T',(byte)'U', 
        (byte)'V',(byte)'W',(byte)'X',(byte)'Y',(byte)'Z',(byte)'a',(byte)'b', 
        (byte)'c',(byte)'d',(byte)'e',(byte)'f',(byte)'g',(byte)'h',(byte)'i', 
        (byte)'j',(byte)'k',(byte)'l',(byte)'m',(byte)'n',(byte)'o',(byte)'p',
        (byte)'q',(byte)'r',(byte)'s',(byte)'t',(byte)'u',(byte)'v',(byte)'w',
        (byte)'x',(byte)'y',(byte)'z',(byte)'0',(byte)'1',(byte)'2',(byte)'3',
        (byte)'4',(byte)'5',(byte)'6',(byte)'7',(byte)'8',(byte)'9',(byte)'-',
        (byte)'_', 
    };

    /**
     * Seeds both the id suffix and the starting counter once, when the class is initialised.
     */
    private static final Random RANDOM_SEEDER = new Random();
    /**
     * Computed once per class initialisation and shared by all instances, so two sequences created
     * in one process differ only in their prefix.
     */
    private static final String RANDOM_IDSUFFIX = longToString(RANDOM_SEEDER.nextLong());
    /**
     * Random start for the prefix counter; getAndIncrement hands each new or re-identified
     * sequence a distinct value within the process until the long wraps.
     */
    private static final AtomicLong IDGEN = new AtomicLong(RANDOM_SEEDER.nextLong());

    /**
     * Annotation key under which getTaxonomy and setTaxonomy store the taxonomy string.
     */
    static final String TAXONOMY_ANNOTATION_KEY = "OTU_TAXONOMY";


    /**
     * For sequences created here this holds the 11 ASCII bytes from longToBytes; restored
     * sequences take whatever bytes the value object carried, and prefixToString handles both
     * forms.
     */
    private byte[] idPrefix;
    private String idSuffix;

    /**
     * UTF-8 bytes of the name, or PACKED_NO_NAME for an anonymous sequence.
     */
    private byte[] name;

    /**
     * Either raw symbol codes (empty, or first byte non-negative) or the packed form built by
     * packSymbols (first byte negative); every reader checks the sign of byte 0 to choose.
     */
    private byte[] symbols;

    /**
     * Flat [key, value, key, value, ...] array, or PACKED_NO_ANNOTATIONS when empty; a value's
     * index is always its key's index plus one.
     */
    private Object[] annotations;
    /**
     * Feature array in insertion order, or PACKED_NO_FEATURES when empty.
     */
    private Feature[] features;

    /**
     * Set by setReplaceInfo; while null, getId returns the local id and invalidateReplacement does
     * nothing.
     */
    private transient volatile ClcObjectReplacer replacer;
    private transient volatile int replaceIndex;


    /**
     * Fresh sequence with a new id and no annotations or features; a null or "No name" name
     * becomes anonymous.
     */
    AbstractLeanSequence(String name, byte[] symbols) {
        idPrefix = nextIdPrefix();
        idSuffix = RANDOM_IDSUFFIX;
        this.name = packString(name);
        this.symbols = packSymbols(symbols); 
        annotations = PACKED_NO_ANNOTATIONS;
        features = PACKED_NO_FEATURES;
    }

    /**
     * Builds the plain sequence first so the id, name and symbols are set, then replaces the empty
     * markers with packed copies of the given map and list.
     */
    AbstractLeanSequence(String name, byte[] symbols, Map<Object, Object> annotations, List<Feature> features) {
        this(name, symbols);
        this.annotations = packAnnotations(annotations);
        this.features = packFeatures(features);
    }

    /**
     * Copy constructor that gets a new id but shares the name bytes; with reverse set it
     * reverse-complements symbols, notifies annotations and reverses features against the original
     * length.
     */
    AbstractLeanSequence(AbstractLeanSequence original, boolean reverse) {
        int originalLength = original.getLength();
        idPrefix = nextIdPrefix();
        idSuffix = RANDOM_IDSUFFIX;
        name = original.name;
        symbols = getPackedSymbolsClone(original.symbols, reverse, original.getAlphabet());
        annotations = getPackedAnnotationsClone(original.annotations, reverse, originalLength);
        features = getPackedFeaturesClone(original.features, reverse, originalLength);
    }

    /**
     * Copies the half-open range [start, end); for example start 2, end 5 on a 10-symbol sequence
     * keeps 3 symbols, and end equal to start gives an empty sequence. Both checks run before any
     * field is assigned.
     */
    AbstractLeanSequence(AbstractLeanSequence original, int start, int end) {
        int originalLength = original.getLength();
        if( ( 0 > start ) || ( (originalLength < end) ) ) {
            throw new IndexOutOfBoundsException("start "+ start + " and/or end " + end  + " are out of bounds [0.." + originalLength + "]" );
        }
        if( end < start ) {
            throw new IllegalArgumentException("end cannot be smaller than start: "+end + "<" + start );
        }
        idPrefix = nextIdPrefix();
        idSuffix = RANDOM_IDSUFFIX;
        name = original.name;
        // Each helper receives the original length so it can tell a full-length copy from a real
        // cut.
        symbols = getPackedSubSequenceSymbols(original.symbols, start, end, originalLength);
        annotations = getPackedAnnotationsSubSequence(original.annotations, start, end, originalLength);
        features = getPackedFeaturesSubSequence(original.features, start, end, originalLength);
    }

    /**
     * Copies the symbols covered by the region's intervals; only the region's overall first and
     * last positions are checked against the bounds.
     */
    AbstractLeanSequence(AbstractLeanSequence original, Region region) {
        int originalLength = original.getLength(); 
        if( ( 0 > region.getFirstPos().getMin()) || ( (originalLength < region.getLastPos().getMax()) ) ) {
            throw new IllegalArgumentException("Region " + region + " is out of bounds [0.." + originalLength + "]" );
        }
        idPrefix = nextIdPrefix();
        idSuffix = RANDOM_IDSUFFIX;
        name = original.name;
        symbols = getPackedSubSequenceSymbols(original.symbols, region, originalLength);
        annotations = getPackedAnnotationsSubSequence(original.annotations, region, originalLength);
        features = getPackedFeaturesSubSequence(original.features, region, originalLength);
        // A minus-strand region on a complementable alphabet is first cut, then
        // reverse-complemented in place of the cut data, so the result reads along the minus
        // strand.
        if( getAlphabet().isComplementable() && (region.getStrand() == Region.STRAND_MINUS) ) {
            symbols = getPackedSymbolsClone(symbols, true, original.getAlphabet());
            annotations = getPackedAnnotationsClone(annotations, true, originalLength);
            features = getPackedFeaturesClone(features, true, originalLength);
        }
    }

    /**
     * Compares content rather than identity: name bytes, packed symbol bytes, annotation maps and
     * features, while equals compares only ids.
     */
    @Override
    public final boolean sameContentsAs(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        AbstractLeanSequence other = (AbstractLeanSequence) o;
        // Packed bytes are compared directly; this matches symbol content because packSymbols
        // produces one encoding for a given symbol array.
        if( ! (Arrays.equals(name, other.name) && Arrays.equals(symbols, other.symbols))) {
            return false;
        }
        // getAnnotations builds fresh maps, so the comparison ignores the order of pairs in the
        // flat arrays.
        if( ! getAnnotations().equals(other.getAnnotations())) {
            return false;
        }
        return BasicSequenceImplTool.haveSameFeatures(this, other);
    }

    @Override
    public Iterator<Feature> getSortedIterator(String type) {
        if( features == PACKED_NO_FEATURES ) {
            return EMPTY_ITERATOR;
        }
        List<Feature> featureList = new ArrayList<>();
        for(Feature f : features) {
            if( type.equals(f.getType()) ) {
                featureList.add(f);
            }
        }
        // Orders by the minimum of each region's first position; Collections.sort is stable, so
        // features starting at the same place keep their array order.
        Collections.sort(featureList, new Comparator<Feature>() {
            @Override
            public int compare(Feature o1, Feature o2) {
                return o1.getRegion().getFirstPos().getMin() - o2.getRegion().getFirstPos().getMin();
            }
        });
        return featureList.iterator();
    }

    @Override
    public final String getId() {
        // With a replacer attached, the replacer derives the id from the local id; otherwise the
        // local id is returned as is.
        String localId = getLocalId();
        return replacer == null ? localId : replacer.getGloballyUniqueId(localId);
    }
  
    @Override
    public final String getLocalId() {
        // Prefix is decoded by prefixToString and the shared suffix is appended unchanged.
        return prefixToString(idPrefix)+idSuffix;
    }
    
    @Override
    public final void updateId() {
        // Draws a new counter value, which changes getId and therefore hashCode; the replacer is
        // not evicted here.
        idPrefix = nextIdPrefix();
        idSuffix = RANDOM_IDSUFFIX;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        final AbstractLeanSequence other = (AbstractLeanSequence)obj;
        // Two instances of the same class are equal exactly when their ids match, regardless of
        // content.
        return getId().equals(other.getId());
    }

    @Override
    public final int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return "AbstractLeanSequence [name=" + getName() + ", symbols=" + getString() + "]";
    }


    // sequence methods

    // name

    @Override
    public final String getName() {
        // Decodes the stored bytes on every call; anonymous sequences return "No name".
        return unpackString(name);
    }

    @Override
    public final void setName(String name) {
        // Eviction comes first so a cached copy never reflects the old name.
        invalidateReplacement();
        this.name = packString(name);
    }

    @Override
    public final boolean isAnonymous() {
        // Reference test against the shared marker, not a length check.
        return name == PACKED_NO_NAME;
    }

    // Alphabet

    @Override
    public final String getAlphabetType() {
        return getAlphabet().getType();
    }

    @Override
    public void reverseComplement() {
        // Symbols are reversed before features, but getLength is unchanged by
        // reverse-complementing, so features are mirrored against the same length either way.
        invalidateReplacement();
        reverseComplementPackedSymbols();
        reverseComplementPackedAnnotations();
        reverseComplementPackedFeatures();
    }

    // symbols

    @Override
    public final byte getSymbolIndexAt(int index) {
        // Works on raw or packed storage without unpacking the whole array.
        return unpackSymbol(symbols, index);
    }

    @Override
    public final byte getResidueIndexAt(int index) {
        // Maps the stored symbol code to its residue index through the alphabet.
        return getAlphabet().getResidueIndex(unpackSymbol(symbols, index));
    }

    @Override
    public final byte[] getSymbols() {
        // Returns a new array each time, so callers may change it without affecting the sequence.
        return unpackSymbols(symbols);
    }

    @Override
    public final byte[] getSymbols(int start, int end) {
        // Half-open range [start, end), unpacked straight into a new array of end - start bytes.
        return unpackSymbols(symbols, start, end);
    }
    
    @Override
    public final byte[] getSymbols(Region region) {
        // Symbols of each interval are concatenated in region order; minus-strand regions on a
        // complementable alphabet are then reverse-complemented in the copy.
        byte[] result = unpackSymbols(symbols, region);
        if( (region.getStrand() == Region.STRAND_MINUS) && getAlphabet().isComplementable() ) {
            AlphabetTools.reverseComplement(result, getAlphabet());
        }
        return result;
    }

    @Override
    public final int fillSymbols(int offset, byte[] buffer) {
        // Guard against reading byte 0 of an empty array in unpackSymbols.
        if( symbols.length == 0 ) {
            return 0;
        }
        // Copies at most what fits in the buffer and what remains after offset; for example length
        // 10, offset 7 and a 5-byte buffer copy 3 symbols and return 3.
        int count = Math.min(buffer.length, getLength()-offset);
        unpackSymbols(symbols, offset, buffer, 0, count);
        return count;
    }

    @Override
    public final BulkByteIterator getResidueIterator() {
        // Synonyms are resolved on a fresh copy, so stored symbols keep their original codes.
        byte[] residues = getSymbols();
        getAlphabet().resolveSynonyms(residues);
        return new ByteArrayIterator(residues);
    }

    @Override
    public final BulkByteIterator getResidueIterator(int start, int end) {
        byte[] residues = getSymbols(start, end);
        getAlphabet().resolveSynonyms(residues);
        return new ByteArrayIterator(residues);
    }

    @Override
    public final BulkByteIterator getSymbolIterator() {
        return new ByteArrayIterator(getSymbols());
    }

    @Override
    public final BulkByteIterator getSymbolIterator(int start, int end) {
        return new ByteArrayIterator(getSymbols(start, end));
    }

    public final BulkByteIterator getReverseSymbolIterator() {
        // Iterates a fresh copy from last symbol to first.
        return new ReverseByteArrayIterator(getSymbols());
    }

    /**
     * Insertion is a replacement of the empty range [pos, pos), so features and annotations are
     * adjusted the same way as for any edit.
     */
    public final void insertSymbols(byte[] symbols, int pos) {
        replaceSymbols(symbols, pos, pos);
    }

    public final void appendSymbol(byte symbol) {
        int length = getLength();
        // Appending replaces the empty range at the end, [length, length).
        replaceSymbols(new byte[]{ symbol }, length, length);
    }

    public final void appendSymbols(byte[] symbols) {
        int length = getLength();
        replaceSymbols(symbols, length, length);
    }

    public void deleteSymbols(int start, int end) {
        // Deletion replaces [start, end) with nothing.
        replaceSymbols(new byte[0], start, end);
    }

    public final void removeAllSymbols() {
        replaceSymbols(new byte[0], 0, getLength());
    }

    public void replaceSymbol(byte symbol, int pos) {
        // Replaces exactly one symbol, [pos, pos + 1), so lengths match and features are left
        // unchanged.
        replaceSymbols(new byte[]{ symbol }, pos, pos + 1);
    }

    @Override
    public final void replaceSymbols(byte[] newSymbols, int start, int end) {
        // Evicts first, then updates symbols, features and annotations in that order; features
        // need only the new symbol count, while annotations are handed the new symbols themselves.
        invalidateReplacement();
        symbols = getPackedSymbolsReplace(symbols, newSymbols, start, end);
        features = getPackedFeaturesSymbolsReplaced(features, start, end, newSymbols.length);
        annotations = getPackedAnnotationsSymbolsReplaced(annotations, newSymbols, start, end);
    }

    @Override
    public final String getString() {
        // Unpacks to codes and lets the alphabet turn them into characters.
        return AlphabetTools.convertToString(unpackSymbols(symbols), getAlphabet());
    }

    @Override
    public final int getLength() {
        // Derived from the packed array, so there is no separate length field to keep in sync.
        return getPackedSymbolCount(symbols);
    }


    // feature methods

    @Override
    public final List<Feature> getFeatures() {
        // Arrays.asList is backed by the internal array, so set on the returned list writes
        // straight into the sequence's features.
        return unpackFeatures(features);
    }

    @Override
    public final int getFeatureCount() {
        // Works for the empty marker too, whose length is 0.
        return features.length;
    }

    @Override
    public final int getFeatureCount(String type) {
        if( features == PACKED_NO_FEATURES ) {
            return 0;
        }
        int result = 0;
        for(int i = 0; i < features.length; ++i) {
            if( features[i].getType().equals(type) ) {
                ++result;
            }
        }
        return result;
    }

    public final int getFeatureCount(Set<String> types) {
        // A null type set counts every feature; with no features this returns 0.
        if( (features == PACKED_NO_FEATURES) || (types == null) ) {
            return features.length;
        }
        // An empty set matches no type, so the loop is skipped.
        if( types.isEmpty() ) {
            return 0;
        }
        int result = 0;
        for(int i = 0; i < features.length; ++i) {
            if( types.contains(features[i].getType()) ) {
                ++result;
            }
        }
        return result;
    }

    @Override
    public final int getFeatureCount(String type, int startPos, int endPos) {
        if( features == PACKED_NO_FEATURES ) {
            return 0;
        }
        int result = 0;
        for(int i = 0; i < features.length; ++i) {
            // A null type matches any type; a feature counts when FeatureTools.hasInterestingBound
            // accepts its region for the range with minimum size 0.
            if((  (type == null) || type.equals(features[i].getType())) && FeatureTools.hasInterestingBound(features[i].getRegion(), startPos, endPos, 0)) {
                ++result;
            }
        }
        return result;
    }
    @Override
    public final int getFeatureCount(Set<String> types, int startPos, int endPos) {
        if( features == PACKED_NO_FEATURES ) {
            return 0;
        }
        int result = 0;
        for(int i = 0; i < features.length; ++i) {
            // Same test as the single-type count, with a null set matching every type.
            if( ((types == null) || types.contains(features[i].getType())) && FeatureTools.hasInterestingBound(features[i].getRegion(), startPos, endPos, 0)) {
                ++result;
            }
        }
        return result;
    }

    @Override
    public final Iterator<Feature> getFeatureIterator() {
        if( features == PACKED_NO_FEATURES ) {
            return EMPTY_ITERATOR;
        }
        // Iterates the internal array directly, without a copy.
        return IteratorTools.getArrayIterator(features);
    }

    @Override
    public final Iterator<Feature> getFeatureIterator(final String type) {
        if( features == PACKED_NO_FEATURES ) {
            return EMPTY_ITERATOR;
        }
        // Filters lazily while iterating; type is compared with equals on each feature's type.
        return IteratorTools.getFilteredIterator(IteratorTools.getArrayIterator(features), new Filter<Feature>() { 
            @Override
            public boolean doesInclude(Feature element) {
                return element.getType().equals(type);
            }
        });
    }

    @Override
    public final Iterator<Feature> getFeatureIterator(String type, int startPos, int endPos) {
        if( features == PACKED_NO_FEATURES ) {
            return EMPTY_ITERATOR;
        }
        // Range filtering is left to FeatureTools with a minimum size of 0.
        return FeatureTools.getInterestingFeatures(IteratorTools.getArrayIterator(features), type, startPos, endPos, 0);
    }

    @Override
    public final Iterator<Feature> getFeatureIterator(Set<String> types, int startPos, int endPos) {
        if( features == PACKED_NO_FEATURES ) {
            return EMPTY_ITERATOR;
        }
        return FeatureTools.getInterestingFeatures(IteratorTools.getArrayIterator(features), types, startPos, endPos, 0);
    }
    
    @Override
    public final Iterator<Feature> getFeatureIterator(int startPos, int endPos, int minSize) {
        if( features == PACKED_NO_FEATURES ) {
            return EMPTY_ITERATOR;
        }
        // Passes minSize through, unlike the other range iterators, which fix it at 0.
        return FeatureTools.getInterestingFeatures(IteratorTools.getArrayIterator(features), startPos, endPos, minSize);
    }
    
    @Override
    public final Iterator<Feature> getFeatureIterator(Set<String> types, int startPos, int endPos, int minSize) {
        if( features == PACKED_NO_FEATURES ) {
            return EMPTY_ITERATOR;
        }
        return FeatureTools.getInterestingFeatures(IteratorTools.getArrayIterator(features), types, startPos, endPos, minSize);
    }
    
    
    @Override
    public final Set<String> getFeatureTypes() {
        if( features == PACKED_NO_FEATURES ) {
            return Collections.emptySet();
        }
        // Distinct types collected into a new set, so callers may modify the result.
        Set<String> result = new HashSet<String>();
        for(int i = 0; i < features.length; ++i) {
            result.add(features[i].getType());
        }
        return result;
    }

    @Override
    public final void addFeature(Feature featureToAdd) {
        invalidateReplacement();
        // The feature is bounded against the current sequence length before being appended.
        features = getPackedFeaturesAdd(features, Collections.singletonList(featureToAdd), getLength());
    }

    @Override
    public final void addFeatures(List<Feature> featuresToAdd) {
        invalidateReplacement();
        features = getPackedFeaturesAdd(features, featuresToAdd, getLength());
    }

    @Override
    public final boolean removeFeature(Feature featureToRemove) {
        invalidateReplacement();
        // getPackedFeaturesRemove returns the same array when nothing matched, so the identity
        // comparison on the next line tells whether a feature was removed.
        Feature[] newFeatures = getPackedFeaturesRemove(features, Collections.singleton(featureToRemove));
        boolean result = newFeatures != features;
        features = newFeatures;
        return result;
    }

    public final boolean removeAllFeatures() {
        invalidateReplacement();
        // Returns false only when there were no features; eviction has already happened either
        // way.
        if( features == PACKED_NO_FEATURES ) {
            return false;
        }
        features = PACKED_NO_FEATURES;
        return true;
    }

    /**
     * Counts matches first so the new array can be sized exactly; for example 5 features with 2 of
     * the given type leave a 3-element array and return a 2-element list.
     */
    public final List<Feature> removeFeatureType(String type) {
        invalidateReplacement();
        if( features == PACKED_NO_FEATURES ) {
            return  Collections.emptyList();
        }
        int removeCount = 0;
        for(int i = 0; i < features.length; ++i) {
            if( features[i].getType().equals(type) ) {
                ++removeCount;
            }
        }
        if( removeCount == 0 ) {
            return Collections.emptyList();
        }
        // When every feature matches, the old array itself becomes the returned list and storage
        // drops to the empty marker.
        if( removeCount == features.length ) {
            List<Feature> result = Arrays.asList(features);
            features = PACKED_NO_FEATURES;
            return result;
        }

        Feature[] newFeatures = new Feature[features.length-removeCount];
        List<Feature> removed = new ArrayList<Feature>(removeCount);
        for(int i = 0, featureIndex = 0; i < features.length; ++i) {
            if( features[i].getType().equals(type) ) {
                removed.add(features[i]);
            } else {
                newFeatures[featureIndex++] = features[i];
            }
        }
        features = newFeatures;
        return removed;
    }

    @Override
    public final boolean removeFeatures(List<Feature> featuresToRemove) {
        invalidateReplacement();
        // Copying into a HashSet makes the contains checks in getPackedFeaturesRemove hash lookups
        // instead of list scans.
        Feature[] newFeatures = getPackedFeaturesRemove(features, new HashSet<Feature>(featuresToRemove));
        boolean result = newFeatures != features;
        features = newFeatures;
        return result;
    }

    @Override
    public final Map<Object, Object> getAnnotations() {
        // A new HashMap each call, or the immutable empty map when there are no annotations.
        return unpackAnnotations(annotations);
    }

    @Override
    public final boolean hasAnnotation(Object key) {
        return hasPackedAnnotation(annotations, key);
    }

    @Override
    public final Object getAnnotation(Object key) {
        int index = getPackedAnnotationIndex(annotations, key);
        // Returns null both for a missing key and for a key stored with a null value;
        // hasAnnotation tells them apart.
        return  index < 0 ? null : annotations[index+1]; 
    }

    @Override
    public final void addAnnotation(Object key, Object value) {
        invalidateReplacement();
        // ValidatedSequenceAnnotation values are told they are valid for this sequence before they
        // are stored.
        if( value instanceof ValidatedSequenceAnnotation ) {
            ((ValidatedSequenceAnnotation)value).assumeValidFor(this);
        }
        annotations = getPackedAnnotationsAdd(annotations, key, value);
    }

    @Override
    public final void removeAnnotation(Object key) {
        invalidateReplacement();
        // A missing key leaves the array unchanged; removing the last pair restores the empty
        // marker.
        annotations = getPackedAnnotationsRemove(annotations, key);
    }

    @Override
    public final void setAnnotationData(Map<Object, Object> annotations) {
        invalidateReplacement();
        // Validates every value before packing, so the stored array holds only values that have
        // been told about this sequence.
        for(Object o : annotations.values()) {
            if( o instanceof ValidatedSequenceAnnotation ) {
                ((ValidatedSequenceAnnotation)o).assumeValidFor(this);
            }
        }
        this.annotations = packAnnotations(annotations); 
    }

    @Override
    public final boolean isLinear() {
        // Always true; this class models only linear sequences.
        return true;
    }

    @Override
    public void collectAnnotationKeys(Set<Object> annotationKeys) {
        if( annotations == PACKED_NO_ANNOTATIONS ) {
            return;
        }
        // Steps by two to visit keys only.
        for(int i = 0; i < annotations.length; i += 2) {
            annotationKeys.add(annotations[i]);
        }
    }

    @Override
    public void collectFeatureTypes(Set<String> featureTypes) {
        if( features == PACKED_NO_FEATURES ) {
            return;
        }
        for(int i = 0; i < features.length; ++i) {
            featureTypes.add(features[i].getType());
        }
    }

    @Override
    public final int getEstimatedSizeInBytes() {
        int annotationsSize = 0;
        // Annotation cost is a base plus one reference per key and per value, plus the
        // self-estimate of each value that supports one; for example three plain annotations cost
        // ANNOTATIONS_BASE_SIZE + 6 * REFERENCE_SIZE.
        if (annotations != PACKED_NO_ANNOTATIONS) {
            annotationsSize = ANNOTATIONS_BASE_SIZE+ REFERENCE_SIZE*annotations.length;
            for(int i = 0; i < annotations.length; i += 2) {
                Object value = annotations[i + 1];
                if( value instanceof SizeEstimateable ) {
                    annotationsSize += ((SizeEstimateable)value).getEstimatedSizeInBytes();
                }
            }
        }
        int featureSize = 0;
        // Feature cost is a base plus one reference per feature, plus each feature's own estimate.
        if (features != PACKED_NO_FEATURES) {
            featureSize = FEATURES_BASE_SIZE+features.length*REFERENCE_SIZE;
            for (Feature f : features) {
                featureSize += f.getEstimatedSizeInBytes();
            }
        }
        int nameSize = 0;
        // A 5-byte name adds NAME_BASE_SIZE + 5; anonymous names add nothing.
        if (name != PACKED_NO_NAME) {
            nameSize = NAME_BASE_SIZE+name.length;
        }
        // Symbols are charged by packed byte count, so packed sequences report about a quarter of
        // their length.
        return BASE_SIZE + idPrefix.length + symbols.length + nameSize + annotationsSize + featureSize;
    }

    private void invalidateReplacement() {
        if( replacer != null ) {
            // Evicts this object from the shared usage cache whenever a replacer is attached;
            // callers run this before changing state.
            UsageCache.getInstance().evictSimple(this);
        }
    }

    @Override
    public final void setReplaceInfo(ClcObjectReplacer replacer, int index) {
        // Attaching a replacer changes what getId returns, and so equals and hashCode.
        this.replacer = replacer;
        this.replaceIndex = index;
    }

    @Override
    public final void setReplacement(ClcObject replacement) {
        // copy the volatile fields to locals
        ClcObjectReplacer replacer = this.replacer;
        // Each volatile field is read once, so the call below uses single reads rather than
        // re-reading fields that setReplaceInfo may change.
        int replaceIndex = this.replaceIndex;
        replacer.registerReplacement(this, replaceIndex, replacement);
    }

    // Persistence related

    public AbstractLeanSequence() {
    }

    public static void writeToValue(AbstractLeanSequenceValue3 value, String id, String name, byte[] symbols, List<Feature> features, Map<Object, Object> annotations)
    {
        // Splits the id at the prefix counter length given by PersistenceUtil; the prefix is
        // stored as UTF-8 bytes and the suffix interned.
        value.idPrefix = packString(id.substring(0,PersistenceUtil.getIdPrefixCounterFieldLength()));
        value.idSuffix = id.substring(PersistenceUtil.getIdPrefixCounterFieldLength()).intern();
        // "No name" is stored as the empty name marker, so the restored sequence is anonymous.
        value.name = packString(UNPACKED_NO_NAME.equals(name) ? null : name);
        value.symbols = packSymbols(symbols);
        // empty annotations/features are stored as null
        value.features = features.isEmpty() ? null : packFeatures(features);
        value.annotations = Null.isEmpty(annotations) ? null : packAnnotations(annotations);
    }

    // for use by subclasses
    protected final void writeReplaceAbstractLeanSequence(AbstractLeanSequenceValue3 value) {
        // Shares the internal arrays with the value object instead of copying them.
        value.idPrefix = idPrefix;
        value.idSuffix = idSuffix;
        value.name = name;
        value.symbols = symbols;
        // empty annotations/features are stored as null
        value.features = features == PACKED_NO_FEATURES ? null : features;
        value.annotations = annotations == PACKED_NO_ANNOTATIONS ? null : annotations;
    }
    
    // Restoring state from persistence DTOs
    /** for use by subclasses */
    protected final void restoreStateAbstractLeanSequence(AbstractLeanSequenceValue value) {
        // Version of the value object whose fields are stored untyped, so each is cast; the suffix
        // and string annotation keys are interned on restore.
        idPrefix = (byte[])value.idPrefix;
        idSuffix = ((String)value.idSuffix).intern();
        name = (byte[])value.name;
        // Restore paths turn a zero-length name into the shared marker, because isAnonymous tests
        // by identity.
        if( name.length == 0) {
            name = PACKED_NO_NAME;
        }
        symbols = value.symbols;
        features =  value.features == null ? PACKED_NO_FEATURES : (Feature[])value.features;
        if( value.annotations == null ) {
            annotations = PACKED_NO_ANNOTATIONS;
        } else {
            annotations = (Object[])value.annotations;
            // Interning makes equal string keys across many restored sequences share one instance.
            for(int i = 0; i < annotations.length; i += 2) {
                Object key = annotations[i];
                if( key instanceof String ) {
                    annotations[i] = ((String)key).intern();
                }
            }
        }
    }

    /** for use by subclasses */
    protected final void restoreStateAbstractLeanSequence(AbstractLeanSequenceValue2 value) {
        // Typed fields copied directly; null features or annotations become the shared empty
        // markers.
        idPrefix = value.idPrefix;
        idSuffix = value.idSuffix;
        name = value.name;
        if( name.length == 0) {
            name = PACKED_NO_NAME;
        }
        symbols = value.symbols;
        features =  value.features == null ? PACKED_NO_FEATURES : (Feature[])value.features;
        annotations = value.annotations == null ? PACKED_NO_ANNOTATIONS : (Object[])value.annotations;
    }

    /** for use by subclasses */
    protected final void restoreStateAbstractLeanSequence(AbstractLeanSequenceValue3 value) {
        idPrefix = value.idPrefix;
        idSuffix = value.idSuffix;
        name = value.name;
        if( name.length == 0) {
            name = PACKED_NO_NAME;
        }
        symbols = value.symbols;
        // Features are stored in a more general array type and converted to Feature[] with
        // ArrayTools.downCast.
        features =  value.features == null ? PACKED_NO_FEATURES : (Feature[])ArrayTools.downCast(value.features, Feature.class);
        annotations = value.annotations == null ? PACKED_NO_ANNOTATIONS : value.annotations;
    }

    // static utility methods: symbols

    static byte[] packSymbols(byte[] symbols) {
        // Below three symbols the two-byte header makes packing no smaller, and any code of 4 or
        // more does not fit in two bits; either case keeps the input array as is.
        if( symbols.length < 3 ) {
            return symbols;
        }
        for(int i = 0; i < symbols.length; ++i) {
            if( 4 <= symbols[i] ) {
                return symbols;
            }
        }

        final int bitsPerSymbol = 2;

        // bit 7 of byte[0] is the sign bit - set to distinguish packed from unpacked symbols
        // bits 6..0 of byte[0] hold the number of bits per symbol, always 2 here
        // byte[1] is the number of unused symbol slots in the last byte
        final int packedBitCount = symbols.length*bitsPerSymbol;
        // Rounds the bit count up to whole bytes; for example 5 symbols need 10 bits, so 2 data
        // bytes and a 4-byte array.
        int packedByteCount = (packedBitCount >>> 3) + ((packedBitCount &7) == 0 ? 0 : 1);
        byte[] packed = new byte[2+packedByteCount];
        packed[0] = (byte)(0x80 | bitsPerSymbol); 
        // For 5 symbols this is (4 - 1) & 3 = 3 unused slots; a multiple of four gives 0.
        packed[1] = (byte)((4-(symbols.length&3))&3);
        // Fills every data byte except the last, four symbols per byte with the first symbol in
        // the top two bits.
        for(int i = 2; i < packed.length-1; ++i) {
            int i4 = (i-2)<<2;
            packed[i] = (byte)((symbols[i4]<<6) | (symbols[i4+1]<<4) | (symbols[i4+2]<<2) | symbols[i4+3]);
        }

        // last char

        int i4 = ((packed.length-1)-2)<<2;
        // The last byte may be only partly filled, so each further slot is written only if a
        // symbol exists for it.
        packed[packed.length-1] = (byte)(symbols[i4]<<6);
        if(i4+1<symbols.length) {
            packed[packed.length-1] |= (byte)(symbols[i4+1]<<4);
        }
        if(i4+2<symbols.length) {
            packed[packed.length-1] |= (byte)(symbols[i4+2]<<2);
        }
        if(i4+3<symbols.length) {
            packed[packed.length-1] |= (byte)symbols[i4+3];
        }
        return packed;
    }

    static int getPackedSymbolCount(byte[] packedSymbols) {
        // For packed arrays the count is four per data byte minus the unused slots; for example 4
        // bytes with 3 unused give (2 << 2) - 3 = 5.
        return packedSymbols.length == 0 || 0 <= packedSymbols[0] ? packedSymbols.length : ((packedSymbols.length-2)<<2)-packedSymbols[1];
    }

    static byte[] unpackSymbols(byte[] packedSymbols) {
        if( packedSymbols.length == 0 || 0 <= packedSymbols[0] ) {
            // Raw storage is cloned so callers can never write into the sequence's array.
            return packedSymbols.clone();
        }
        int symbolCount = ((packedSymbols.length-2)<<2)-packedSymbols[1];
        byte[] unpackedSymbols = new byte[symbolCount];
        int s = 0;
        for(int i = 2; i < packedSymbols.length-1; ++i) {
            byte b = packedSymbols[i];
            // Shifts out each two-bit field from the top down, matching the order packSymbols
            // wrote them.
            unpackedSymbols[s++] = (byte)((b>>>6)&3);
            unpackedSymbols[s++] = (byte)((b>>>4)&3);
            unpackedSymbols[s++] = (byte)((b>>>2)&3);
            unpackedSymbols[s++] = (byte)(b&3);
        }
        // Only the first slot of the last byte is certain to hold a symbol; the rest are read
        // while the count allows.
        byte b = packedSymbols[packedSymbols.length-1];
        unpackedSymbols[s++] = (byte)((b>>>6)&3);
        if( s < symbolCount ) {
            unpackedSymbols[s++] = (byte)((b>>>4)&3);
        }
        if( s < symbolCount ) {
            unpackedSymbols[s++] = (byte)((b>>>2)&3);
        }
        if( s < symbolCount ) {
            unpackedSymbols[s++] = (byte)(b&3);
        }
        return unpackedSymbols;
    }

    static byte[] unpackSymbols(byte[] packedSymbols, int start, int end) {
        // An empty array has no byte 0 for the five-argument unpack to inspect, so this case
        // returns early.
        if( packedSymbols.length == 0 && start == 0 && end == 0 ) {
            return packedSymbols.clone();
        }
        byte[] result = new byte[end-start];
        unpackSymbols(packedSymbols, start, result, 0, end-start);
        return result;
    }

    static byte[] unpackSymbols(byte[] packedSymbols, Region region) {
        // Unpacks everything first, then copies each interval's half-open [min, max) range into
        // the result in region order.
        byte[] unpacked = unpackSymbols(packedSymbols);
        byte[] result = new byte[region.getSize()];
        int copied = 0;
        for(Interval interval : region) {
            // External intervals carry no symbols of this sequence and are skipped.
            if( (Object) interval instanceof ExternalInterval ) {
                continue;
            }
            int start = interval.getFirstPos().getMin();
            int end = interval.getLastPos().getMax();
            System.arraycopy(unpacked, start, result, copied, end-start);
            copied += (end-start);
        }
        return result;
    }

    static byte unpackSymbol(byte[] packedSymbols, int index) {
        // Packed index 5 reads data byte 2 + 1 = 3 and shifts by 6 - 2 = 4, taking the second
        // two-bit field.
        if( 0 <= packedSymbols[0] ) {
            return packedSymbols[index];
        }
        byte packedByte = packedSymbols[2+(index>>>2)];
        return (byte)((packedByte>>>(6-((index&3)<<1)))&3);
    }

    static void unpackSymbols(byte[] packedSymbols, int srcOffset, byte[] dst, int dstOffset, int count) {
        // Raw storage copies directly; packed storage extracts each symbol with the same byte and
        // shift arithmetic as unpackSymbol.
        if( 0 <= packedSymbols[0] ) {
            System.arraycopy(packedSymbols, srcOffset, dst, dstOffset, count);
        } else {
            for(int i = 0; i < count; ++i) {
                int srcIndex = srcOffset+i;
                byte packedByte = packedSymbols[2+(srcIndex>>>2)];
                dst[dstOffset+i] = (byte)((packedByte>>>(6-((srcIndex&3)<<1)))&3);
            }
        }
    }

    static byte[] getPackedSubSequenceSymbols(byte[] packedSymbols, int start, int end, int originalLength) {
        // A full-length cut returns the same array; methods in this class build new symbol arrays
        // instead of writing into existing ones.
        if( (start == 0) && (end == originalLength) ) {
            return packedSymbols;
        }
        byte[] unpacked = unpackSymbols(packedSymbols);
        byte[] newUnpacked = new byte[end-start];
        System.arraycopy(unpacked, start, newUnpacked, 0, end-start);
        return packSymbols(newUnpacked);
    }

    static byte[] getPackedSubSequenceSymbols(byte[] packedSymbols, Region region, int originalLength) {
        // Region symbols are gathered unpacked, then repacked.
        return packSymbols(unpackSymbols(packedSymbols, region));
    }

    private void reverseComplementPackedSymbols() {
        // Reverse-complements an unpacked copy and repacks, since the two-bit fields cannot be
        // reversed in place.
        byte[] unpacked = unpackSymbols(symbols);
        AlphabetTools.reverseComplement(unpacked, getAlphabet());
        symbols = packSymbols(unpacked);
    }

    static byte[] getPackedSymbolsClone(byte[] originalPacked, boolean reverse, Alphabet alphabet) {
        if( !reverse ) {
            // Without reversal a plain clone is enough, whether the bytes are raw or packed.
            return originalPacked.clone();
        }
        byte[] unpacked = unpackSymbols(originalPacked); 
        if( unpacked == originalPacked ) {
            unpacked = unpacked.clone();
        }
        AlphabetTools.reverseComplement(unpacked, alphabet);
        return packSymbols(unpacked);
    }

    static byte[] getPackedSymbolsReplace(byte[] originalPacked, byte[] newSymbols, int start, int end) {
        byte[] unpacked = unpackSymbols(originalPacked);
        // Equal lengths overwrite the range in the copy; otherwise the head, the new symbols and
        // the tail are joined, for example replacing [2, 4) of 10 symbols with 5 gives 13.
        int lengthDiff = newSymbols.length-(end-start);
        if( lengthDiff == 0 ) {
            System.arraycopy(newSymbols, 0, unpacked, start, newSymbols.length);
            return packSymbols(unpacked);
        }
        byte[] result = new byte[unpacked.length+lengthDiff];
        System.arraycopy(unpacked, 0, result, 0, start);
        System.arraycopy(newSymbols, 0, result, start, newSymbols.length);
        System.arraycopy(unpacked, end, result, start+newSymbols.length, unpacked.length-end);
        return packSymbols(result);
    }

    // util - string UTF8 packing

    static byte[] packString(String s) {
        // Null and the literal "No name" both become the shared marker, so neither can be stored
        // as a real name.
        return s == null || UNPACKED_NO_NAME.equals(s) ? PACKED_NO_NAME : getBytesOptimistic(s);
    }

    static byte[] getBytesOptimistic(String s) {
        // Encodes as UTF-8, which unpackString reverses.
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String unpackString(byte[] packedString) {
        if( packedString == PACKED_NO_NAME ) {
            return UNPACKED_NO_NAME;
        }
        return getStringOptimistic(packedString);
    }

    static String getStringOptimistic(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Polynomial hash with multiplier 31 over the signed bytes, computed straight from the packed
     * bytes without building a String.
     */
    static int getPackedStringHashCode(byte[] packedString) {
        int h = 0;
        for (int i = 0; i < packedString.length; ++i) {
            h = 31*h + packedString[i];
        }
        return h;
    }

    // feature

    static Feature[] packFeatures(List<Feature> features) {
        // An empty list is stored as the shared marker, not as a new zero-length array.
        if( Null.isEmpty(features) ) {
            return PACKED_NO_FEATURES;
        }
        return features.toArray(new Feature[features.size()]);
    }

    static List<Feature> unpackFeatures(Feature[] packedFeatures) {
        if( packedFeatures == PACKED_NO_FEATURES ) {
            return Collections.emptyList();
        }
        // Fixed-size list backed by the stored array, not a copy.
        return Arrays.asList(packedFeatures);
    }

    /**
     * Replaces each feature in the current array with its complement mirrored against the sequence
     * length.
     */
    private void reverseComplementPackedFeatures() {
        if( features == PACKED_NO_FEATURES ) {
            return;
        }
        final int n = getLength();
        for(int i = 0; i < features.length; ++i ) {
            features[i] = features[i].getComplement();
            features[i] = features[i].getReverse(n); 
        }
    }

    /**
     * Always returns a new array: reversing complements and mirrors each feature against the
     * length, otherwise each feature is copied with createObject.
     */
    static Feature[] getPackedFeaturesClone(Feature[] originalPacked, boolean reverse, int length) {
        if( originalPacked == PACKED_NO_FEATURES ) {
            return PACKED_NO_FEATURES;
        }
        Feature[] result = originalPacked.clone();
        if( reverse ) {
            for(int i = 0; i < result.length; ++i ) {
                result[i] = result[i].getComplement();
                result[i] = result[i].getReverse(length); 
            }
        } else {
            for(int i = 0; i < result.length; ++i ) {
                result[i] = result[i].createObject();
            }
        }       
        return result;
    }

    static Feature[] getPackedFeaturesSubSequence(Feature[] originalPacked, int start, int end, int lengthBefore) {
        if( originalPacked == PACKED_NO_FEATURES ) {
            return PACKED_NO_FEATURES;
        }
        // A full-length cut copies every feature, matching the non-reversed clone.
        if( (start == 0) && (end == lengthBefore) ) {
            Feature[] result = originalPacked.clone();
            for(int i = 0; i < result.length; ++i ) {
                result[i] = result[i].createObject();
            }
            return result;
        }
        // Each feature region is mapped into the cut's coordinates by RegionTools; features it
        // maps to null are dropped.
        Region region = new Region(start, end);
        List<Feature> result = new ArrayList<Feature>(originalPacked.length);
        for(int i = 0; i < originalPacked.length; ++i ) {
            Region newRegion = RegionTools.getNewSubRegion(originalPacked[i].getRegion(), region);
            if( newRegion == null ) {
                continue;
            }
            Feature f = originalPacked[i].getFeatureWithRegion(newRegion);
            result.add(f);
        }
        return packFeatures(result);
    }

    static Feature[] getPackedFeaturesSubSequence(Feature[] originalPacked, Region region, int lengthBefore) {
        if( originalPacked == PACKED_NO_FEATURES ) {
            return PACKED_NO_FEATURES;
        }
        // Same mapping as the range version but against the given region, with no full-length
        // shortcut.
        List<Feature> result = new ArrayList<Feature>(originalPacked.length);
        for(int i = 0; i < originalPacked.length; ++i ) {
            Region newRegion = RegionTools.getNewSubRegion(originalPacked[i].getRegion(), region);
            if( newRegion == null ) {
                continue;
            }
            Feature f = originalPacked[i].getFeatureWithRegion(newRegion);
            result.add(f);
        }
        return packFeatures(result);
    }

    static Feature[] getPackedFeaturesSymbolsReplaced(Feature[] originalPacked, int start, int end, int newSymbolCount) {
        if( originalPacked == PACKED_NO_FEATURES ) {
            return PACKED_NO_FEATURES;
        }
        // A replacement of the same length cannot move any coordinates, so the array is kept as
        // is.
        if( newSymbolCount == end-start ) {
            return originalPacked;
        }
        List<Feature> newFeatures = new ArrayList<Feature>(originalPacked.length);
        for(Feature f : originalPacked) {
            // FeatureTools shifts or trims each feature for the edit; features it returns null for
            // are dropped.
            f = FeatureTools.adjustToSequenceEdit(f, start, end, newSymbolCount);
            if( f != null ) {
                newFeatures.add(f);
            }
        }
        // When every feature is dropped the result is a new zero-length array rather than
        // PACKED_NO_FEATURES; the loops handle it as empty but identity checks do not.
        return newFeatures.toArray(new Feature[newFeatures.size()]);
    }

    static Feature[] getPackedFeaturesAdd(Feature[] originalPacked, List<Feature> featuresToAdd, int sequenceLength) {
        // Adding nothing keeps the same array.
        if (featuresToAdd.isEmpty()) {
            return originalPacked;
        }
        if( originalPacked == PACKED_NO_FEATURES ) {
            return packFeatures(featuresToAdd);
        }
        Feature[] result = new Feature[originalPacked.length+featuresToAdd.size()];        
        System.arraycopy(originalPacked, 0, result, 0, originalPacked.length);
        Iterator<Feature> it = featuresToAdd.iterator();
        // Added features are bounded against the sequence length, then appended after the existing
        // ones in list order.
        for(int i = originalPacked.length; i < result.length; ++i) {
            Feature f = it.next();
            FeatureTools.boundForSequence(f, sequenceLength);
            result[i] = f;
        }
        return result;
    }

    static Feature[] getPackedFeaturesRemove(Feature[] originalPacked, Set<Feature> featuresToRemove) {
        if( originalPacked == PACKED_NO_FEATURES ) {
            return PACKED_NO_FEATURES;
        }
        // First pass counts matches so the result can be sized exactly and the no-match and
        // all-match cases can return without copying.
        int removeCount = 0;
        for(int i = 0; i < originalPacked.length; ++i) {
            if( featuresToRemove.contains(originalPacked[i]) ) {
                ++removeCount;
            }
        }
        if( removeCount == 0 ) {
            return originalPacked;
        }
        if( removeCount == originalPacked.length ) {
            return PACKED_NO_FEATURES;
        }
        Feature[] result = new Feature[originalPacked.length-removeCount];
        for(int i = 0, resultIndex = 0; i < originalPacked.length; ++i) {
            if( ! featuresToRemove.contains(originalPacked[i]) ) {
                result[resultIndex++] = originalPacked[i];
            }
        }
        return result;
    }

    // annotations are packed as an Object[] of [key 0, value 0, key 1, value 1, ...],
    // with the shared PACKED_NO_ANNOTATIONS for no annotations

    static Object[] packAnnotations(Map<Object, Object> annotations) {
        // Interning string keys lets equal keys across sequences share one instance; map iteration
        // order decides pair order.
        if( Null.isEmpty(annotations) ) {
            return PACKED_NO_ANNOTATIONS;
        } else {
            Object[] a = new Object[2*annotations.size()];
            int i = 0;
            for(Map.Entry<Object, Object> entry : annotations.entrySet()) {
                Object key = entry.getKey();
                if( key instanceof String ) {
                    key = ((String)key).intern();
                }
                a[i++] = key;
                a[i++] = entry.getValue();
            }
            return a;
        }
    }
    static Map<Object, Object> unpackAnnotations(Object[] packedAnnotations) {
        if( packedAnnotations == PACKED_NO_ANNOTATIONS ) {
            return Collections.emptyMap();
        }
        // Initial capacity set from the number of pairs.
        Map<Object, Object> result = new HashMap<Object, Object>(packedAnnotations.length/2);
        for(int i = 0; i < packedAnnotations.length; i += 2) {
            result.put(packedAnnotations[i], packedAnnotations[i+1]);
        }
        return result;
    }

    static boolean hasPackedAnnotation(Object[] packedAnnotations, Object key) {
        if(packedAnnotations == PACKED_NO_ANNOTATIONS) {
            return false;
        } else  {
            return getPackedAnnotationIndex(packedAnnotations, key) >= 0;
        }
    }

    /**
     * Returns the key's index, so the value sits at index + 1, or -1 when absent; a null key
     * matches a stored null key.
     */
    private static int getPackedAnnotationIndex(Object[] packedAnnotations, Object key) {
        for(int i = 0; i < packedAnnotations.length; i += 2) {
            if(key == null ? packedAnnotations[i] == null : key.equals(packedAnnotations[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Values are told about reversal and complementing in place; null is passed as the argument,
     * and nothing else in the array changes.
     */
    private void reverseComplementPackedAnnotations() {
        if( annotations == PACKED_NO_ANNOTATIONS) { 
            return;
        }
        for(int i = 0; i < annotations.length; i += 2) {
            Object value = annotations[i+1];
            if(value instanceof NotifySequenceReversedPermissionController)  {
                ((NotifySequenceReversedPermissionController)value).notifySequenceReversed(null);
            }
            if(value instanceof NotifySequenceComplementedPermissionController)  {
                ((NotifySequenceComplementedPermissionController)value).notifySequenceComplemented(null);
            }
        }
    }

    static Object[] getPackedAnnotationsClone(Object[] originalPacked, boolean reversed, int length) {
        if( originalPacked == PACKED_NO_ANNOTATIONS ) {
            return PACKED_NO_ANNOTATIONS;
        }
        // Clones the array and each CloneableAnnotation value so the copy never shares those
        // values; a reversed copy notifies only the cloned values.
        Object[] result = originalPacked.clone();
        for(int i = 0; i < result.length; i += 2) {
            Object value = result[i+1];
            if( value instanceof CloneableAnnotation ) {
                value = ((CloneableAnnotation)value).clone();
            }
            if( reversed ) {
                if(value instanceof NotifySequenceReversedPermissionController)  {
                    ((NotifySequenceReversedPermissionController)value).notifySequenceReversed(null);
                }
                if(value instanceof NotifySequenceComplementedPermissionController)  {
                    ((NotifySequenceComplementedPermissionController)value).notifySequenceComplemented(null);
                }
            }
            result[i+1] = value;
        }
        return result;
    }

    static Object[] getPackedAnnotationsSubSequence(Object[] originalPacked, int start, int end, int originalLength) {
        if( originalPacked == PACKED_NO_ANNOTATIONS ) {
            return PACKED_NO_ANNOTATIONS;
        }
        Object[] result = originalPacked.clone();
        for(int i = 0; i < result.length; i += 2) {
            Object value = result[i+1];
            if( value instanceof CloneableAnnotation ) {
                value = ((CloneableAnnotation)value).clone();
            }
            // Only a real cut notifies; the tail [end, originalLength) is reported first so the
            // head deletion [0, start) does not shift its positions, for example 100 symbols cut
            // to [10, 40) delete [40, 100) then [0, 10).
            if( ( (start != 0) || (end != originalLength) ) && value instanceof NotifyResiduesReplacedPermissionController ) {
                ((NotifyResiduesReplacedPermissionController)value).notifyResiduesReplaced(null, NO_SYMBOLS, end, originalLength);
                ((NotifyResiduesReplacedPermissionController)value).notifyResiduesReplaced(null, NO_SYMBOLS, 0, start);
            }
            result[i+1] =  value;
        }
        return result;
    }

    static Object[] getPackedAnnotationsSubSequence(Object[] originalPacked, Region region, int originalLength) {
        if( originalPacked == PACKED_NO_ANNOTATIONS ) {
            return PACKED_NO_ANNOTATIONS;
        }
        // Region gaps become deletions reported to annotations that track residue edits.
        List<DoubleInt> deletes = RegionTools.getHoles(region, originalLength);
        List<Object> result = new ArrayList<Object>(originalPacked.length);
        for(int i = 0; i < originalPacked.length; i += 2) {
            Object key = originalPacked[i];
            Object value = originalPacked[i+1];
            if( value instanceof CloneableAnnotation ) {
                value = ((CloneableAnnotation)value).clone();
            }
            if( value instanceof NotifyResiduesReplacedPermissionController ) {
                // Annotations that track residue edits are dropped when RegionTools returns null
                // holes.
                if( deletes == null ) {
                    continue;
                }
                for(DoubleInt di : deletes) {
                    ((NotifyResiduesReplacedPermissionController)value).notifyResiduesReplaced(null, NO_SYMBOLS, di.n1, di.n2);
                }
            }
            result.add(key);
            result.add(value);
        }
        return result.toArray();
    }

    /**
     * Notifies annotations of the edit in place and returns the same array.
     */
    static Object[] getPackedAnnotationsSymbolsReplaced(Object[] originalPacked, byte[] newSymbols, int start, int end) {
        if( originalPacked == PACKED_NO_ANNOTATIONS ) {
            return PACKED_NO_ANNOTATIONS;
        }
        for(int i = 0; i < originalPacked.length; i += 2) {
            Object value = originalPacked[i+1];
            if( value instanceof NotifyResiduesReplacedPermissionController )  {
                ((NotifyResiduesReplacedPermissionController)value).notifyResiduesReplaced(null, newSymbols, start, end);
            }
        }
        return originalPacked;
    }


    /**
     * A new key grows the array by one pair at the end; even for the empty marker a new array is
     * built, so the shared marker is never written.
     */
    static Object[] getPackedAnnotationsAdd(Object[] originalPacked, Object key, Object value) {
        int index = getPackedAnnotationIndex(originalPacked, key);
        if(0 <= index) {
            // replaced in place - visible to other holders of the same array
            originalPacked[index+1] = value;
            return originalPacked;
        }
        Object[] result = new Object[originalPacked.length+2];
        System.arraycopy(originalPacked, 0, result, 0, originalPacked.length);
        result[originalPacked.length] = key;
        result[originalPacked.length+1] = value;
        return result;
    }

    static Object[] getPackedAnnotationsRemove(Object[] originalPacked, Object key) {
        if( originalPacked == PACKED_NO_ANNOTATIONS ) {
            return PACKED_NO_ANNOTATIONS;
        }
        int index = getPackedAnnotationIndex(originalPacked, key);
        if(index < 0) {
            return originalPacked;
        }

        // Removing the only pair returns the shared marker so identity checks still see "empty".
        if(originalPacked.length == 2) {
            return PACKED_NO_ANNOTATIONS;
        }
        Object[] result = new Object[originalPacked.length-2];
        // Copies the pairs before the key, then those after it; for example removing index 2 of a
        // 6-slot array keeps slots 0-1 and 4-5.
        System.arraycopy(originalPacked, 0, result, 0, index);
        System.arraycopy(originalPacked, index+2, result, index, originalPacked.length-(index+2));
        return result;
    }

    // static util: id

    static String prefixToString(byte[] prefix) {
        // An 8-byte prefix with its top bit set is decoded as a big-endian long; anything else,
        // including the 11-byte prefixes made here, is read as UTF-8.
        if( (prefix.length == 8) && ((prefix[0]&0x80) != 0) ) {
            return bytesToString8(prefix);
        } else {
            return unpackString(prefix);
        }
    }
    
    private static String bytesToString8(byte[] bytes) {
        long bytesAsLong = 0;
        // Builds the long from the first byte down, masking each byte to avoid sign extension.
        for(int i = 0; i < 8; ++i) {
            bytesAsLong <<= 8;
            bytesAsLong |= (bytes[i]&255);
        }
        return longToString(bytesAsLong);
    }

    static String longToString(long value) {
        // Every byte from longToBytes is ASCII, so ISO-8859-1 maps each to one character.
        return new String(longToBytes(value), StandardCharsets.ISO_8859_1);
    }

    private static byte[] nextIdPrefix() {
        // getAndIncrement makes concurrent callers receive distinct values without locking.
        return longToBytes(IDGEN.getAndIncrement());
    }

    // map value to VALID_ID_ASCII_CHARS, 6 bits per character, where VALID_ID_ASCII_CHARS.length == 64 == (1 << 6)
    static byte[] longToBytes(long val) {
        // Eleven characters of 6 bits cover 66 bits, enough for all 64 bits of a long, least
        // significant group first.
        final int count = 11;
        byte[] result = new byte[count];
        int i = 0;
        for(; i < count; ++i) {
            result[i] = VALID_ID_ASCII_CHARS[(int)(val & ((1L<<6)-1))];
            // The shift is arithmetic, so a negative value keeps ones in its top bits for the last
            // character.
            val >>= 6;
        }
        return result;
    }
    
    @Override
    public String getTaxonomy() {
        Object taxAnnotation = getAnnotation(TAXONOMY_ANNOTATION_KEY);
        // Any stored value is turned into text with String.valueOf; no annotation gives null.
        return taxAnnotation != null ? String.valueOf(taxAnnotation) : null;
    }
    
    @Override
    public void setTaxonomy(String taxonomy) {
        // Null removes the taxonomy; both branches go through the annotation methods and so also
        // evict the cached replacement.
        if( taxonomy == null ) {
            removeAnnotation(TAXONOMY_ANNOTATION_KEY);
        } else {
            addAnnotation(TAXONOMY_ANNOTATION_KEY, taxonomy);
        }
    }

}
