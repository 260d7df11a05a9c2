package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Reference;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Builder implementation for sequences
 */
final class SequenceBuilderImpl implements SequenceBuilder {

    /** The default sequence name */
    private static final String NO_NAME = "No name";

    private static final int SYMBOL_THRESHOLD = LazyThresholds.SYMBOLS;

    private static final int FEATURE_THRESHOLD = LazyThresholds.FEATURES;

    /**
     * The maximum size to grow the symbol buffer.
     */
    private static final int MAX_SYMBOL_BUFFER_SIZE = 1000000;

    /** global protein alphabet */
    private static final Alphabet PROTEIN = AlphabetTools.getProteinAlphabet();

    /** The low-level factory that will be used to create the sequences */
    private final SequenceFactory factory;

    /** A char buffer to hold sequence characters while guessing the alphabet */
    private final StringBuffer charBuffer;

    /** The current alphabet */
    private Alphabet alphabet;

    /** True if an alphabet has been specified by the 'setAlphabet' method */
    private boolean alphabetSpecified;

    /** 
     * A small buffer to collect symbols before flushing and adding to the underlying sequence.
     *
     * The buffer is grown dynamically */
    private byte[] symbolBuffer;

    /** The number of symbols currently held in the symbol buffer */
    private int symbolsBuffered;

    /** The number of features added but not yet committed */
    private int featuresBuffered;

    /** The sequence being built, created lazily */
    private Sequence sequence;

    /** The name for the new sequence (and resulting file if applicable) */
    private String name = NO_NAME;

    /** The description to set on the resulting sequence */
    private String description;

    /** The modifiable metadata on the sequence */
    private SequenceFields fields = new SequenceFields();

    /** 
     * Annotations collected until they are committed to the resulting sequence
     */
    private final Map<Object, Object> annotations = new HashMap<>();

    /**
     * Features need to be sorted before stored, so they are buffered here until committed
     */
    private IoListBuffer<Feature> features = null;

