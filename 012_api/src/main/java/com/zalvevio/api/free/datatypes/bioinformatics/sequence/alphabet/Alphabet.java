package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.primitive.bytes.ByteList;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.AmbiguousSymbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SynonymousSymbol;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Alphabets define sets of sequence symbols. The symbols themselves are defined in the
 * class {@link Symbol}.
 * <p>
 * Each symbol is uniquely identified by an index into the mapping Map symbolMap.
 * The index set does never change, and any client can assume that an index
 * of a particular symbol will always remain the same.
 * </p>
 */
public final class Alphabet {

  // Map between a symbol and its index into the alphabet array. Simple, ambiguous
  // and synonymous symbols are all listed in this map.
  private final Map<Symbol, Byte> symbolMap;

  // Map between a character name and its Symbol-index.
  private final Map<Character, Byte> characterMap;
  
  // Character name of a symbol can be used to find the symbol's index.
  // Covers the characters below 128; other characters are looked up in characterMap.
  private static final int CHAR_ARRAY_LENGTH = 128;
  /**
   * Indexed by character; holds -1 for characters that are not symbols.
   */
  private final byte[] characterArray;

  private final char[] charNameArray;

  /**
   * index of all possible states, including ambiguous states
   * and synonymous states.
   * <ul>
   * <li> An entry between 0 and 'size' (excl. 'size') contains a regular
   * symbol (an instance of the Symbol class)
   * <li> An entry between 'size' and 'sizeWithAmbiguous' (excl. 'sizeWithAmbiguous')
   * contains an ambiguous symbol (an instance of the AmbiguousSymbol class).
   * These states must be able to be broken down into a set of 'size' states.
   * <li> An entry between 'sizeWithAmbiguous' and 'sizeFull' (excl. 'sizeFull')
   * contains a synonymous symbol (an instance of the Synonymous class). These
   * states may be resolved onto unique state index, between 0 and 'sizeWithAmbiguous'.
   * </ul> */
  final private Symbol[] symbolIndex;

  // Index of the direct synonym of each symbol; non-synonymous symbols refer to themselves.
  final private byte[] synonymIndices;

  // This array is similar to the synonyms array, except all synonymous
  // references are already resolved.
  private final byte[] resolvedSynonymIndices;

  /**
   * The size of this Alphabet, ie the number of basic (non-gap, non-synonymous,
   * non-ambiguous) symbols. */
  final private byte size;

  /**
   * The size of this Alphabet including ambiguous symbols,
   * but not synonymous symbols. */
  final private byte sizeWithAmbiguous;

  /**
   * The size of this Alphabet including ambiguous and synonymous
   * symbols. */
  final private byte sizeFull;

  /**
   * An array defining the complementarity of DNA symbols.
   * The reference to the complementary symbols is byte valued, and the array
   * thereby has the same length as the <code>symbolIndex</code> array. */
  private final byte[] complements;

  private final String type;
  private final Map<Object, Object> annotations = new HashMap<Object, Object>();
  private final Symbol GAPSYMBOL = new Symbol('-', "gap", "gap");

  // Index of the symbol used to represent an unknown residue
  private final byte mostAmbiguousSymbol;

  // gteTable categorizes all pairs of symbols into two categories:
  // first covers all residues of second (== true) or not (== false).
  private final boolean[][] gteTable;
  
  // couldBeIdenticalTable categorizes all pairs of symbols into two categories:
  // may represent identical symbols (== true) or cannot represent identical
  // symbols (== false).
  private final boolean[][] cbiTable;
  
  /** savedResidueArrays contains a list of residue arrays (boolean array whose
   * values correspond to the Alphabet's residue values) corresponding to symbol
   * indices. The array is of length sizeFull. */
  private boolean[][] savedResidueArrays;

  /** savedResidueLists contains a list of residue lists (int arrays of the
   * Alphabet's residue indices) corresponding to symbol indices shifted by one,
   * so that the gap comes first. The array is of length 1 + sizeWithAmbiguous. */
  private int[][] savedResidueLists;

  public Alphabet(String type,
      List<Symbol> symbols,
      List<AmbiguousSymbol> ambiguousSymbols,
      List<SynonymousSymbol> synonymousSymbols,
      Symbol mostAmbiguousSymbol) {
    this(type, symbols, ambiguousSymbols, synonymousSymbols, null, mostAmbiguousSymbol);
  }

