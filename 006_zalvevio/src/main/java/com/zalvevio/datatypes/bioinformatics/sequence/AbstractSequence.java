/*
 * Holds a sequence as a byte array of alphabet symbol indices, plus a feature list and
 * GenBank-style annotation fields such as accession, version, references and source. Subclasses
 * supply the alphabet through getAlphabet(), which is used to turn indices into characters and
 * residue indices. Most public editing methods build a HistoryEntry naming the operation and its
 * arguments, then hand it to a private overload. That overload swaps in a newly built symbols
 * array, records the entry with addHistory and marks the object dirty. Organism names are stored
 * in the Source as one "Latin (common)" string, which the getters parse and the setters rebuild.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.ByteArrayIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.TaxonDbQualifierRecognizer;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceImplTool;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SingleBasicSequenceAccessor;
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

	/******************* Start object state **********************/
	String modificationDate;
	List<Reference> references;
	Version version;
	Source source;
	Keywords keywords;
	private String segment;
	String comments;
	String accession;
	String dbSource;
	String gbDivision;
	String locusLine;

	/**
	 * Each byte is an index into getAlphabet(). Edits never resize this array in place; they build
	 * a new one and assign it here. The constructor starts it empty, so getLength() returns 0.
	 */
	byte[] symbols;

	/**
	 * The same list is handed out by getFeatures(), so changes made by callers act directly on
	 * this sequence.
	 */
	List<Feature> features;
	boolean isLinear = true;

	/***************** End of object state ***********************/

	@Override
	public boolean isAnonymous() {
		// Only the exact, case-sensitive name "No name" counts as anonymous.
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

	/**
	 * Transient, so it is left out of the serialized form. The constructor creates it bound to
	 * this sequence.
	 */
	private transient SequenceSelection sequenceSelection = null;

	// ------------------------------- core implementation -------------------------------------------------

	public AbstractSequence() {
		features = new ArrayList<Feature>();
		symbols = new byte[0];
		sequenceSelection = new SequenceSelection(this);
	}

	@Override
	public byte getResidueIndexAt(int pos) {
		// Indices at or above sizeWithAmbiguous() are mapped back to a residue index through their
		// character name. Smaller indices are already residue indices and are returned unchanged.
		if (symbols[pos] >= getAlphabet().sizeWithAmbiguous())
			return getAlphabet().getResidueIndex(getAlphabet().getSymbol(symbols[pos]).getCharName());
		else
			return symbols[pos];
	}

	@Override
	public void reverseComplement() {

		throw new UnsupportedOperationException();
	}

	@Override
	public byte getSymbolIndexAt(int pos) {
		// A negative position gives -1 instead of throwing. A position at or past the length still
		// throws ArrayIndexOutOfBoundsException.
		if (pos < 0)
			return -1;
		return symbols[pos];
	}

	@Override
	public byte[] getSymbols() {
		// Returns a copy, so callers cannot change the stored symbols through it.
		return symbols.clone();
	}

	@Override
	public byte[] getSymbols(int startpos, int endpos) {
		// endpos is exclusive. For example, startpos 2 and endpos 5 return the 3 bytes at indices
		// 2, 3 and 4. If endpos is less than startpos, a NegativeArraySizeException is thrown.
		byte[] resultSymbols = new byte[endpos - startpos];
		for (int i = startpos; i < endpos; i++)
			resultSymbols[i - startpos] = symbols[i];

		return resultSymbols;
	}

	@Override
	public byte[] getSymbols(Region region) {
		return BasicSequenceImplTool.getSymbols(this, region);
	}

	@Override
	public int fillSymbols(int offset, byte[] buffer) {
		// Copies no more than fits in the buffer or remains after offset. With length 10, offset 7
		// and a buffer of 5, count is 3 and only buffer[0..2] are written. An offset past the end
		// gives a negative count, so nothing is copied and that negative value is returned.
		int count = Math.min(buffer.length, getLength() - offset);
		for (int i = 0; i < count; i++) {
			buffer[i] = symbols[offset + i];
		}
		return count;
	}

	public void replaceSymbol(byte symbol, int position) {
	}

	@Override
	public void appendSymbol(byte symbol) {
		HistoryEntry entry = new HistoryEntry("appendSymbol");
		entry.addParameterEntry("symbol", "" + symbol);
		appendSymbol(symbol, entry);
	}

	private void appendSymbol(byte symbol, HistoryEntry entry) {
		// Every call copies the whole array into one that is one byte longer. Appending n symbols
		// one at a time therefore costs O(n²) copying.
		byte[] newSymbols = new byte[symbols.length + 1];
		int i;
		for (i = 0; i < symbols.length; i++) {
			newSymbols[i] = symbols[i];
		}
		newSymbols[i] = symbol;
		symbols = newSymbols;
		// History is recorded and the dirty flag set only after the new array is in place.
		addHistory(entry);
		setDirty(true);
	}

	@Override
	public void appendSymbols(byte[] s) {
		// When the sequence is empty, the caller's array is stored itself rather than a copy.
		// Later writes to s by the caller therefore change this sequence.
		if (symbols.length == 0) {
			symbols = s;
		} else {

			// The old symbols fill the front of the new array, and s is copied in starting at the
			// old length.
			byte[] newSymbols = new byte[symbols.length + s.length];
			for (int i = 0; i < symbols.length; i++) {
				newSymbols[i] = symbols[i];
			}
			for (int i = 0; i < s.length; i++) {
				newSymbols[i + symbols.length] = s[i];
			}
			symbols = newSymbols;
		}
	}

	@Override
	public void replaceSymbols(byte[] s, int startPos, int endPos) {
	}

	@Override
	public void deleteSymbols(int startPos, int endPos) {
		HistoryEntry entry = new HistoryEntry("deleteSymbols");
		entry.addParameterEntry("startPos", "" + startPos);
		entry.addParameterEntry("endPos", "" + endPos);
		deleteSymbols(startPos, endPos, entry);
	}

	private void deleteSymbols(int startPos, int endPos, HistoryEntry entry) {
		// create new symbols array
		int deletelength = endPos - startPos;
		byte[] deletedSymbols = new byte[deletelength];
		System.arraycopy(symbols, startPos, deletedSymbols, 0, deletelength);
		// endPos is exclusive. With length 10 and a delete of 3..6, the new length is 7: bytes
		// 0..2 stay in place and bytes 6..9 move to 3..6. A range outside the array makes
		// arraycopy throw before symbols is replaced.
		byte[] newSymbols = new byte[symbols.length - deletelength];

		// copy the old symbols (before the deleted range)
		System.arraycopy(symbols, 0, newSymbols, 0, startPos);

		// copy the old symbols (after the deleted range)
		System.arraycopy(symbols, endPos, newSymbols, startPos, symbols.length - endPos);
		// The field is assigned only after every copy has succeeded, so a failed copy leaves the
		// old symbols in place.
		symbols = newSymbols;

		addHistory(entry);
		setDirty(true);
	}

	public void removeAllSymbols() {
		HistoryEntry entry = new HistoryEntry("deleteAllSymbols");
		removeAllSymbols(entry);
	}

	private void removeAllSymbols(HistoryEntry entry) {
		// Replaces the array with an empty one rather than clearing it, which keeps the rule that
		// edits never modify an array in place.
		symbols = new byte[0];
		addHistory(entry);
		setDirty(true);

	}

	@Override
	public void insertSymbols(byte[] s, int insertPos) {
		HistoryEntry entry = new HistoryEntry("insertSymbols");
		// The inserted bytes are recorded as readable text through the alphabet, not as raw
		// indices.
		entry.addParameterEntry("s", AlphabetTools.convertToString(s, getAlphabet()));
		entry.addParameterEntry("insertPos", "" + insertPos);
		insertSymbols(s, insertPos, entry);
	}

	private void insertSymbols(byte[] s, int insertPos, HistoryEntry entry) {
		// create new symbols array
		byte[] newSymbols = new byte[symbols.length + s.length];

		// copy the old symbols (before the new symbols)
		System.arraycopy(symbols, 0, newSymbols, 0, insertPos);

		// copy the new symbols
		System.arraycopy(s, 0, newSymbols, insertPos, s.length);

		// copy the old symbols (after the new symbols)
		System.arraycopy(symbols, insertPos, newSymbols, insertPos + s.length, symbols.length - insertPos);
		symbols = newSymbols;
		addHistory(entry);
		setDirty(true);
	}

	@Override
	public void collectAnnotationKeys(Set<Object> annotationKeys) {
		// Adds into the caller's set, so keys already present stay only once.
		Iterator<Object> it = getAnnotationKeyIterator();
		while (it.hasNext()) {
			annotationKeys.add(it.next());
		}
	}

	@Override
	public String getString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < symbols.length; i++) {
			// Each index is looked up in the alphabet and replaced by the symbol's character name.
			sb.append(getAlphabet().getSymbol(symbols[i]).getCharName());
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return getString();
	}

	@Override
	public void addFeature(Feature feature) {
		HistoryEntry entry = new HistoryEntry("addFeatures");
		entry.addParameterEntry("feature", feature.toString());
		addFeature(feature, entry);
	}

	private void addFeature(Feature feature, HistoryEntry entry) {
		features.add(feature);
	}

	@Override
	public void addFeatures(List<Feature> newFeatures) {
		features.addAll(newFeatures);
	}

	private List<Feature> getFeatures(Set<String> types, int startpos, int endpos, int minsize) {
		// Filters the full feature list through FeatureTools by type set, position range and
		// minimum size, then gathers the matches into a new list.
		return IteratorTools.getList(FeatureTools.getInterestingFeatures(features.iterator(), types, startpos, endpos,
				minsize));
	}

	@Override
	public List<Feature> getFeatures() {
		return features;
	}

	@Override
	public boolean removeFeature(Feature feature) {

		return true;
	}

	@Override
	public List<Feature> removeFeatureType(String type) {
		HistoryEntry entry = new HistoryEntry("removeFeatureType");
		entry.addParameterEntry("type", type);
		removeFeatureType(type, entry);
		return null;
	}

	private void removeFeatureType(String type, HistoryEntry entry) {
		removeFeatureType(type, entry, true);
	}

	private List<Feature> removeFeatureType(String type, HistoryEntry entry, boolean postEdit) {
		boolean found = false;

		List<Feature> removed = new ArrayList<Feature>();

		// Removal goes through the iterator, so the list can shrink during the loop without a
		// ConcurrentModificationException.
		for (Iterator<Feature> i = features.iterator(); i.hasNext();) {
			Feature f = i.next();
			// Types are matched case-insensitively. A null type argument throws
			// NullPointerException here.
			if (type.equalsIgnoreCase(f.getType())) {
				removed.add(f);
				i.remove();
				found = true;

			}
		}

		// History and the dirty flag are touched only when at least one feature was removed.
		if (found) {
			addHistory(entry);
			setDirty(true);
		}

		return removed;

	}

	@Override
	public boolean removeAllFeatures() {

		return true;
	}

	@Override
	public SequenceSelection getSelection() {
		return sequenceSelection;
	}

	@Override
	public Sequence extractSelection() {
		// Extracts whatever region the shared selection currently holds.
		Region r = sequenceSelection.getRegion();
		return getSubsequence(r);
	}

	@Override
	public String getAccession() {
		return accession;
	}

	@Override
	public void setAccession(String accession) {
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
	public void setModificationDate(String date) {
		setDirty(true);
		this.modificationDate = date;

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

	/**
	 * Returns "Not available" when no Source is set. The name parsers below then work on that
	 * text.
	 */
	public String getOrganism() {
		if (source != null) {
			return source.getOrganism();
		} else {
			return "Not available";
		}
	}

	@Override
	public String getCommonName() {
		String org = getOrganism();
		// Uses the first '(' and the first ')'. For "Homo sapiens (human)" the result is "human".
		// If the ')' comes before the '(', substring throws StringIndexOutOfBoundsException.
		int startpos = org.indexOf('(');
		int endpos = org.indexOf(')');
		if ((startpos != -1) && endpos != -1) {

			return org.substring(startpos + 1, endpos);
		}
		return null;
	}

	@Override
	public String getLatinName() {
		String org = getOrganism();
		// Keeps the text before the first '(', trimmed, so "Homo sapiens (human)" gives "Homo
		// sapiens". With no parenthesis, the whole trimmed string is returned.
		return org.split("\\(")[0].trim();

	}

	@Override
	public String getTaxonomy() {
		return source == null ? null : source.getScientific();
	}

	@Override
	public void setCommonName(String commonName) {
		setDirty(true);
		// The Latin name is read before the Source is replaced. With no Source it is "Not
		// available", which is not empty, so setting "human" yields the organism "Not available
		// (human)".
		String latinName = getLatinName();
		if (StringTools.isEmptyOrNull(latinName))
		{
			source = new Source("(" + commonName + ")", getTaxonomy());
		} else {

			source = new Source(latinName + " (" + commonName + ")", getTaxonomy());
		}

	}

	@Override
	public void setLatinName(String latinName) {
		setDirty(true);
		// Keeps any existing common name. With no Source, "Not available" has no parentheses, so
		// getCommonName() is null and the organism becomes the bare Latin name.
		String commonName = getCommonName();
		if (StringTools.isEmptyOrNull(commonName))
		{
			source = new Source(latinName, getTaxonomy());
		} else {
			source = new Source(latinName + " (" + commonName + ")", getTaxonomy());
		}

	}

	@Override
	public void setTaxonomy(String taxonomy) {
		setDirty(true);
		// With no Source, a new one is created with an empty organism. Otherwise the existing
		// Source is changed in place, keeping its organism text.
		if (source == null) {
			source = new Source("", taxonomy);
		} else {
			this.source.setScientific(taxonomy);
		}
	}

	@Override
	public boolean isLinear() {

		return isLinear;
	}

	@Override
	public void setLinear(boolean isLinear) {
		this.isLinear = isLinear;

	}

	@Override
	public int getLength() {
		return symbols.length;
	}

	@Override
	public int getTaxonId() {
		// Scans features whose type is "source" (case-insensitive) for values under the taxon db
		// qualifier key. The first String value that, once unquoted, starts with "taxon" has the
		// text after its first ':' parsed, so "\"taxon:9606\"" gives 9606. Any exception, such as
		// a non-numeric id, results in -1.
		try {
			Iterator<Feature> iter = getFeatureIterator();
			while (iter.hasNext()) {
				Feature feat = iter.next();
				if (feat.getType().equalsIgnoreCase("source")) {
					Object[] annos = feat.getAnnotation(TaxonDbQualifierRecognizer.RECOGNIZED_KEY.getStringKey());
					for (int i = 0; i < annos.length; i++) {
						Object object = annos[i];
						if (object instanceof String) {
							String id = (String) object;
							id = StringTools.removeQuotes(id);
							if (id.toLowerCase().startsWith("taxon")) {
								// When there is no ':', indexOf gives -1 and substring(0) keeps
								// the whole string. For "taxon9606" parseInt then fails, and the
								// catch returns -1.
								id = id.substring(id.indexOf(':') + 1);
								return Integer.parseInt(id);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			return -1;
		}
		return -1;
	}

	@Override
	public void addFeature(Feature feature, HistoryEntry entry, String name) {

		features.add(feature);

	}

	@Override
	public void addFeatures(List<Feature> newFeatures, HistoryEntry entry, String name) {
		features.addAll(newFeatures);
	}

	public Sequence createHollowSequence() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeFeatures(List<Feature> features) {
		throw new UnsupportedOperationException();

	}

	@Override
	public BulkByteIterator getSymbolIterator() {
		// Wraps the symbols array held at the time of the call.
		return new ByteArrayIterator(symbols);
	}

	@Override
	public BulkByteIterator getReverseSymbolIterator() {
		throw new UnsupportedOperationException();
	}

	@Override
	public BulkByteIterator getSymbolIterator(int startpos, int endpos) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BulkByteIterator getResidueIterator() {
		throw new UnsupportedOperationException();
	}

	@Override
	public BulkByteIterator getResidueIterator(int startpos, int endpos) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<Feature> getFeatureIterator() {
		// Goes through getFeatures(), so a subclass that overrides it changes what is iterated
		// here.
		return getFeatures().iterator();
	}

	@Override
	public Iterator<Feature> getFeatureIterator(int startpos, int endpos, int minsize) {
		// Passes null as the type set to the FeatureTools filter, restricting only by range and
		// minimum size.
		return getFeatures(null, startpos, endpos, minsize).iterator();
	}

	@Override
	public Iterator<Feature> getFeatureIterator(Set<String> types, int startpos, int endpos, int minsize) {
		return getFeatures(types, startpos, endpos, minsize).iterator();
	}

	@Override
	public int getFeatureCount() {
		return getFeatures().size();
	}

	@Override
	public int getFeatureCount(String type) {
		throw new UnsupportedOperationException();

	}

	@Override
	public int getFeatureCount(String type, int startPos, int endPos) {
		throw new UnsupportedOperationException();

	}

	@Override
	public int getFeatureCount(Set<String> types, int startPos, int endPos) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<String> getFeatureTypes() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void collectFeatureTypes(Set<String> featureTypes) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<Feature> getFeatureIterator(String type) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<Feature> getFeatureIterator(String type, int startPos, int endPos) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<Feature> getFeatureIterator(Set<String> types, int startPos, int endPos) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<Feature> getSortedIterator(String type) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Sequence createModified(BulkByteIterator newSymbols, Iterator<Feature> newFeatures) {
		throw new UnsupportedOperationException();
	}
}