    /** Create an empty SequenceBuilder that will use the provided low-level factory to
     * create the actual sequence */
    SequenceBuilderImpl(SequenceFactory factory) {
        this.factory = factory;
        this.charBuffer = new StringBuffer();
        // The buffer starts at SYMBOL_THRESHOLD. A sequence object is created only when it first
        // fills, which finishBasic relies on to stay lean.
        symbolBuffer = new byte[SYMBOL_THRESHOLD];
        alphabetSpecified = false;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void cleanup() {
        if (sequence != null) {
            sequence.increaseUsage();
            sequence.decreaseUsage();
        }

        if (features != null) {
            features.getList().clear();
        }
    }

    /** {@inheritDoc } */
    @Override
    public void setAlphabet(Alphabet alphabet) {
        // The alphabet is fixed once any character, symbol or sequence exists. Passing null clears
        // the specified flag, so the alphabet will be guessed.
        if (0 < charBuffer.length() || 0 < symbolsBuffered || sequence != null) {
            throw new IllegalStateException("Cannot change alphabet while building sequence");
        }
        this.alphabet = alphabet;
        alphabetSpecified = alphabet != null;
    }

    /** If the sequence has not been created upon entry it will be created on exit */
    private void createSequenceIfNecessary() {
        if (sequence == null) {
            if (alphabet == null) {
                guessAlphabet();
            }
            // The sequence starts empty. Symbols arrive only through appendSymbols, and the
            // no-undo block stays open until finish.
            sequence = factory.createSequence(name, new byte[0], alphabet.getType());
            sequence.startNoUndoBlock();
        }
    }

    /** 
     * {@inheritDoc }
     */
    @Override
    public void addSequenceData(byte[] symbols, int offset, int count) {
        // Raw symbol indices only have a meaning for an alphabet set through setAlphabet. A
        // guessed alphabet could still be replaced by protein.
        if (!alphabetSpecified) {
            throw new IllegalStateException("No alphabet specified");
        }
        addSymbols(symbols, offset, count);
    }

    /** {@inheritDoc } */
    @Override
    public int addSequenceData(String data) {
        // Input is upper-cased before both buffering and symbol lookup, so case does not change
        // the result.
        data = data.toUpperCase();

        // No alphabet -> this cannot be converted yet
        if (alphabet == null) {
            charBuffer.append(data);
            // Characters are held until SYMBOL_THRESHOLD of them exist, so the guess is made from
            // the whole collected text.
            if (charBuffer.length() < SYMBOL_THRESHOLD) {
                return data.length();
            }
            guessAlphabet();
            return data.length(); // Guessing will add data
        }

        // There are at least two problems to solve related to different alphabet types:
        // 1. Some characters, e.g. digits, are not accepted by the Alphabet
        // 2. Some amino acids are not accepted by the DNA alphabet
        // The rules applied for these problems are different depending on whether the
        // alphabet has been specified or guessed. Rules:
        // 1. Specified alphabet: Accept only valid characters, resulting in a length-mismatch
        // 2  Specified alphabet: Accept only valid characters, resulting in a length-mismatch
        // 
        // 1. Guessed alphabet: Switch to protein if allowed and remove illegal characters
        // 2. Guessed alphabet: Switch to protein if allowed and remove illegal characters
        byte[] symbolsToAdd = this.alphabet.getSymbolIndices(data);
        int invalidCount = getInvalidCount(symbolsToAdd);
        if (0 < invalidCount) {
            // Switch only when the alphabet was guessed, is not already protein, and protein
            // rejects strictly fewer characters of this chunk. Once protein, this test cannot pass
            // again, so the recursive add in switchToProtein never switches twice.
            if (!alphabetSpecified && alphabet != PROTEIN
                    && getInvalidCount(PROTEIN.getSymbolIndices(data)) < invalidCount) {
                switchToProtein(data);
                return data.length();
            } else {
                // Negative indices mark characters the alphabet rejected and are dropped. For
                // example, "ACXGT" with one rejected character keeps 4 symbols.
                int p = 0;
                byte[] validSymbolsToAdd = new byte[symbolsToAdd.length - invalidCount];
                for (int i = 0; i < symbolsToAdd.length; i++) {
                    if (0 <= symbolsToAdd[i]) {
                        validSymbolsToAdd[p++] = symbolsToAdd[i];
                    }
                }

                symbolsToAdd = validSymbolsToAdd;
            }
        }
        addSymbols(symbolsToAdd, 0, symbolsToAdd.length);
        // A specified alphabet reports how many symbols were kept. A guessed one reports the full
        // input length even when characters were dropped.
        return alphabetSpecified ? symbolsToAdd.length : data.length();
    }

    private void addSymbols(byte[] symbols, int offset, int count) {

        // If necessary, grow symbol buffer
        if (symbolBuffer.length < symbolsBuffered + count && symbolBuffer.length < MAX_SYMBOL_BUFFER_SIZE) {
            // Grows to at least double plus one, capped at MAX_SYMBOL_BUFFER_SIZE. For example, a
            // 10-slot buffer holding 4 that receives 20 becomes max(21, 24) = 24 slots. At the cap
            // it stops growing, and the loop below flushes in full-buffer chunks.
            int newSymbolBufferSize = Math.min(MAX_SYMBOL_BUFFER_SIZE, Math.max((symbolBuffer.length * 2) + 1, symbolsBuffered + count));
            byte[] newSymbolBuffer = new byte[newSymbolBufferSize];
            System.arraycopy(symbolBuffer, 0, newSymbolBuffer, 0, symbolsBuffered);
            symbolBuffer = newSymbolBuffer;
        }

        // Add data from the input to the internal buffer and flush as necessary
        int symbolsAdded = 0;
        while (symbolsAdded < count) {
            int newInBuffer = Math.min(count - symbolsAdded, symbolBuffer.length - symbolsBuffered);
            System.arraycopy(symbols, offset + symbolsAdded, symbolBuffer, symbolsBuffered, newInBuffer);
            symbolsAdded += newInBuffer;
            symbolsBuffered += newInBuffer;

            // Only a completely full buffer is appended, which is why the whole array can be
            // passed. A partial remainder is flushed by finish or finishBasic.
            if (symbolsBuffered == symbolBuffer.length) {
                createSequenceIfNecessary();

                sequence.appendSymbols(symbolBuffer);

                symbolsBuffered = 0;
            }
        }

    }

    /** {@inheritDoc } */
    @Override
    public int getSequenceLength() {
        if (alphabet == null) {
            // Characters still waiting for a guess are converted first so that they are counted.
            // This fixes the alphabet, after which setAlphabet throws if any symbols are buffered.
            guessAlphabet();
        }
        return symbolsBuffered + (sequence == null ? 0 : sequence.getLength());
    }

    /** Counts the number of invalid symbols */
    private int getInvalidCount(byte[] symbolIndices) {
        int result = 0;
        for (int i = 0; i < symbolIndices.length; i++) {
            if (symbolIndices[i] < 0) {
                result++;
            }
        }
        return result;
    }

    /** Switch the currently used alphabet to protein and transfer buffered data to the new alphabet */
    private void switchToProtein(String data) {
        // Convert already buffered data to character-format so that valid amino acids will pass
        Alphabet oldAlphabet = alphabet;
        alphabet = PROTEIN;
        byte[] symbols = new byte[symbolsBuffered];
        System.arraycopy(symbolBuffer, 0, symbols, 0, symbolsBuffered);
        symbolsBuffered = 0;
        // Symbols still buffered are turned back into characters and placed before the new chunk,
        // so order is kept and they are re-read with the protein alphabet.
        data = AlphabetTools.convertToString(symbols, oldAlphabet) + data;

        // Convert stored data to protein
        if (sequence != null) {
            Sequence proteinSequence = factory.createSequence(name, new byte[0], PROTEIN.getType());
            int symbolsToCopy = sequence.getLength();
            // Copies the stored sequence in chunks of at most 1000, shrinking the last one so
            // fillSymbols gets exactly the remainder. For example, 2500 symbols go as 1000, 1000
            // and 500.
            byte[] buffer = new byte[Math.min(1000, symbolsToCopy)];
            int symbolsCopied = 0;
            while (symbolsCopied < symbolsToCopy) {
                if (symbolsToCopy - symbolsCopied < buffer.length) {
                    buffer = new byte[symbolsToCopy - symbolsCopied];
                }
                sequence.fillSymbols(symbolsCopied, buffer);
                proteinSequence.appendSymbols(PROTEIN.getSymbolIndices(oldAlphabet.getCharNames(buffer)));
                symbolsCopied += buffer.length;
            }
            // The old sequence's no-undo block is closed and one is opened on its replacement, so
            // finish always ends the block on the sequence it returns.
            sequence.endNoUndoBlock();
            proteinSequence.startNoUndoBlock();
            sequence = proteinSequence;
        }

        addSequenceData(data);
    }

    /** Guess the alphabet from the buffered characters and add them as sequence data. Resets the charbuffer */
    private void guessAlphabet() {
        String data = charBuffer.toString();
        // The buffer is emptied before the recursive add. With the alphabet now set, that add goes
        // straight to symbol conversion and never re-buffers.
        charBuffer.delete(0, charBuffer.length());

        alphabet = AlphabetTools.getAlphabet(AlphabetTools.guessAlphabet(data));
        addSequenceData(data);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void addFeature(Feature feature) {
        if (this.features == null) {
            this.features = new IoListBuffer<Feature>(new DefaultIoList());
        }

        features.add(feature);
        featuresBuffered++;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void addAnnotation(Object key, Object value) {
        annotations.put(key, value);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    public void setAccession(String accession) {
        fields.accession = accession;
    }

    public void setDbSource(String dbSource) {
        fields.dbSource = dbSource;
    }

    public void setGbDivision(String gbDivision) {
        fields.gbDivision = gbDivision;
    }

    public void setSegment(String segment) {
        fields.segment = segment;
    }

    public void setKeywords(Keywords keywords) {
        fields.keywords = keywords;
    }

    public void setReferences(List<Reference> references) {
        fields.references = references;
    }

    public void setComments(String comments) {
        fields.comments = comments;
    }

    public void setVersion(Version version) {
        fields.version = version;
    }

    public void setCommonName(String commonName) {
        fields.commonName = commonName;
    }

    public void setLatinName(String latinName) {
        fields.latinName = latinName;
    }

    @Override
    public void setLinearity(boolean isLinear) {
        if (alphabet == null) {
            guessAlphabet();
        }
        
        // A circular sequence requires a complementable alphabet, so the alphabet is guessed first
        // if none is set yet.
        if (!isLinear && !alphabet.isComplementable()) {
            throw new IllegalStateException(
                    "Cannot make sequence circular: Alphabet is not complementable");
        } else {
            fields.isLinear = isLinear;
        }
    }

    /** Flush the symbol buffers and return the new buffered symbols */
    private byte[] flushSymbolBuffers() {
        // Returns an exact-size copy, which is empty when nothing is buffered.
        byte[] s = new byte[symbolsBuffered];
        System.arraycopy(symbolBuffer, 0, s, 0, symbolsBuffered);
        symbolsBuffered = 0;
        return s;
    }

    /** 
     * {@inheritDoc }
     */
    @Override
    public Sequence finish() {
        // Order matters here. Pending characters are converted, the sequence is created, the tail
        // of the buffer is appended, and only then are metadata committed and the no-undo block
        // closed.
        if (alphabet == null) {
            guessAlphabet();
        }

        createSequenceIfNecessary();

        byte[] symbols = flushSymbolBuffers();
        if (0 < symbols.length) {
            sequence.appendSymbols(symbols);
        }

        // Commit the collected metadata
        commitName(sequence);
        commitFeatures(sequence);
        commitAnnotations(sequence);
        commit(fields.accession, Sequence::setAccession);
        commit(fields.dbSource, Sequence::setDbSource);
        commit(fields.gbDivision, Sequence::setGbDivision);
        commit(fields.segment, Sequence::setSegment);
        commit(fields.keywords, Sequence::setKeywords);
        commit(fields.references, Sequence::setReferences);
        commit(fields.comments, Sequence::setComments);
        commit(fields.version, Sequence::setVersion);
        commit(fields.commonName, Sequence::setCommonName);
        commit(fields.latinName, Sequence::setLatinName);
        commit(description, ClcObject::setDescription);
        commit(fields.isLinear, Sequence::setLinear);

        sequence.endNoUndoBlock();

        Sequence result = sequence;
        reset();
        return result;
    }

    @Override
    public BasicSequence finishBasic() {
        if (alphabet == null) {
            guessAlphabet();
        }

        // If possible, return a basic sequence instead
        if (sequence == null && 
            description == null && 
            fields.isLean() && 
            symbolsBuffered < SYMBOL_THRESHOLD &&
            featuresBuffered < FEATURE_THRESHOLD) {
            
            byte[] symbols = flushSymbolBuffers();
            BasicSequence result = factory.createBasicSequence(name, symbols, alphabet.getType());
            commitFeatures(result);
            commitAnnotations(result);

            // Reset the builder
            reset();
            return result;
        }

        // Case: a normal sequence was otherwise required
        return finish();
    }

    private void commitName(Sequence s) {
        // Name is applied at finish because setName may be called after the sequence was created
        // under an earlier name.
        s.setName(name);
    }

    private void commitFeatures(BasicSequence bs) {
        if (0 < featuresBuffered) {
            IoList<Feature> ioList = features.flush().getList();
            try {
                // Features are sorted by ascending region start before storage. An interruption is
                // rethrown unchecked because this method declares no checked exception.
                ioList.sort(FeatureTools.ASCENDING_REGION_START_COMPARATOR,
                            NullActivity.INSTANCE);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }

            // The buffer is cleared and dropped after handing over the list, so the next build
            // starts with no features.
            bs.addFeatures(ioList);
            ioList.clear();
            features = null;
            featuresBuffered = 0;
        }
    }

    private void commitAnnotations(BasicSequence bs) {
        // The map is cleared after being handed over, so annotations do not carry into the next
        // build.
        if (!annotations.isEmpty()) {
            bs.setAnnotationData(annotations);
            annotations.clear();
        }
    }

    private <T> void commit(T t, BiConsumer<Sequence, T> consumer) {
        // Null values are skipped, leaving the sequence's own value in place.
        if (t != null) {
            consumer.accept(sequence, t);
        }
    }

    /** Reset this builder to its start state */
    private void reset() {
        // Alphabet, the specified flag and charBuffer are left as they are, so the next build
        // reuses the current alphabet. Features and annotations are already cleared by their
        // commit methods.
        name = NO_NAME;
        sequence = null;
        symbolsBuffered = 0;
        description = null;
        fields = new SequenceFields();
    }
}