  /**
   * The Alphabet constructor.
   *
   * @param type The name of this Alphabet
   * @param symbols A List<Symbol> containing all primitive symbols of this
   *                Alphabet (size of list should equal size of Alphabet)
   */
  public Alphabet(String type,
      List<Symbol> symbols,
      List<AmbiguousSymbol> ambiguousSymbols,
      List<SynonymousSymbol> synonymousSymbols,
      Map<Symbol, Symbol> complements,
      Symbol mostAmbiguousSymbol) {
    this.type = type;
    symbolMap = new HashMap<Symbol, Byte>();
    characterMap = new HashMap<Character, Byte>();
    characterArray = new byte[CHAR_ARRAY_LENGTH];
    // -1 marks characters with no symbol, and the lookups return it unchanged.
    Arrays.fill(characterArray, (byte) -1);

    // counter is a byte, so indices stay valid only while the three lists together hold at most
    // 127 symbols.
    byte counter = 0; // counter over symbols
    charNameArray = new char[symbols.size() + ambiguousSymbols.size() + synonymousSymbols.size()];
    // Symbols are numbered primitives first, then ambiguous, then synonymous. size and
    // sizeWithAmbiguous mark the borders, and every range check in the class depends on this
    // order.
    for (Iterator<Symbol> i = symbols.iterator(); i.hasNext(); ) {
      Symbol symbol = i.next();
      if (symbol instanceof SynonymousSymbol)
        throw new IllegalArgumentException("The first argument of the Alphabet constructor should refer to simple Symbols, not SynonymousSymbols.");
      if (symbol instanceof AmbiguousSymbol)
        throw new IllegalArgumentException("The first argument of the Alphabet constructor should refer to simple Symbols, not AmbiguousSymbols.");

      symbolMap.put(symbol, counter);
      characterMap.put(symbol.getCharName(), counter);
      characterArray[(byte) symbol.getCharName()] = counter;
      charNameArray[counter] = symbol.getCharName();
      counter++;
    }
    size = counter;
    for (Iterator<AmbiguousSymbol> i = ambiguousSymbols.iterator(); i.hasNext(); ) {
      AmbiguousSymbol ambiguousSymbol = i.next();
      symbolMap.put(ambiguousSymbol, counter);
      characterMap.put(ambiguousSymbol.getCharName(), counter);
      characterArray[(byte) ambiguousSymbol.getCharName()] = counter;
      charNameArray[counter] = ambiguousSymbol.getCharName();
      counter++;
    }
    sizeWithAmbiguous = counter;
    for (Iterator<SynonymousSymbol> i = synonymousSymbols.iterator(); i.hasNext(); ) {
      SynonymousSymbol synonymousSymbol = i.next();
      symbolMap.put(synonymousSymbol, counter);
      characterMap.put(synonymousSymbol.getCharName(), counter);
      characterArray[(byte) synonymousSymbol.getCharName()] = counter;
      charNameArray[counter] = synonymousSymbol.getCharName();
      counter++;
    }
    sizeFull = counter;

    // Filled in the same order as the maps, so symbolIndex[i] is the symbol whose index is i.
    symbolIndex = new Symbol[sizeFull];
    counter = 0;
    for (Iterator<Symbol> i = symbols.iterator(); i.hasNext(); )
      symbolIndex[counter++] = (Symbol) i.next();
    for (Iterator<AmbiguousSymbol> i = ambiguousSymbols.iterator(); i.hasNext(); )
      symbolIndex[counter++] = (AmbiguousSymbol) i.next();
    for (Iterator<SynonymousSymbol> i = synonymousSymbols.iterator(); i.hasNext(); )
      symbolIndex[counter++] = (SynonymousSymbol) i.next();

    // A null map leaves the alphabet non-complementable. Otherwise every symbol, including
    // ambiguous and synonymous ones, needs an entry or construction fails. Lookups go by character
    // name.
    if (complements == null)
      this.complements = null;
    else {
      this.complements = new byte[sizeFull];
      Arrays.fill(this.complements, (byte) -1);
      for (Map.Entry<Symbol, Symbol> entry : complements.entrySet()) {
        Symbol sym = entry.getKey();
        Symbol symComp = entry.getValue();
        byte symIdx = getSymbolIndex(sym.getCharName());
        byte symCompIdx = getSymbolIndex(symComp.getCharName());
        this.complements[symIdx] = symCompIdx;
      }
      for (int i = 0; i < this.complements.length; i++)
        if (this.complements[i] == -1) {
          throw new IllegalArgumentException("Complementary residue is missing for '" + symbolIndex[i].getCharName() + "'");
        }
    }
    // Must be a symbol of this alphabet; otherwise the stored index is -1.
    this.mostAmbiguousSymbol = getSymbolIndex(mostAmbiguousSymbol);

    // Fill in synonomousIndexes array, use default for the simple symbols
    synonymIndices = new byte[sizeFull];
    // Simple and ambiguous symbols point to themselves. A synonymous symbol points to its direct
    // synonym, which may itself be synonymous.
    int k = 0;
    for (Iterator<Symbol> i = symbols.iterator(); i.hasNext(); )
      synonymIndices[k++] = getSymbolIndex(i.next());
    for (Iterator<AmbiguousSymbol> i = ambiguousSymbols.iterator(); i.hasNext(); )
      synonymIndices[k++] = getSymbolIndex(i.next());
    for (Iterator<SynonymousSymbol> i = synonymousSymbols.iterator(); i.hasNext(); )
      synonymIndices[k++] = getSymbolIndex((i.next()).getSynonym());

    // The resolvedSynonymIndices array is similar
    resolvedSynonymIndices = new byte[sizeFull];
    // Follows the synonym chain until it reaches an index below sizeWithAmbiguous, so X -> Y -> C
    // resolves X to C. Chains must end at a non-synonymous symbol, since a cycle never leaves the
    // loop.
    for (byte index = 0; index < sizeFull; index++) {
      byte symbolIndex;
      for (symbolIndex = synonymIndices[index]; sizeWithAmbiguous <= symbolIndex; symbolIndex = synonymIndices[symbolIndex])
        ;
      resolvedSynonymIndices[index] = symbolIndex;
    }
    // Built last because both tables read residue arrays, which need symbolIndex and
    // resolvedSynonymIndices.
    this.gteTable = createGteTable();
    this.cbiTable = createCbiTable();
  }

