package com.zalvevio.api.base.bioinformatics.trim;

/**
 * Collection of factory methods to create <code>TrimLinker</code> instances.
 * <p>
 * This class is abstract. To get a valid instance use the static <code>getInstance()</code> method.
 * This returns an instance of the implementation class, which is created by reflection.
 * </p>
 *
 * <p>Note that the invoked class is chosen at runtime. This choice is based on
 * the class name stored in the encrypted string <code>className</code>.
 * </p>
 *
 *
 * @see TrimLinker
 *
 *
 *
 *
 */
abstract public class TrimLinkerTools {

  /**
   * Singleton instance of the TrimLinkerTools implementation.
   *
   */
  static private final TrimLinkerTools instance;

  /**
   * The name of the API implementation class (this is
   * specified in encrypted form).
   */
  static private final String className;

  static {
    /*
     * decrypt
     */
    char[] string = "".toCharArray();
    for (int i = 0; i < string.length; i++) {
      char mask;
      switch (i % 5) {
        case 0:  mask = 75; break;
        case 1:  mask = 100; break;
        case 2:  mask = 60; break;
        case 3:  mask = 25; break;
        default: mask = 116; break;
      }
      string[i] = (char) (string[i] ^ mask);
    }
    className = new String(string).intern();
    instance = createInstance();
  }

  /**
   * Static factory method to create the singleton TrimLinkerTools instance.
   * <p>
   * The implementation class is dependent on the class name and package stored in the encrypted
   * String className. The String is decrypted in a static block before this method is called.
   * </p>
   *
   * @return an instance of an implementation of TrimLinkerTools, or null if it cannot be created.
   */
  static private TrimLinkerTools createInstance() {
    try {
      TrimLinkerTools inst = (TrimLinkerTools) (Class.forName(className).newInstance());
      return inst;
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Gets an instance of the TrimLinkerTools implementation.
   * @return an instance of TrimLinkerTools
   */
  public static TrimLinkerTools getInstance() {
    return instance;
  }

  /**
   * Deserialize a TrimLinker from a string representation.
   *
   * @param serializedLinker the string containing the serialized linker
   *
   * @return a new TrimLinker instance or null if something fails during deserialization
   */
  abstract public TrimLinker deserializeFromString(String serializedLinker);

  /**
   * Serialize this TrimLinker to a string.
   * @param linker    the TrimLinker to serialize
   * @return a string containing a serialization of the TrimLinker
   */
  abstract public String serializeToString(TrimLinker linker);

  /**
   * Creates a new TrimLinker from a sequence string, with the name from the sequence (if any).
   *
   * @param sequence      the sequence string of the resulting TrimLinker
   * @param alphabetName  the name of the alphabet for the sequence e.g "DNA" or "DNA/RNA".
   * @param strand        whether the linker can be trimmed from both strands, or only one given strand.
   * @param trimAction    whether linker should be clipped for clipping if only a linker match in the sequence is found
   *
   * @return    a new TrimLinker containing the given sequence
   */
  abstract public TrimLinker createLinker(String sequence, String alphabetName, TrimLinker.TrimStrand strand, TrimLinker.TrimAction trimAction);

  /**
   * Creates a new TrimLinker from a sequence string, with the name from the sequence (if any).
   *
   * Use this method only if you need very special scoring.
   *
   * @param sequence      the sequence string of the resulting TrimLinker
   * @param alphabetName  the name of the alphabet for the sequence e.g "DNA" or "DNA/RNA".
   * @param strand        whether the linker can be trimmed from both strands, or only one given strand.
   * @param trimAction    whether linker should be clipped for clipping if only a linker match in the sequence is found
   * @param scores        the scores for the new linker.
   *
   * @return    a new TrimLinker containing the given sequence
   */
  abstract public TrimLinker createLinker(String sequence, String alphabetName, TrimLinker.TrimStrand strand,
            TrimLinker.TrimAction trimAction, TrimLinker.TrimAlignScores scores);

  /**
   * Creates a new TrimLinker from a sequence string, with the name from the sequence (if any).
   *
   * Use this method only if you need very special scoring.
   *
   * @param sequence      the sequence string of the resulting TrimLinker
   * @param alphabetName  the name of the alphabet for the sequence e.g "DNA" or "DNA/RNA".
   * @param strand        whether the linker can be trimmed from both strands, or only one given strand.
   * @param trimAction    whether linker should be clipped for clipping if only a linker match in the sequence is found
   * @param matchScore    the match score for the new linker.
   * @param mismatchScore the mismatch score for the new linker.
   * @param gapOpenScore  the gap open score for the new linker.
   * @param gapExtendScore the gap extend score for the new linker.
   *
   * @return    a new TrimLinker containing the given sequence
   */
  abstract public TrimLinker createLinker( String sequence, String alphabetName, TrimLinker.TrimStrand strand, TrimLinker.TrimAction trimAction,
            int matchScore, int mismatchScore, int gapOpenScore, int gapExtendScore);

  /**
   * Creates a new dummy TrimLinker.
   *
   * @return    a new dummy TrimLinker.
   */
  abstract public TrimLinker createLinker();

  /**
   * Creates a new TrimLinker instance of a given TrimLinker with a new sequence.
   *
   * @param baseLinker    the existing TrimLinker used as a base for the new one
   * @param sequence      the sequence of the new TrimLinker
   * @return              a new TrimLinker consistent with baseLinker and holding the given sequence
   */
  abstract public TrimLinker createLinker(TrimLinker baseLinker, String sequence);

  /**
   * Creates a new TrimLinker instance of a given TrimLinker with a new sequence.
   *
   * @param baseLinker    the existing TrimLinker used as a base for the new one
   * @param serializedSequence  the sequence of the new TrimLinker serialized as a byte[]
   * @return              a new TrimLinker consistent with baseLinker and holding the given serialized sequence
   */
  abstract public TrimLinker createLinker(final TrimLinker baseLinker, byte[] serializedSequence);

}
