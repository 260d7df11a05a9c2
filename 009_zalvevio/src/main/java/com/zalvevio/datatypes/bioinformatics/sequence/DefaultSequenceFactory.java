/*
 * Builds DNA, RNA and protein sequence objects from residue text, symbol byte arrays, other
 * sequences or symbol sources. Residue text becomes symbol bytes through encodeSymbols, which
 * drops negative indices. The createSequence overloads for raw input build smart container
 * sequences: nucleotide for DNA and RNA, protein otherwise. The createBasicSequence overloads
 * build lean sequences for inputs shorter than SequenceSizeLimits.LEAN_SEQUENCE_LIMIT and hand
 * longer ones to createSequence. Copies, DNA/RNA conversion, reverse complements and subsequences
 * dispatch on whether the input is a full Sequence or a lean one. allResolvers supplies the
 * resolvers that pair each stored value class with a new sequence object of the matching kind.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.data.persistence.Resolvable;

import java.util.Collection;

public final class DefaultSequenceFactory
  implements SequenceFactory
{
  /**
   * Message and type-name text, built once at class load. Index 5 is accepted as an extra protein
   * type name, index 4 prefixes unsupported-type errors, index 0 prefixes the unknown-target
   * error, and indices 1, 2, 3 and 6 are whole error messages.
   */
  private static final String[] STRINGS = {
    decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
  };

  // XORs each character with a repeating five-value key
  private static String decode(String encoded)
  {
    // Works on a copy of the characters, then interns the result so each table entry shares the
    // JVM's single instance of that text.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      // The key cycles with the position: characters 0, 5 and 10 use the first value, characters
      // 1, 6 and 11 the second, and so on.
      switch (i % 5)
      {
      case 0:
        key = 97;
        break;
      case 1:
        key = 9;
        break;
      case 2:
        key = 42;
        break;
      case 3:
        key = 56;
        break;
      default:
        key = 23;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  @Override
  public Sequence createSequence(String name, CharSequence residues, String alphabetType)
  {
    // Symbols are encoded before the type is checked, using the alphabet looked up for the given
    // type. Type names match regardless of case.
    byte[] symbols = encodeSymbols(residues, false, AlphabetTools.getAlphabet(alphabetType));
    if (alphabetType.equalsIgnoreCase(AlphabetTools.DNATYPE)) {
      return new NucleotideSmartContainerSequence(name, symbols, AlphabetTools.DNATYPE);
    }
    if (alphabetType.equalsIgnoreCase(AlphabetTools.RNATYPE)) {
      return new NucleotideSmartContainerSequence(name, symbols, AlphabetTools.RNATYPE);
    }
    // A type that is neither DNA nor RNA must be the protein type or the alternate name in
    // STRINGS[5]; otherwise an IllegalArgumentException names the type.
    if ((!alphabetType.equalsIgnoreCase(AlphabetTools.PROTEINTYPE)) && (!alphabetType.equalsIgnoreCase(STRINGS[5]))) {
      throw new IllegalArgumentException(STRINGS[4] + alphabetType);
    }
    return new ProteinSmartContainerSequence(name, symbols);
  }
  
  @Override
  public Sequence createSequence(String name, byte[] symbols, String alphabetType)
  {
    // Same dispatch as the text overload, but the caller's bytes are passed on as they are, with
    // no encoding or filtering.
    if (alphabetType.equalsIgnoreCase(AlphabetTools.DNATYPE)) {
      return new NucleotideSmartContainerSequence(name, symbols, AlphabetTools.DNATYPE);
    }
    if (alphabetType.equalsIgnoreCase(AlphabetTools.RNATYPE)) {
      return new NucleotideSmartContainerSequence(name, symbols, AlphabetTools.RNATYPE);
    }
    if ((!alphabetType.equalsIgnoreCase(AlphabetTools.PROTEINTYPE)) && (!alphabetType.equalsIgnoreCase(STRINGS[5]))) {
      throw new IllegalArgumentException(STRINGS[4] + alphabetType);
    }
    return new ProteinSmartContainerSequence(name, symbols);
  }
  
  @Override
  public BasicSequence createBasicSequence(String name, byte[] symbols, String alphabetType)
  {
    // long sequences are stored as full sequences rather than lean ones
    if (SequenceSizeLimits.LEAN_SEQUENCE_LIMIT <= symbols.length) {
      return createSequence(name, symbols, alphabetType);
    }
    // The lean sequence gets its own copy, so later writes to the caller's array do not change it.
    byte[] copy = (byte[])symbols.clone();
    if (alphabetType.equalsIgnoreCase(AlphabetTools.DNATYPE)) {
      return new DnaLeanSequence(name, copy);
    }
    if (alphabetType.equalsIgnoreCase(AlphabetTools.RNATYPE)) {
      return new RnaLeanSequence(name, copy);
    }
    if (alphabetType.equalsIgnoreCase(AlphabetTools.PROTEINTYPE)) {
      return new ProteinLeanSequence(name, copy);
    }
    // Only the three named types are accepted on the lean path.
    throw new IllegalArgumentException(STRINGS[4] + alphabetType);
  }
  
  @Override
  public BasicSequence createBasicSequence(String name, CharSequence residues, String alphabetType)
  {
    // long sequences are stored as full sequences rather than lean ones
    if (SequenceSizeLimits.LEAN_SEQUENCE_LIMIT <= residues.length()) {
      return createSequence(name, residues, alphabetType);
    }
    // Passes convert=true, so this path encodes through AlphabetTools.convertToBytes instead of
    // the alphabet's getSymbolIndices used by createSequence.
    byte[] symbols = encodeSymbols(residues, true, AlphabetTools.getAlphabet(alphabetType));
    if (alphabetType.equalsIgnoreCase(AlphabetTools.DNATYPE)) {
      return new DnaLeanSequence(name, symbols);
    }
    if (alphabetType.equalsIgnoreCase(AlphabetTools.RNATYPE)) {
      return new RnaLeanSequence(name, symbols);
    }
    if (alphabetType.equalsIgnoreCase(AlphabetTools.PROTEINTYPE)) {
      return new ProteinLeanSequence(name, symbols);
    }
    throw new IllegalArgumentException(STRINGS[4] + alphabetType);
  }
  
  /**
   * Chooses one of two encoders by convert, then filters out negative entries in two passes: first
   * a count, so the result array has the exact size, then a copy.
   */
  private byte[] encodeSymbols(CharSequence residues, boolean convert, Alphabet alphabet)
  {
    byte[] symbols;
    if (convert) {
      symbols = AlphabetTools.convertToBytes(residues, alphabet);
    } else {
      symbols = alphabet.getSymbolIndices(residues);
    }
    int negativeCount = 0;
    for (int i = 0; i < symbols.length; i++)
    {
      if (symbols[i] < 0) {
        negativeCount++;
      }
    }
    // With nothing to drop, the encoder's own array is returned rather than a copy.
    if (negativeCount <= 0) {
      return symbols;
    }
    // negative entries are dropped from the result
    byte[] result = new byte[symbols.length - negativeCount];
    int target = 0;
    for (int i = 0; i < symbols.length; i++)
    {
      if (symbols[i] >= 0) {
        result[target++] = symbols[i];
      }
    }
    return result;
  }
  
  @Override
  public Sequence createSequence(BasicSequence sequence)
  {
    // A full Sequence is duplicated through createObject; a lean protein sequence is wrapped in a
    // protein container, and every other input in a nucleotide container.
    if (sequence instanceof Sequence)
    {
      return (Sequence)((Sequence)sequence).createObject();
    }
    if (sequence instanceof ProteinLeanSequence) {
      return new ProteinSmartContainerSequence(sequence);
    }
    return new NucleotideSmartContainerSequence(sequence);
  }
  
  /**
   * Streams a symbol source into a new sequence through the builder, in chunks of at most
   * 1,000,000 symbols; a source that is already a BasicSequence is copied instead.
   */
  public Sequence createSequence(SymbolSource source)
  {
    if (source instanceof BasicSequence) {
      return createSequence((BasicSequence)source);
    }
    SequenceBuilder builder = createBuilder();
    // Alphabet and linearity are taken from the source before any data is added.
    builder.setAlphabet(source.getAlphabet());
    builder.setLinearity(source.isLinear());
    int length = source.getLength();
    // The buffer is the smaller of the length and one million, so a source of length 0 gets an
    // empty buffer and the loop never runs.
    byte[] buffer = new byte[Math.min(1000000, length)];
    BulkByteIterator symbolIterator = source.getSymbolIterator();
    int position = 0;
    while (position < length)
    {
      // For length 2,500,000 the chunks are 1,000,000, 1,000,000 and 500,000; on the last pass
      // only the first 500,000 bytes of the refilled buffer reach the builder.
      int chunk = Math.min(buffer.length, length - position);
      symbolIterator.fill(buffer);
      builder.addSequenceData(buffer, 0, chunk);
      position += chunk;
    }
    Sequence sequence = builder.finish();
    // The name is set after finish, between a paired startNoUndoBlock and endNoUndoBlock.
    sequence.startNoUndoBlock();
    sequence.setName(source.getName());
    sequence.endNoUndoBlock();
    return sequence;
  }
  
  @Override
  public Sequence createSequenceReplacement(BasicSequence sequence, BasicSequenceContainer container)
  {
    // Only lean sequences can be replaced: a full Sequence gets an IllegalArgumentException and a
    // null container a NullPointerException, both before any object is built.
    if (sequence instanceof Sequence) {
      throw new IllegalArgumentException(STRINGS[2]);
    }
    if (container == null) {
      throw new NullPointerException(STRINGS[3]);
    }
    if ((sequence instanceof ProteinLeanSequence)) {
      return new ProteinSmartContainerSequence(sequence, container);
    }
    return new NucleotideSmartContainerSequence(sequence, container);
  }
  
  @Override
  public SequenceBuilder createBuilder()
  {
    // Each builder receives this factory as its constructor argument.
    return new DefaultSequenceBuilder(this);
  }
  
  @Override
  public BasicSequence createBasicSequence(BasicSequence sequence)
  {
    // Full sequences are copied through createObject; any other input is cast to LeanSequence, so
    // a BasicSequence of another class fails with a ClassCastException.
    if (sequence instanceof Sequence)
    {
      return (Sequence)((Sequence)sequence).createObject();
    }
    return ((LeanSequence)sequence).createObject();
  }
  
  public BasicSequence createBasicSequence(BasicSequence sequence, String alphabetType)
  {
    // This check and the type flags below compare type names case-sensitively, unlike the
    // equalsIgnoreCase matching in the create methods.
    if (sequence.getAlphabetType().equals(alphabetType)) {
      return createBasicSequence(sequence);
    }
    // The flags exclude each other: each can be true only when the earlier ones are false, so at
    // most one holds.
    boolean toDna = AlphabetTools.DNATYPE.equals(alphabetType);
    boolean toRna = (!toDna) && (AlphabetTools.RNATYPE.equals(alphabetType));
    boolean toProtein = (!toDna) && (!toRna) && (AlphabetTools.PROTEINTYPE.equals(alphabetType));
    if ((!toDna) && (!toRna) && (!toProtein)) {
      throw new IllegalArgumentException(STRINGS[0] + alphabetType);
    }
    // conversion to or from protein is not supported
    if ((toProtein) || (AlphabetTools.PROTEINTYPE.equals(sequence.getAlphabetType()))) {
      throw new IllegalArgumentException(STRINGS[1]);
    }
    // A full Sequence is copied and only its object holder's subtype changes. For example, a lean
    // DNA sequence asked for RNA gets toRna true and reaches DnaLeanSequence.toRna; the lean casts
    // rely on the source's class matching its alphabet type.
    if (sequence instanceof Sequence)
    {
      Sequence copy = (Sequence)((Sequence)sequence).createObject();
      copy.getObjectHolder().setSubType(alphabetType);
      return copy;
    }
    if (toDna) {
      return ((RnaLeanSequence)sequence).toDna();
    }
    return ((DnaLeanSequence)sequence).toRna();
  }
  
  @Override
  public BasicSequence createReverseComplement(BasicSequence sequence)
  {
    // Full sequences are reversed through SequenceTools and lean ones compute their own reverse
    // complement; an alphabet that is not complementable gets an IllegalArgumentException.
    if (sequence.getAlphabet().isComplementable())
    {
      if (sequence instanceof Sequence) {
        return SequenceTools.getReverseComplement((Sequence)sequence);
      }
      return ((LeanSequence)sequence).createReverseComplement();
    }
    throw new IllegalArgumentException(STRINGS[6]);
  }
  
  public BasicSequence createSubSequence(BasicSequence sequence, int start, int end)
  {
    // start and end go to the lean sequence unchanged, or into a Region for a full Sequence, as in
    // the Region overload below.
    if (!(sequence instanceof Sequence)) {
      return ((LeanSequence)sequence).createSubsequence(start, end);
    }
    return ((Sequence)sequence).getSubsequence(new Region(start, end));
  }
  
  @Override
  public BasicSequence createSubSequence(BasicSequence sequence, Region region)
  {
    if (!(sequence instanceof Sequence)) {
      return ((LeanSequence)sequence).createSubsequence(region);
    }
    return ((Sequence)sequence).getSubsequence(region);
  }
  
  /**
   * Returns sixteen resolvers, one per stored value class: seven map plain, composite and
   * smart-container value classes to smart container sequences, and nine map the three lean value
   * classes for each of DNA, RNA and protein to lean sequences.
   */
  public static Collection<Resolvable> allResolvers()
  {
    return CreateList.with(new DnaSequenceResolver()).and(new RnaSequenceResolver()).and(new ProteinSequenceResolver()).and(new NucleotideCompositeSequenceResolver()).and(new ProteinCompositeSequenceResolver()).and(new NucleotideSmartContainerSequenceResolver()).and(new ProteinSmartContainerSequenceResolver())
      .and(new DnaLeanSequenceResolver())
      .and(new RnaLeanSequenceResolver())
      .and(new ProteinLeanSequenceResolver())
      .and(new DnaLeanSequence2Resolver())
      .and(new RnaLeanSequence2Resolver())
      .and(new ProteinLeanSequence2Resolver())
      .and(new DnaLeanSequence3Resolver())
      .and(new RnaLeanSequence3Resolver())
      .and(new ProteinLeanSequence3Resolver())
      .done();
  }
}