  /**
   * Retrieves the type of this Alphabet.
   */
  public String getType() {
    return type;
  }

  /**
   * Retrieves the size of this Alphabet (ie the number of primitive symbols)
   */

  public byte size() {
    return size;
  }

  /**
   * The size of this Alphabet including ambiguous symbols, but excluding
   * synonymous symbols.
   */
  public byte sizeWithAmbiguous() {
    return sizeWithAmbiguous;
  }
  
  /**
   * The size of this Alphabet including ambiguous and synonymous symbols.
   */
  public byte sizeFull() {
    return sizeFull;
  }

  /**
   * Retrieves the gap symbol associated with this Alphabet.
   */
  public Symbol getGapSymbol() {
    return GAPSYMBOL;
  }

  /**
   * Retrieves the symbol at a symbol index; -1 gives the gap symbol.
   */
  public Symbol getSymbol(byte symbolIndex) {
    if (symbolIndex == -1)
      return GAPSYMBOL;
    return this.symbolIndex[symbolIndex];
  }

   /**
   * Retrieve the index of the residue corresponding to a character.
   * The returned value is -1 if the argument is not a legal symbol. The index is synonym-resolved.
   */
  public byte getResidueIndex(char charName) {
    // Unknown characters return -1 before any synonym is resolved.
    byte index = getSymbolIndex(charName);
    if (index == -1) return -1;
    return getSynonym(index);
  }
  // Note return value >= -1, < sizeWithAmbiguous

  /**
   * Get the unique index of a character, or -1 if invalid. */
  public byte getSymbolIndex(char charName) {
    // Characters below 128 use the array and others fall back to the map; either miss gives -1.
    return charName < CHAR_ARRAY_LENGTH ? characterArray[charName] : getSymbolIndexNotInArray(charName);
  }

  /**
   * Get the symbols indices of a sequence. */
  public byte[] getSymbolIndices(CharSequence sequence) {
    byte[] result = new byte[sequence.length()];
    for (int i = 0, n = sequence.length(); i < n; i++) {
      char ch = sequence.charAt(i);
      result[i] = ch < CHAR_ARRAY_LENGTH ? characterArray[ch] : getSymbolIndexNotInArray(ch);
    }
    return result;
  }

