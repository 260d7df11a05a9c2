/*
 * Assembles a sequence from text or symbol-index chunks, then hands it out with its name,
 * features, annotations, description and circularity. Text is upper-cased and, while no alphabet
 * is known, held in pendingText. When BUFFER_SIZE characters arrive, or when a length, linearity
 * or finish call needs an alphabet, guessAlphabet picks one and replays the text through
 * addSequenceData. Encoded symbols collect in buffer and go into a lazily created Sequence each
 * time the buffer fills exactly. finish or finishBasic ends a sequence and calls reset, which
 * keeps the alphabet for the next one.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.util.HashMap;
import java.util.Map;

final class SequenceBuilderImpl implements SequenceBuilder {

  /**
   * Serves three purposes: the text length that triggers an alphabet guess, the starting buffer
   * size, and the buffered count at which finishBasic falls back to finish.
   */
  private static final int BUFFER_SIZE = SequenceLimits.BUFFER_SIZE;

  private static final int MAX_FEATURE_COUNT = SequenceLimits.MAX_FEATURE_COUNT;

  private final Map<Object, Object> annotations;

  private final SequenceFactory factory;
  private Alphabet alphabet;
  /**
   * True only after setAlphabet with a non-null alphabet; a guessed alphabet leaves it false,
   * which allows the switch to protein and changes what addSequenceData returns.
   */
  private boolean alphabetSpecified; // to verify when alphabet is set
  /**
   * Upper-cased text held back while no alphabet is known; guessAlphabet empties it.
   */
  private final StringBuffer pendingText;
  private byte[] buffer;
  /**
   * Number of valid symbol indices at the front of buffer that are not yet in sequence.
   */
  private int bufferedCount;
  /**
   * Created on the first full-buffer flush or at finish, and set back to null by reset.
   */
  private Sequence sequence;
  private String name = "No name";
  private String description;
  private boolean linear = true;

  private IoListBuffer<Feature> features = null;
  private int featureCount;
  private static final Alphabet PROTEIN_ALPHABET = AlphabetTools.getProteinAlphabet();

  SequenceBuilderImpl( SequenceFactory factory) {

    annotations = new HashMap<Object, Object>();
    this.factory = factory;
    pendingText = new StringBuffer();
    this.buffer = new byte[BUFFER_SIZE];
    this.alphabetSpecified = false;
  }

  /**
   * Clears queued features and pairs increaseUsage with decreaseUsage on any started sequence;
   * buffer, name and annotations are left as they are.
   */
  public void cleanup() {

    if (sequence != null) {
      sequence.increaseUsage();
      sequence.decreaseUsage();
    }
    if (features != null) {
      features.getList().clear();
    } // END if
  }

  /**
   * Sets the alphabet of the sequence currently being built. Calls to
   * {@link #addSequenceData(java.lang.String) addSequenceData(String)} call
   * {@link Alphabet#getSymbolIndices(java.lang.String) getSymbolIndices(String)}. This method can
   * only be called before sequence data is added.
   *
   * @param alphabet the alphabet to set.
   *
   * @throws java.lang.IllegalStateException if data has already been added to the sequence
   */
  public void setAlphabet( Alphabet alphabet) {
    // Pending text, buffered symbols or a started sequence each mean data exists, so the alphabet
    // stays frozen until reset clears them.
    if (0 < pendingText.length() || 0 < bufferedCount || null != sequence) {
      throw new IllegalStateException( "Cannot change alphabet while building sequence");
    }
    this.alphabet = alphabet;
    this.alphabetSpecified = alphabet != null;
  }

  private void ensureSequence() {

    if (sequence != null) {
      return;
    }

    if (alphabet == null) {
      guessAlphabet();
    }
    // Starts empty and opens a no-undo block, which finish closes with endNoUndoBlock.
    sequence = factory.createSequence( name, new byte[0], alphabet.getType());
    sequence.startNoUndoBlock();
  }

  /**
   * Raw indices are not validated, so they are accepted only when the alphabet came from
   * setAlphabet, never when it was guessed.
   */
  public void addSequenceData( byte[] symbols, int offset, int length) {
    if (!alphabetSpecified) {
      throw new IllegalStateException( "No alphabet specified");
    }
    appendBytes( symbols, offset, length);
  }

  /**
   * Adds data to the sequence currently being built. If the alphabet has not been set, the added
   * text is collected until enough is available to guess the alphabet of the sequence. The symbols
   * are appended into an internal buffer, which is appended to the actual sequence when it is full.
   * Symbols that are invalid in the alphabet are dropped. If the alphabet was guessed and the
   * protein alphabet matches the text better, the data gathered so far is re-encoded as protein.
   *
   * @return the number of symbols added if the alphabet was specified, otherwise the length of the
   *         given text.
   */
  public int addSequenceData( String iostr) {

    iostr = iostr.toUpperCase();

    if (alphabet == null) {
      pendingText.append( iostr);
      if (pendingText.length() >= BUFFER_SIZE) {
        guessAlphabet();
      } // END if
      return iostr.length();
    } // END if

    byte[] symbols = alphabet.getSymbolIndices( iostr);
    int invalidSymbols = countInvalidSymbols( symbols);
    if (0 < invalidSymbols) {
      // Switches to protein only for a guessed, non-protein alphabet, and only when protein leaves
      // strictly fewer invalid symbols; otherwise the invalid symbols are dropped.
      if (!alphabetSpecified && alphabet != PROTEIN_ALPHABET
          && countInvalidSymbols( PROTEIN_ALPHABET.getSymbolIndices( iostr)) < invalidSymbols) {
        reencodeWithProtein( iostr);
        return iostr.length();
      } else {
        // Negative indices mark invalid symbols: indices {0, 1, -1, 2} give invalidSymbols 1 and
        // valids {0, 1, 2}.
        byte[] valids = new byte[symbols.length - invalidSymbols];
        int i = 0;
        for (int j = 0; j < symbols.length; j++) {
          if (0 <= symbols[j]) {
            valids[i++] = symbols[j];
          }
        }
        symbols = valids;
      } // END if
    } // END if

    appendBytes( symbols, 0, symbols.length);
    return alphabetSpecified ? symbols.length : iostr.length();
  }

  private void appendBytes( byte[] symbols, int fromIndex, int length) {

    // Grows only while under the one-million cap, to at least double plus one: with 8 slots, 6
    // used and 5 incoming, the new size is min(1000000, max(17, 11)) = 17.
    if (buffer.length < bufferedCount + length && buffer.length < 1000000) {

      byte[] tmp = new byte[Math.min( 1000000, Math.max( buffer.length * 2 + 1, bufferedCount + length))];
      System.arraycopy( buffer, 0, tmp, 0, bufferedCount);
      buffer = tmp;
    }

    // Append loop
    int symbolsRead = 0;
    // At the cap the data can exceed the free space, so it is copied in pieces; each time the
    // buffer fills, the whole buffer is appended to the sequence and refilled from zero.
    while (symbolsRead < length) {
      int stepSize = Math.min( length - symbolsRead, buffer.length - bufferedCount);
      System.arraycopy( symbols, fromIndex + symbolsRead, buffer, bufferedCount, stepSize);
      bufferedCount += stepSize;
      symbolsRead += stepSize;
      if (bufferedCount == buffer.length) {
        ensureSequence();
        sequence.appendSymbols( buffer);
        bufferedCount = 0;
      }
    }
  }

  public int getSequenceLength() {
    // Guessing first moves pending text into buffer so it is counted; the result is buffered plus
    // committed symbols.
    if (alphabet == null) {
      guessAlphabet();
    } // END if
    int committed = bufferedCount + (null == sequence ? 0 : sequence.getLength());
    return committed;
  }

  private int countInvalidSymbols( byte[] symbols) {
    int invalid = 0;
    for (int j = 0; j < symbols.length; j++) {
      if (symbols[j] < 0) {
        invalid++;
      }
    }
    return invalid;
  }

  /**
   * Reached from addSequenceData and re-enters it with protein already set, so the combined text
   * is encoded only once.
   */
  private void reencodeWithProtein( String iostr) {
    Alphabet oldAlphabet = alphabet;
    alphabet = PROTEIN_ALPHABET;
    // Buffered symbols are decoded with the old alphabet and placed before the new text, so
    // nothing already buffered is lost.
    byte[] local = new byte[bufferedCount];
    System.arraycopy( buffer, 0, local, 0, bufferedCount);
    bufferedCount = 0;
    iostr = AlphabetTools.convertToString( local, oldAlphabet) + iostr;
    if (sequence != null) {
      Sequence newSequence = factory.createSequence( name, new byte[0], PROTEIN_ALPHABET.getType());
      int c = sequence.getLength();
      // Copies committed symbols into a new protein sequence in chunks of at most 1000, shrinking
      // the array for the last chunk: 2500 symbols go as 1000, 1000 and 500.
      byte[] temp = new byte[Math.min( 1000, c)];
      for (int i = 0; i < c;) {
        if (c - i < temp.length) {
          temp = new byte[c - i];
        }
        sequence.fillSymbols( i, temp);
        byte[] converted = PROTEIN_ALPHABET.getSymbolIndices( oldAlphabet.getCharNames( temp));
        newSequence.appendSymbols( converted);
        i += temp.length;
      }
    }
    addSequenceData( iostr);
  }

  private void guessAlphabet() {

    // pendingText is emptied and alphabet is set before the replay, so the replayed call encodes
    // the sample instead of queueing it again.
    String sample = pendingText.toString();
    pendingText.delete( 0, pendingText.length());
    String alphabetId = AlphabetTools.guessAlphabet( sample);
    this.alphabet = AlphabetTools.getAlphabet( alphabetId);
    addSequenceData( sample);
  }

  public void setDescription( String description) {
    this.description = description;
  }

  /**
   * Features are queued in a lazily created buffer and counted toward finishBasic's limit.
   */
  public void addFeature( Feature feature) {
    if (features == null) {
      features = new IoListBuffer<Feature>( new DefaultIoList<Feature>());
    }
    features.add( feature);
    featureCount++;
  }

  public void addAnnotation( Object key, Object value) {
    annotations.put( key, value);
  }

  public void setName( String name) {
    this.name = name;
  }

  public void setLinearity( boolean linear) {
    // The complementability check needs an alphabet, so one is guessed from whatever text is
    // pending; a circular sequence requires a complementable alphabet.
    if (alphabet == null) {
      guessAlphabet();
    }
    if (!linear && !alphabet.isComplementable()) {
      throw new IllegalStateException( "Cannot make sequence circular: Alphabet is not complementable");
    } // END if
    this.linear = linear;
  }

  private byte[] drainBuffer() {
    byte[] data = new byte[bufferedCount];
    System.arraycopy( buffer, 0, data, 0, bufferedCount);
    bufferedCount = 0;
    return data;
  }

  public Sequence finish() {
    if (alphabet == null) {
      guessAlphabet();
    }
    // Creating the sequence before draining means a sequence is returned even when no data was
    // added.
    ensureSequence();
    byte[] finalBuffer = drainBuffer();

    if (0 < finalBuffer.length) {
      sequence.appendSymbols( finalBuffer);
    }

    applyName( sequence);
    applyFeatures( sequence);
    applyAnnotations( sequence);
    if (description != null) {
      sequence.setDescription( description);
    }
    if (!linear) {
      sequence.setLinear( false);
    }

    sequence.endNoUndoBlock();

    Sequence result = sequence;
    // reset clears per-sequence state but keeps alphabet, so the next sequence reuses it; features
    // and annotations were already cleared by the apply steps.
    reset();
    return result;

  }

  public BasicSequence finishBasic() {

    if (alphabet == null) {
      guessAlphabet();
    }

    // A description, circularity, an existing sequence, too many features or a full buffer's worth
    // of symbols each send the build to finish instead.
    if (sequence != null || description != null || !linear || MAX_FEATURE_COUNT <= featureCount || BUFFER_SIZE <= bufferedCount) {
      return finish();
    } else {
      byte[] data = drainBuffer();
      // The name goes to the factory, and no no-undo block is opened on this path.
      BasicSequence ret = factory.createBasicSequence( name, data, alphabet.getType());
      applyFeatures( ret);
      applyAnnotations( ret);
      reset();
      return ret;
    }

  }

  private void applyName( Sequence seq) {
    seq.setName( name);
  }

  private void applyFeatures( BasicSequence seq) {

    if (0 < featureCount) {
      IoList<Feature> fts = features.flush().getList();
      try {
        // Ensure the features are sorted by region start.
        fts.sort( FeatureTools.ASCENDING_REGION_START_COMPARATOR, NullActivity.INSTANCE);
      }
      catch( InterruptedException e) {
        // Rethrown unchecked, so this method declares no checked exception.
        throw new AssertionError( e);
      }
      seq.addFeatures( fts);
      // The list is emptied, the buffer dropped and the count zeroed, so the next sequence starts
      // with no features.
      fts.clear();
      features = null;
      featureCount = 0;
    } // END if
  }

  private void applyAnnotations( BasicSequence seq) {
    if (!annotations.isEmpty()) {
      seq.setAnnotationData( annotations);
      // Cleared after handing over, so later sequences don't inherit these annotations.
      annotations.clear();
    } // END if
  }

  private void reset() {
    name = "No name";
    sequence = null;
    bufferedCount = 0;
    description = null;
    linear = true;
  }
}
