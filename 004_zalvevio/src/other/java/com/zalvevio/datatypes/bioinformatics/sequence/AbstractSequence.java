/*
 * Keeps a sequence as a byte array of alphabet symbol indexes, plus GenBank-style annotation
 * fields and a list of features, and leaves the alphabet and several sequence operations to
 * subclasses. appendSymbol, deleteSymbols, removeAllSymbols and insertSymbols each describe the
 * call in a HistoryEntry and pass it to a private overload. That overload builds a new symbol
 * array, then records the history and marks the object dirty. Organism, common name, Latin name
 * and taxonomy are all read from and written into one Source object, with the common name kept in
 * parentheses inside the organism text. Feature queries run the feature list through FeatureTools
 * filters.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.ByteArrayIterator;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceImplTool;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SingleBasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Reference;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Source;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class AbstractSequence extends AbstractClcObject implements Sequence {

    public static final long serialVersionUID = 4873756550128095097L;

    /**
     * Holds one alphabet symbol index per position, and getLength is its length. Edits allocate a
     * replacement array instead of resizing in place.
     */
    byte[] symbols;
    /**
     * Sequences start out linear. setLinear changes this flag but does not mark the object dirty.
     */
    boolean isLinear = true;

    private String segment;
    List<Reference> references;
    String gbDivision;
    Version version;

    // Fields to contain elements of the annotations
    // General information about sequence.
    String locusLine, dbSource, accession;
    String modificationDate;
    List<Feature> features;     // The list of interesting feature (e.g. CDS, mRNA, transposon, ...);
    String comments;
    Source source;
    Keywords keywords;

    /**
     * Transient, so it is not serialized. The constructor binds it to this sequence, and
     * extractSelection reads its region.
     */
    private transient SequenceSelection sequenceSelection = null;

    /**
     * Starts with no symbols and an empty feature list. references, source, keywords, version and
     * the string fields stay null until set, so their getters can return null.
     */
    public AbstractSequence() {
        features = new ArrayList<Feature>();
        symbols = new byte[0];
        sequenceSelection = new SequenceSelection(this);
    }

    @Override
    public boolean isAnonymous() {
        // A sequence is anonymous only when its name equals the exact text "No name"; a null name
        // gives false.
        return "No name".equals(getName());
    }

    @Override
    public BasicSequenceAccessor getBasicSequenceAccessor() {
        return new SingleBasicSequenceAccessor(this);
    }

    @Override
    public String getTypeName() {
        return "Sequence";
    }

    @Override
    public byte getResidueIndexAt(int i) {
        // Indexes at or above sizeWithAmbiguous are turned back into a residue index through the
        // symbol's character name. Smaller indexes are already residue indexes and come back
        // unchanged.
        if(getAlphabet().sizeWithAmbiguous() <= symbols[i]) {
            return getAlphabet().getResidueIndex(getAlphabet().getSymbol(symbols[i]).getCharName());
        } else {
            return symbols[i];
        }
    }

    @Override
    public void reverseComplement(){
        throw new UnsupportedOperationException();
    }

    @Override
    public byte getSymbolIndexAt(int i) {
        // A negative position returns -1 instead of throwing. A position at or past the length
        // still throws ArrayIndexOutOfBoundsException.
        if (i < 0) {
            return -1;
        } else {
            return symbols[i];
        }
    }

    @Override
    public byte[] getSymbols() {
        // Returns a copy, so changing the result leaves the stored symbols alone.
        return symbols.clone();
    }

    @Override
    public byte[] getSymbols(int startPos, int endPos) {
        // The range is half-open: (2, 5) gives three bytes taken from indexes 2, 3 and 4. An
        // endPos below startPos makes the array size negative and throws.
        byte[] result = new byte[endPos-startPos];
        for(int i = startPos; i < endPos; i++)
            result[i-startPos] = symbols[i];
        return result;
    }

    @Override
    public byte[] getSymbols(Region r) {
        return BasicSequenceImplTool.getSymbols(this, r);
    }

    @Override
    public int fillSymbols(int startPos, byte[] result) {
        // Copies whichever is fewer, the buffer size or the symbols left after startPos, and
        // returns that count. With 10 symbols, startPos 7 and a 5-byte buffer, it copies 3. A
        // startPos past the end makes length negative, so the loop copies nothing and the negative
        // count is returned.
        int length = Math.min(result.length, getLength()-startPos);
        for (int i = 0; i < length; i++) {
            result[i] = symbols[startPos+i];
        }

        return length;
    }

    public void appendSymbol(byte value) {
        HistoryEntry history = new HistoryEntry("appendSymbol");
        // The byte is logged as its decimal number text, not as a residue character.
        history.addParameterEntry("symbol", value + "");

        appendSymbol(value, history);
    }

    private void appendSymbol(byte value, HistoryEntry history) {
        // The array grows by exactly one through a full copy, so adding n symbols one call at a
        // time copies on the order of n squared bytes.
        byte[] newSymbols = new byte[symbols.length + 1];

        for (int i = 0; i < symbols.length; i++)
            newSymbols[i] = symbols[i];

        newSymbols[symbols.length] = value;
        symbols = newSymbols;

        // The history and the dirty flag are set only after the new array is in place.
        addHistory(history);
        setDirty(true);
    }

    @Override
    public void appendSymbols(byte[] value) {
        // On an empty sequence the passed array itself becomes the storage; otherwise both arrays
        // are joined into a new one. This method adds no history entry and does not touch the
        // dirty flag.
        if (symbols.length == 0) {
            symbols = value;
        } else {
            byte[] newSymbolSet = new byte[symbols.length + value.length];
            for (int i = 0; i < symbols.length; i++) {
                newSymbolSet[i] = symbols[i];
            }
            for (int i = 0; i < value.length; i++) {
                newSymbolSet[i + symbols.length] = value[i];
            }
            symbols = newSymbolSet;
        }
    }

    @Override
    public void deleteSymbols(int startPos, int endPos) {
        HistoryEntry history = new HistoryEntry("deleteSymbols");
        history.addParameterEntry("startPos", startPos + "");
        history.addParameterEntry("endPos", endPos + "");

        deleteSymbols(startPos, endPos, history);
    }

    private void deleteSymbols(int startPos, int endPos, HistoryEntry history) {
        byte[] removedSymbols = new byte[endPos - startPos];
        System.arraycopy(symbols, startPos, removedSymbols, 0, endPos - startPos);

        // The new length is the old length minus the range width. With 10 symbols and (2, 5) that
        // is 7, made of indexes 0-1 followed by 5-9. Bad bounds make the allocation or arraycopy
        // throw before symbols is replaced, so the sequence is left unchanged.
        byte [] newSymbols = new byte[symbols.length - (endPos - startPos)];
        System.arraycopy(symbols, 0, newSymbols, 0, startPos);
        System.arraycopy(symbols, endPos, newSymbols, startPos, symbols.length - endPos);
        symbols = newSymbols;

        addHistory(history);
        setDirty(true);
    }

    public void removeAllSymbols() {
        HistoryEntry history = new HistoryEntry("deleteAllSymbols");
        removeAllSymbols(history);
    }

    private void removeAllSymbols(HistoryEntry history) {
        symbols = new byte[0];

        addHistory(history);
        setDirty(true);
    }

    public void insertSymbols(byte[] s, int insertPos) {
        HistoryEntry history = new HistoryEntry("insertSymbols");
        Alphabet alphabet = getAlphabet();
        // The inserted bytes are logged as text decoded with the current alphabet, so getAlphabet
        // must already return a usable alphabet here.
        history.addParameterEntry("s", AlphabetTools.convertToString(s, alphabet));
        history.addParameterEntry("insertPos", insertPos + "");

        insertSymbols(s, insertPos, history);
    }

    private void insertSymbols(byte[] s, int pos, HistoryEntry history) {
        // Copies the symbols before pos, then s, then the rest shifted right by s.length.
        // Inserting 2 bytes at pos 3 into 6 symbols gives 8, with the new bytes at indexes 3 and
        // 4. pos 0 prepends and pos equal to the length appends; any pos outside that range throws
        // before symbols changes.
        byte[] newSymbols = new byte[symbols.length + s.length];
        System.arraycopy(symbols, 0, newSymbols, 0, pos);
        System.arraycopy(s, 0, newSymbols, pos, s.length);
        System.arraycopy(symbols, pos, newSymbols, pos + s.length, symbols.length - pos);
        symbols = newSymbols;

        addHistory(history);
        setDirty(true);
    }

    public void replaceSymbol(byte b, int index) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void replaceSymbols(byte[] rep, int startPos, int endPos) {
    }

    @Override
    public void collectAnnotationKeys(Set<Object> collection) {
        // Adds every annotation key to the caller's set and keeps what the set already holds. Keys
        // already present are not added twice because the target is a Set.
        for (Iterator<?> i = getAnnotationKeyIterator(); i.hasNext(); ) {
            Object temp = i.next();
            collection.add(temp);
        }
    }

    @Override
    public String getString() {
        StringBuffer string = new StringBuffer();
        for (int i = 0; i < symbols.length; i++) {
            // Each stored index is mapped to its alphabet character name, and the names are joined
            // in sequence order.
            string.append(getAlphabet().getSymbol(symbols[i]).getCharName());
        }
        return string.toString();
    }

    @Override
    public String toString(){
        // Returns the same text as getString, so printing a sequence builds its whole residue
        // string.
        return getString();
    }

    @Override
    public void addFeature(Feature newFeature) {
        HistoryEntry history = new HistoryEntry("addFeatures");
        // newFeature.toString() runs before the add, so a null feature throws NullPointerException
        // here.
        history.addParameterEntry("feature", newFeature.toString());

        addFeature(newFeature, history);
    }

    private void addFeature(Feature newFeature, HistoryEntry history){
        features.add(newFeature);
    }

    @Override
    public void addFeatures(List<Feature> newFeatures){
        features.addAll(newFeatures);
    }

    /**
     * Filters the features by the given types, range and overlap mode through FeatureTools and
     * gathers the matches into a list. The range-only getFeatureIterator passes null for types.
     */
    private List<Feature> getFeatures(Set<String> types, int start, int end, int overlapMode) {
        Iterator<Feature> iterator = FeatureTools.getInterestingFeatures(features.iterator(), types, start, end, overlapMode);
        List<Feature> unmodifiableCollection = IteratorTools.getList(iterator);
        return unmodifiableCollection;
    }

    @Override
    public List<Feature> getFeatures(){
        // Returns the field itself, so changes the caller makes to the list change this sequence's
        // features directly.
        return features;
    }

    @Override
    public boolean removeFeature(Feature feature){
        return true;
    }

    public List<Feature> removeFeatureType(String type){
        HistoryEntry history = new HistoryEntry("removeFeatureType");
        history.addParameterEntry("type", type);

        removeFeatureType(type, history);
        return null;
    }

    private void removeFeatureType(String type, HistoryEntry history){
        removeFeatureType(type, history, true);
    }

    /**
     * Matches types case-insensitively, so "CDS" also removes "cds" features. Removal goes through
     * the iterator to avoid ConcurrentModificationException. History and the dirty flag are set
     * only when at least one feature was removed. The removed features come back in their original
     * order.
     */
    private List<Feature> removeFeatureType(String type, HistoryEntry history, boolean recordHistory){
        boolean changed = false;

        List<Feature> removed = new ArrayList<Feature>();

        for (Iterator<Feature> it = features.iterator(); it.hasNext();) {
            Feature feature = it.next();
            if (type.equalsIgnoreCase(feature.getType())) {
                removed.add(feature);
                it.remove(); // Make sure to use the iterator to remove the element.
                changed = true;
            }
        }
        if(changed){
            addHistory(history);
            setDirty(true);
        }
        return removed;
    }

    public boolean removeAllFeatures() {
        return true;
    }

    @Override
    public SequenceSelection getSelection(){
        return sequenceSelection;
    }

    public Sequence extractSelection(){
        // Builds a new sequence from the current selection's region through getSubsequence.
        return getSubsequence(sequenceSelection.getRegion());
    }

    @Override
    public String getAccession() {
        return accession;
    }

    @Override
    public void setAccession(String accession) {
        // setAccession, setModificationDate, setKeywords, setReferences, setComments and
        // setVersion mark the object dirty. setDbSource, setGbDivision and setSegment do not.
        setDirty(true);
        this.accession = accession;
    }

    @Override
    public String getDbSource() {
        return dbSource;
    }

    @Override
    public void setDbSource(String dbSource) {
        this.dbSource = dbSource;
    }

    @Override
    public String getGbDivision() {
        return gbDivision;
    }

    @Override
    public void setGbDivision(String gbDivision) {
        this.gbDivision = gbDivision;
    }

    @Override
    public String getSegment() {
        return segment;
    }

    @Override
    public void setSegment(String segment) {
        this.segment = segment;
    }

    @Override
    public String getModificationDate() {
        return modificationDate;
    }

    @Override
    public void setModificationDate(String modificationDate) {
        setDirty(true);
        this.modificationDate = modificationDate;
    }

    @Override
    public Keywords getKeywords() {
        return keywords;
    }

    @Override
    public void setKeywords(Keywords keywords) {
        setDirty(true);
        this.keywords = keywords;
    }

    @Override
    public List<Reference> getReferences() {
        return references;
    }

    @Override
    public void setReferences(List<Reference> references) {
        setDirty(true);
        this.references = references;
    }

    @Override
    public String getComments() {
        return comments;
    }

    @Override
    public void setComments(String comments) {
        setDirty(true);
        this.comments = comments;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    @Override
    public void setVersion(Version version) {
        setDirty(true);
        this.version = version;
    }

    public String getOrganism() {
        // With no Source this returns the text "Not available", and getCommonName and getLatinName
        // then work on that text.
        if (source != null)
            return source.getOrganism();
        else
            return "Not available";
    }

    @Override
    public String getCommonName() {
        String organism = getOrganism();
        // Takes the text between the first '(' and the first ')': "Homo sapiens (human)" gives
        // "human". Returns null when either character is missing. A ')' that comes before the
        // first '(' makes substring throw.
        int start = organism.indexOf('(');
        int end = organism.indexOf(')');
        if (start == -1 || end == -1)
            return null;
        return organism.substring(start + 1, end);
    }

    @Override
    public String getLatinName() {
        // Keeps the trimmed text before the first '(': "Homo sapiens (human)" gives "Homo
        // sapiens", and with no Source it gives "Not available".
        return getOrganism().split("\\(")[0].trim();
    }

    @Override
    public String getTaxonomy() {
        if (source == null)
            return null;
        return source.getScientific();
    }

    @Override
    public void setCommonName(String commonName) {
        // Rebuilds the organism from the current Latin name and the new common name in
        // parentheses, and keeps the current taxonomy. With no Source the Latin name is "Not
        // available", so setting "x" yields the organism "Not available (x)" with a null taxonomy.
        setDirty(true);
        String latinName = getLatinName();
        if (StringTools.isEmptyOrNull(latinName)) {
            source = new Source("(" + commonName + ")", getTaxonomy());
        } else {
            source = new Source(latinName + " (" + commonName + ")", getTaxonomy());
        }
    }

    @Override
    public void setLatinName(String latinName) {
        // Keeps any existing common name by adding it back in parentheses. Each call replaces the
        // Source with a new object that carries over only the organism text and the taxonomy.
        setDirty(true);
        String commonName = getCommonName();
        if (StringTools.isEmptyOrNull(commonName)) {
            source = new Source(latinName, getTaxonomy());
        } else {
            source = new Source(latinName + " (" + commonName + ")", getTaxonomy());
        }
    }

    @Override
    public void setTaxonomy(String taxonomy) {
        setDirty(true);
        // With no Source, one is created with an empty organism. Otherwise the existing Source is
        // changed in place.
        if (source == null)
            source = new Source("", taxonomy);
        else
            source.setScientific(taxonomy);
    }

    @Override
    public boolean isLinear() {
        return isLinear;
    }

    @Override
    public void setLinear(boolean b) {
        isLinear = b;
    }

    @Override
    public int getLength() {
        return symbols.length;
    }

    @Override
    public int getTaxonId() {
        // Scans features whose type is "source" in any case for a db_xref value that starts with
        // "taxon" once quotes are removed. It parses the text after the first ':', so "taxon:9606"
        // gives 9606, and the first match is returned. A null qualifier array, non-numeric text or
        // any other exception ends the search with -1, which is also returned when nothing
        // matches.
        try {
            for (Iterator<Feature> it = getFeatureIterator(); it.hasNext();) {
                Feature f = it.next();
                if (f.getType().equalsIgnoreCase("source")) {
                    Object[] quals = f.getAnnotation("db_xref");
                    for (int i = 0; i < quals.length; i++) {
                        if (quals[i] instanceof String) {
                            String q = (String) quals[i];
                            q = StringTools.removeQuotes(q);
                            if (q.toLowerCase().startsWith("taxon")) {
                                String num = q.substring(q.indexOf(':') + 1);
                                return Integer.parseInt(num);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // any failure means no taxon id is available
        }
        return -1;
    }

    @Override
    public void addFeature(Feature newFeature, HistoryEntry history, String e) {
        features.add(newFeature);
    }

    @Override
    public void addFeatures(List<Feature> newFeatures, HistoryEntry history, String e) {
        features.addAll(newFeatures);
    }

    public Sequence createHollowSequence() {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean removeFeatures(List<Feature> toBeRemoved) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BulkByteIterator getSymbolIterator() {
        return new ByteArrayIterator(symbols);
    }

    @Override
    public BulkByteIterator getReverseSymbolIterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BulkByteIterator getSymbolIterator(int startPosition, int endPosition) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BulkByteIterator getResidueIterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BulkByteIterator getResidueIterator(int startPosition, int endPosition) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<Feature> getFeatureIterator() {
        // Iterates the live feature list, so adding features while iterating makes the ArrayList
        // iterator throw ConcurrentModificationException.
        return getFeatures().iterator();
    }

    @Override
    public Iterator<Feature> getFeatureIterator(int start, int end, int overlapMode) {
        return getFeatures(null, start, end, overlapMode).iterator();
    }

    public Iterator<Feature> getFeatureIterator(Set<String> types, int start, int end, int overlapMode) {
        return getFeatures(types, start, end, overlapMode).iterator();
    }

    @Override
    public int getFeatureCount() {
        return getFeatures().size();
    }

    @Override
    public int getFeatureCount(String type) {
        throw new UnsupportedOperationException();
    }

    public int getFeatureCount(String type, int darkStart, int darkEndExcl) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getFeatureCount(Set<String> types, int gappedDarkStart, int gappedDarkEndExcl) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> getFeatureTypes() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void collectFeatureTypes(Set<String> typeSet) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<Feature> getFeatureIterator(String type) {
        throw new UnsupportedOperationException();
    }

    public Iterator<Feature> getFeatureIterator(String type, int darkStart, int darkEndExcl) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<Feature> getFeatureIterator(Set<String> types, int gappedDarkStart, int gappedDarkEndExcl) {
        throw new UnsupportedOperationException();
    }

    public Iterator<Feature> getSortedIterator(String featureType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Sequence createModified(BulkByteIterator bulkByteIterator, Iterator<Feature> featureIterator) {
        throw new UnsupportedOperationException();
    }
}