  public byte[] getSymbolIndices(char[] charNameArray) {
    byte[] result = new byte[charNameArray.length];
    for (int i = 0; i < charNameArray.length; i++) {
      result[i] = charNameArray[i] < CHAR_ARRAY_LENGTH ? characterArray[charNameArray[i]] : getSymbolIndexNotInArray(charNameArray[i]);
    }
    return result;
  }

  public char[] getCharNames(byte[] symbolIndices) {
    char[] dst = new char[symbolIndices.length];
    fillCharNames(symbolIndices, 0, dst, 0, symbolIndices.length);
    return dst;
  }

  public char[] getCharNames(byte[] symbolIndices, int fromIndex, int length) {
    char[] dst = new char[length];
    fillCharNames(symbolIndices, fromIndex, dst, 0, length);
    return dst;
  }

  /**
   * Negative indices are written as the gap character.
   */
  public void fillCharNames(byte[] src, int srcFromIndex, char[] dst, int dstFromIndex, int length) {
    for (int i = 0; i < length; i++) {
      byte ch = src[i + srcFromIndex];
      dst[i + dstFromIndex] = ch < 0 ? getGapSymbol().getCharName() : charNameArray[ch];
    }
  }

  private byte getSymbolIndexNotInArray(char charName) {
    Byte ref = characterMap.get(charName);
    if (ref == null) return -1;
    return ref;
  }

  /**
   * Retrieve the index of the residue corresponding to a Symbol. The returned value is -1 if the
   * argument is not a legal symbol. The index is resolved through synonyme reference
   * to the primitive symbol index.
   */
  public byte getResidueIndex(Symbol symbol) {
    return getSynonym(getSymbolIndex(symbol));
  }
  // Note return value >= -1, < sizeWithAmbiguous

  public byte getResidueIndex(byte ch) {
    return getSynonym(ch);
  }
  // Note return value >= -1, < sizeWithAmbiguous

  /**
   * Get the unique index of a Symbol, or -1 if invalid. */
  public byte getSymbolIndex(Symbol symbol) {
    Byte ref = symbolMap.get(symbol);
    if (ref == null)
      return -1;
    return ref;
  }

  /**
   * Retrieve the residue array corresponding to a symbol index. */
  public boolean[] getResidueArray(byte symbolIndex) {

    // Arrays are built lazily and cached. The cached array itself is returned, so a caller that
    // changes it changes every later result for that symbol.
    if (savedResidueArrays == null)
      savedResidueArrays = new boolean[sizeFull()][];
    if (savedResidueArrays[symbolIndex] == null) {
      // One flag per primitive residue. Ambiguous symbols set one flag per alternative, resolved
      // to its primitive index; others set only their own.
      boolean[] result = new boolean[size];
      symbolIndex = getSynonym(symbolIndex);
      if (symbolIndex == -1) { // gap
        Arrays.fill(result, true);
        savedResidueArrays[symbolIndex] = result;
        return result;
      }
      else {
        Arrays.fill(result, false);
        Symbol symbol = this.symbolIndex[symbolIndex];
        if (symbol instanceof AmbiguousSymbol) {
          AmbiguousSymbol ambiguousSymbol = (AmbiguousSymbol) symbol;
          for (Iterator<Symbol> i = ambiguousSymbol.getAlternativeIterator(); i.hasNext(); ) {
            Symbol alternative = i.next();
            result[getResidueIndex(alternative)] = true;
          }
        }
        else
          result[symbolIndex] = true;
      }
      savedResidueArrays[symbolIndex] = result;
    }
    return savedResidueArrays[symbolIndex];
  }

  public IntegerList getPrimitiveResidues(byte symbolIndex) {
    return IntegerCollections.immutableListWrapping(getResidueList(symbolIndex));
  }

  public List<Integer> getResidues(byte symbolIndex) {
    return ArrayTools.toList(getResidueList(symbolIndex));
  }

  // returns an array with >= 0 values
  private int[] getResidueList(byte index) {
    // The cache is shifted by one so the gap (-1) sits in slot 0; e.g. index 3 is cached in slot
    // 4. The gap expands to every primitive residue 0 .. size - 1.
    index = getSynonym(index); // index >= -1, < sizeWithAmbiguous()
    if (savedResidueLists == null)
      savedResidueLists = new int[1 + sizeWithAmbiguous()][];
    if (savedResidueLists[index + 1] == null) {
      IntegerList result = IntegerCollections.mutableListOf();
      if (index == -1) // gap -> all primitive results
        for (int i = 0; i < size; i++) {
          result.add(i);
        }
      else {
        Symbol symbol = this.symbolIndex[index];
        if (symbol instanceof AmbiguousSymbol) {
          AmbiguousSymbol ambiguousSymbol = (AmbiguousSymbol) symbol;
          for (Iterator<Symbol> i = ambiguousSymbol.getAlternativeIterator(); i.hasNext(); ) {
            Symbol alternative = i.next();
            result.add(getResidueIndex(alternative.getCharName()));
          }
        }
        else
          result.add(index);
      }
      savedResidueLists[index + 1] = result.toArray();
    }
    return savedResidueLists[index + 1];
  }

  /**
   * Equal indices, including two gaps, always count as identical, and a gap never matches anything
   * else. Other pairs come from the table.
   */
  public boolean couldBeIdentical(byte index1, byte index2) {
    if (index1 == index2)
      return true;
    if (index1 == -1 || index2 == -1)
      return false;
    return cbiTable[index1][index2];
  }

  /**
   * Equal indices are always true and a gap against anything else is false. Other pairs come from
   * the table.
   */
  public boolean gte(byte index1, byte index2) {
    if (index1 == index2)
      return true;
    if (index1 == -1 || index2 == -1)
      return false;
    return gteTable[index1][index2];
  }

  /**
   * Each symbol i of the alphabet is represented by an index into the
   * symbolIndex array. The gte method must return true iff symbol X
   * represented by index x covers every residue of (is more general than
   * or identical to) symbol Y represented by index y.
   */
  private final boolean[][] createGteTable() {
    // Distinct primitives never cover each other. Any other pair is true unless j has a residue
    // that i lacks. With residues {0, 2} for i and {0} for j, i gte j holds but j gte i does not.
    boolean[][] result = new boolean[sizeFull][sizeFull];

    for (byte i = 0; i < sizeFull; i++) {
      for (byte j = 0; j < sizeFull; j++) {
        result[i][j] = true; // default
        if (i == j) {
          continue; // i is equal to j
        }
        else if (i < size && j < size) // both i and j are smallest states, nothing specific
          result[i][j] = false;
        else { // at least one of i and j are ambiguous, loop through the residue
          // array by categorize in the two arrays
          boolean[] ir = getResidueArray(i);
          boolean[] jr = getResidueArray(j);

          for (int k = 0; k < ir.length; k++)
            if (!ir[k] && jr[k]) {
              result[i][j] = false; // j has a residue that i lacks
              break;
            }
        }
      }
    }
    return result;
  }

  /**
   * Unlike the gte table, entries default to false and become true as soon as i and j share a
   * residue. Distinct primitives never share one.
   */
  private final boolean[][] createCbiTable() {
    boolean[][] result = new boolean[sizeFull][sizeFull];
    for (byte i = 0; i < sizeFull; i++) {
      for (byte j = 0; j < sizeFull; j++) {
        if (i == j) {
          result[i][j] = true; // i is equal to j
        }
        else if (i < size && j < size) {
          result[i][j] = false;
        }
        else { // at least one of i and j are ambiguous, loop through the residue
          // array by categorize in the two arrays
          boolean[] ir = getResidueArray(i);
          boolean[] jr = getResidueArray(j);

          for (int k = 0; k < ir.length; k++)
            if (ir[k] && jr[k]) {
              result[i][j] = true; // i and j share a residue
              break;
            }
        }
      }
    }
    return result;
  }

  /**
   * Retrieves the synonym of a character. Characters that aren't synonymous
   * to anything is returned directly. The returned value is -1, iff gap
   * is argument.
   */
  public byte getSynonym(byte ch) {
    // The gap stays -1; every other index is returned fully resolved, below sizeWithAmbiguous.
    if (ch == -1)
      return -1;
    return resolvedSynonymIndices[ch];
  }
  
  /**
   * Resolves only one synonym step, unlike getSynonym.
   */
  byte getSynonymOneStep(byte ch) {
    if (ch == -1)
      return -1;
    final Symbol symbol = getSymbol(ch);
    if (symbol instanceof SynonymousSymbol)
      return getSymbolIndex(((SynonymousSymbol)symbol).getSynonym().getCharName());
    return ch;
  }

  /**
   * Calculates the consensus (the symbol covering exactly the union of residues)
   * of a list of symbols over the base residues of this alphabet.
   */
  public byte getConsensus(ByteList symbols) {
    // any stays true until a residue is added, so an empty list gives -1. A gap in the list adds
    // every primitive residue.
    boolean[] union = new boolean[size];
    boolean any = true;
    for (int i = 0, n = symbols.size(); i < n; i++)
      for (int x : getResidueList(symbols.get(i))) {
        union[x] = true;
        any = false;
      }
    if (any) return -1;
    return getConsensus(union);
  }

  /**
   * Same rules as the ByteList version.
   */
  public byte getConsensus(List<Byte> symbols) {
    boolean[] union = new boolean[size];
    boolean any = true;
    for (int i = 0, n = symbols.size(); i < n; i++)
      for (int x : getResidueList(symbols.get(i))) {
        union[x] = true;
        any = false;
      }
    if (any) return -1;
    return getConsensus(union);
  }

  /**
   * Union of the residues of both symbols; a gap on either side adds every primitive.
   */
  public byte getConsensus(byte ch1, byte ch2) {
    boolean[] union = new boolean[size];
    boolean any = true;
    for (int i : getResidueList(ch1)) {
      union[i] = true;
      any = false;
    }
    for (int i : getResidueList(ch2)) {
      union[i] = true;
      any = false;
    }
    if (any) return -1;
    return getConsensus(union);
  }

  /**
   * Finds the symbol whose residue array equals the given set of residues,
   * or -1 if there is none.
   */
  private byte getConsensus(boolean[] residues) {
    // Scans from index 0, so a primitive or ambiguous symbol wins over a synonym with the same
    // residues; -1 if no symbol covers exactly this set. With size 4, {true, false, true, false}
    // gives the first symbol covering residues 0 and 2.
    for (byte i = 0; i < symbolIndex.length; i++)
      if (Arrays.equals(residues, getResidueArray(i)))
        return i;
    return -1;
  }

  public boolean isComplementable() {
    return complements != null;
  }

  /**
   * Retrieves the complementary symbol to a given symbol, based on
   * the symbol's index, if the symbolSet of this Alphabet and the given
   * index is compatible with a DNA-symbolSet.
   * @pre isComplementable()
   *
   * @param ch the symbol index
   */
  public byte getComplement(byte ch) {
    // The gap maps to itself, even when the alphabet is not complementable.
    if (ch == -1)
      return -1;
    if (!isComplementable())
      throw new IllegalArgumentException("This alphabet does not support complementary symbols.");
    return complements[ch];
  }

  public void complement(byte[] symbolIndices) {
    this.complement(symbolIndices, 0, symbolIndices.length);
  }

  public void complement(byte[] symbolIndices, int fromIndex, int length) {
    if (!isComplementable())
      throw new UnsupportedOperationException();
    // Complements in place over [fromIndex, fromIndex + length); gaps stay unchanged.
    for (int i = fromIndex; i < fromIndex + length; i++) {
      if (symbolIndices[i] != -1)
        symbolIndices[i] = complements[symbolIndices[i]];
    }
  }

  public boolean isPalindrome(byte[] symbolIndices) {
    // Requires isComplementable(). Compares each symbol with the complement of its mirror; for
    // length 5 the pairs are 0-4 and 1-3, and the middle symbol is not checked.
    for (int i = 0, n = symbolIndices.length / 2; i < n; i++) {
      byte s1 = symbolIndices[i];
      byte s2 = symbolIndices[symbolIndices.length - i - 1];
      if (s1 != complements[s2])
        return false;
    }
    return true;
  }

  public void resolveSynonyms(byte[] symbolIndices) {
    for (int i = 0; i < symbolIndices.length; i++) {
      byte s = symbolIndices[i];
      // Negative values (gaps) stay as they are.
      symbolIndices[i] = s < 0 ? s : resolvedSynonymIndices[s];
    }
  }

  public Object getAnnotation(Object key) {
    return annotations.get(key);
  }

  public void setAnnotation(Object key, Object annotation) {
    annotations.put(key, annotation);
  }

  public byte getMostAmbiguousSymbolIndex() {
    return mostAmbiguousSymbol;
  }

  // For convenience
  public char getCharName(byte symbolIndex) {
    return this.getSymbol(symbolIndex).getCharName();
  }

  public String toString() {
    return type;
  }

}
