/*
 * Creates and converts DNA, RNA and protein sequences in two forms: lean sequences for input
 * shorter than LazyThresholds.SYMBOLS, and smart-container sequences for longer input or whenever
 * a full Sequence is requested. Character input is first turned into alphabet symbol indices, and
 * every character whose index is negative is dropped before a sequence is built. The copy,
 * subsequence and reverse-complement methods dispatch on the runtime type: Sequence instances use
 * their own operations, and any other input is cast to LeanSequence. DNA and RNA conversion uses a
 * byte mapping table, applied either through a wrapping iterator or in place on a symbol array. A
 * static list of resolvers pairs each persisted value class with an empty instance of the matching
 * implementation.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.iterator.AbstractBulkByteIterator;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.sequence.DNASequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.DnaLeanSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.DnaLeanSequenceValue2;
import com.zalvevio.data.bioinformatics.sequences.sequence.DnaLeanSequenceValue3;
import com.zalvevio.data.bioinformatics.sequences.sequence.NucleotideCompositeSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.NucleotideSmartContainerSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinCompositeSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinLeanSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinLeanSequenceValue2;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinLeanSequenceValue3;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.ProteinSmartContainerSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.RNASequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.RnaLeanSequenceValue;
import com.zalvevio.data.bioinformatics.sequences.sequence.RnaLeanSequenceValue2;
import com.zalvevio.data.bioinformatics.sequences.sequence.RnaLeanSequenceValue3;
import com.zalvevio.data.persistence.Resolvable;

import java.util.Collection;

public final class SequenceFactoryImpl implements SequenceFactory
{
  @Override
  public SequenceBuilder createBuilder()
  {
    // The builder keeps this factory so it can create its result through the same rules.
    return new SequenceBuilderImpl(this);
  }


  @Override
  public Sequence createSequence(String name, CharSequence symbols, String alphabetType)
  {
    // Synonyms are not resolved here; indices are looked up directly in the alphabet. Unknown
    // characters are dropped, so with four input characters of which one yields a negative index,
    // the sequence has three symbols.
    byte[] symbolIndices = getValidSymbolIndices(symbols, false, AlphabetTools.getAlphabet(alphabetType));

    if (alphabetType.equalsIgnoreCase(AlphabetTools.DNATYPE))
      return new NucleotideSmartContainerSequence(name, symbolIndices, AlphabetTools.DNATYPE);

    if (alphabetType.equalsIgnoreCase(AlphabetTools.RNATYPE))
      return new NucleotideSmartContainerSequence(name, symbolIndices, AlphabetTools.RNATYPE);

    // "PROTEIN-TERM" is accepted here as a protein type, besides PROTEINTYPE; all type names are
    // compared ignoring case.
    if (alphabetType.equalsIgnoreCase(AlphabetTools.PROTEINTYPE)
     || alphabetType.equalsIgnoreCase("PROTEIN-TERM"))
      return new ProteinSmartContainerSequence(name, symbolIndices);

    throw new IllegalArgumentException("Cannot create sequence, wrong alphabet type " + alphabetType);
  }

  @Override
  public Sequence createSequence(String name, byte[] symbols, String alphabetType)
  {
    // The byte array is passed on unchanged and is not checked for negative indices, unlike the
    // character overload.
    if (alphabetType.equalsIgnoreCase(AlphabetTools.DNATYPE))
      return new NucleotideSmartContainerSequence(name, symbols, AlphabetTools.DNATYPE);

    if (alphabetType.equalsIgnoreCase(AlphabetTools.RNATYPE))
      return new NucleotideSmartContainerSequence(name, symbols, AlphabetTools.RNATYPE);

    if (alphabetType.equalsIgnoreCase(AlphabetTools.PROTEINTYPE)
     || alphabetType.equalsIgnoreCase("PROTEIN-TERM"))
      return new ProteinSmartContainerSequence(name, symbols);

    throw new IllegalArgumentException("Cannot create sequence, wrong alphabet type " + alphabetType);
  }

  @Override
  public BasicSequence createBasicSequence(String name, byte[] symbols, String alphabetType)
  {
    // At or above the threshold the full smart-container form is built and the array is passed as
    // given. Below it, the array is cloned first so the caller's later writes cannot reach the
    // lean sequence.
    if (LazyThresholds.SYMBOLS<=symbols.length)
      return createSequence(name, symbols, alphabetType);

    symbols = (byte[]) symbols.clone();
    if (alphabetType.equalsIgnoreCase(AlphabetTools.DNATYPE))
      return new DnaLeanSequence(name, symbols);

    if (alphabetType.equalsIgnoreCase(AlphabetTools.RNATYPE))
      return new RnaLeanSequence(name, symbols);

    if (alphabetType.equalsIgnoreCase(AlphabetTools.PROTEINTYPE))
      return new ProteinLeanSequence(name, symbols);

    // Below the threshold only DNATYPE, RNATYPE and PROTEINTYPE are matched, so "PROTEIN-TERM"
    // ends here.
    throw new IllegalArgumentException("Cannot create sequence, wrong alphabet type " + alphabetType);
  }

  @Override
  public BasicSequence createBasicSequence(String name, CharSequence symbols, String alphabetType)
  {
    // Same threshold split as the byte overload; a string of exactly LazyThresholds.SYMBOLS
    // characters already takes the full path.
    if (LazyThresholds.SYMBOLS<=symbols.length())
      return createSequence(name, symbols, alphabetType);

    if (alphabetType.equalsIgnoreCase(AlphabetTools.DNATYPE))
    {
      // Nucleotide input resolves synonyms through AlphabetTools.convertToBytes, while the protein
      // branch below looks indices up directly.
      byte[] symbolIndices = getValidSymbolIndices(symbols, true, AlphabetTools.getAlphabet(alphabetType));
      return new DnaLeanSequence(name, symbolIndices);
    }

    if (alphabetType.equalsIgnoreCase(AlphabetTools.RNATYPE))
    {
      byte[] symbolIndices = getValidSymbolIndices(symbols, true, AlphabetTools.getAlphabet(alphabetType));
      return new RnaLeanSequence(name, symbolIndices);
    }

    if (alphabetType.equalsIgnoreCase(AlphabetTools.PROTEINTYPE))
    {
      byte[] symbolIndices = getValidSymbolIndices(symbols, false, AlphabetTools.getAlphabet(alphabetType));
      return new ProteinLeanSequence(name, symbolIndices);
    }

    throw new IllegalArgumentException("Cannot create sequence, wrong alphabet type " + alphabetType);
  }

  /**
   * Returns the symbol indices with every negative entry removed, keeping the order of the rest.
   * The first pass only counts invalid entries, so when there are none the array from the lookup
   * is returned as is and no copy is made. Example: indices {0, -1, 2, -1} give a count of 2 and
   * the result {0, 2}.
   */
  private byte[] getValidSymbolIndices(CharSequence symbols, boolean resolveSynonyms, Alphabet alphabet)
  {
    byte[] symbolIndices;
    if (resolveSynonyms)
    {
      symbolIndices = AlphabetTools.convertToBytes(symbols, alphabet);
    }
    else
    {
      symbolIndices = alphabet.getSymbolIndices(symbols);
    }
    int invalidCount = 0;
    for (int i = 0; i < symbolIndices.length; i++)
      if (symbolIndices[i] < 0)
        invalidCount++;
    if (invalidCount > 0)
    {
      byte[] validSymbolIndices = new byte[symbolIndices.length - invalidCount];
      int j = 0;
      for (int i = 0; i < symbolIndices.length; i++)
        if (symbolIndices[i] >= 0)
          validSymbolIndices[j++] = symbolIndices[i];
      symbolIndices = validSymbolIndices;
    }
    return symbolIndices;
  }

  @Override
  public Sequence createSequence(BasicSequence sequence)
  {
    // A full Sequence is copied through its own createObject. Any other input becomes a protein
    // container if it is a ProteinLeanSequence, and a nucleotide container in every other case.
    if (sequence instanceof Sequence)
      return (Sequence) ((Sequence)sequence).createObject();

    if (sequence instanceof ProteinLeanSequence)
      return new ProteinSmartContainerSequence(sequence);

    return new NucleotideSmartContainerSequence(sequence);
  }

  @Override
  public Sequence createSequence(SymbolSource source)
  {
    // Basic sequences take the direct path; other sources are streamed through a builder.
    if (source instanceof BasicSequence)
      return createSequence((BasicSequence)source);

          // new alphabet
    SequenceBuilder builder = createBuilder();
    builder.setAlphabet(source.getAlphabet());
    builder.setLinearity(source.isLinear());

      // move base pairs, with overflow buffer
    int todo = source.getLength();
    // The buffer is capped at 1,000,000 bytes so long sources are copied in chunks. For a length
    // of 2,500,000 the loop adds 1,000,000, 1,000,000 and 500,000 symbols. For a length of 0 the
    // buffer is empty and the loop does not run.
    byte[] buffer = new byte[Math.min(1000000, todo)];
    BulkByteIterator symbols = source.getSymbolIterator();
    int done = 0, doHere;
    while (done<todo)
    {
      // Only doHere bytes of the buffer are handed to the builder, so the last, shorter chunk does
      // not add stale bytes from the previous round.
      doHere = Math.min(buffer.length,todo-done);
      symbols.fill(buffer);
      builder.addSequenceData(buffer,0,doHere);
      done += doHere;
    }

    Sequence result = builder.finish();
    // setName is wrapped in a no-undo block; the start and end calls must stay paired, even if
    // more setup is added between them.
    result.startNoUndoBlock();
    result.setName(source.getName());
    result.endNoUndoBlock();
    return result;
  }

  @Override
  public Sequence createSequenceReplacement(BasicSequence sequence, BasicSequenceContainer container)
  {
    // The replacement wraps a lean sequence in the given container, so a sequence that is already
    // full is rejected, and so is a null container.
    if (sequence instanceof Sequence)
      throw new IllegalArgumentException("sequence is already a Sequence");

    if (container==null)
      throw new NullPointerException("null container");

    if (sequence instanceof ProteinLeanSequence)
      return new ProteinSmartContainerSequence(sequence,container);

    return new NucleotideSmartContainerSequence(sequence,container);
  }

  @Override
  public BasicSequence createBasicSequence(BasicSequence source)
  {
    if (source instanceof Sequence)
      return (Sequence) ((Sequence)source).createObject();

    return ((LeanSequence) source).createObject();
  }

  @Override
  public BasicSequence createBasicSequence(BasicSequence source, String alphabetType)
  {
    // The type comparison here is case-sensitive, unlike the equalsIgnoreCase checks in the create
    // methods above. An equal type returns a plain copy.
    if (source.getAlphabetType().equals(alphabetType))
      return createBasicSequence(source);

    // The three flags are mutually exclusive; when none is set, the type is unknown.
    boolean toDna = AlphabetTools.DNATYPE.equals(alphabetType);
    boolean toRna = !toDna && AlphabetTools.RNATYPE.equals(alphabetType);
    boolean toProtein = !toDna && !toRna && AlphabetTools.PROTEINTYPE.equals(alphabetType);
    if (!toDna && !toRna && !toProtein)
      throw new IllegalArgumentException("Unknown alphabet type: " + alphabetType);

    // Only DNA to RNA and RNA to DNA are allowed; a protein source or a protein target is
    // rejected.
    if (toProtein || AlphabetTools.PROTEINTYPE.equals(source.getAlphabetType()))
      throw new IllegalArgumentException("Cannot change alphabet between nucleotide and protein");

    byte[] mappingTable = createMappingTable(source.getAlphabet(),
      toDna ? AlphabetTools.getDnaAlphabet() : AlphabetTools.getRnaAlphabet());

    if (source instanceof Sequence)
    {
      // A full Sequence is rebuilt with symbols mapped on the fly and every feature cloned. Its
      // subtype is then set to the new alphabet type, because createModified is given no type.
      Sequence result = ((Sequence) source).createModified(
        getMappedSymbolIterator(source.getSymbolIterator(), mappingTable),
        IteratorTools.getMappedIterator(source.getFeatureIterator(), FeatureTools.CLONING_MAPPER));
      result.getObjectHolder().setSubType(alphabetType);
      return result;
    }

    // Lean path: each symbol is mapped in the array, and the flag records whether any symbol
    // changed. If none did, replaceSymbols is skipped after the toDna/toRna conversion.
    byte[] symbols = source.getSymbols();
    boolean isIdentity = true;
    for (int i = 0; i<symbols.length; i++)
    {
      byte sourceSymbol = symbols[i];
      byte targetSymbol = mappingTable[sourceSymbol];

      if (sourceSymbol != targetSymbol)
      {
        symbols[i] = targetSymbol;
        isIdentity = false;
      }
    }
    BasicSequence target;
    // The cast matches the source type, since the source type differs from the target type and
    // neither is protein.
    if (toDna)
      target = ((RnaLeanSequence)source).toDna();
    else
      target = ((DnaLeanSequence)source).toRna();
    if (!isIdentity)
      target.replaceSymbols(symbols,0,symbols.length);
    return target;
  }

  /**
   * Wraps an iterator so every byte it yields is passed through the mapping table. Position,
   * moveTo and hasNext are forwarded, so the wrapper keeps the same positions as the source
   * iterator.
   */
  private static BulkByteIterator getMappedSymbolIterator(final BulkByteIterator sourceIt, final byte[] mappingTable)
  {
    return new AbstractBulkByteIterator()
    {
      public byte next()
      {
        return mappingTable[sourceIt.next()];
      }

      public int fill(byte[] buffer, int offset, int count)
      {
        // Only the c bytes the source actually wrote, starting at offset, are mapped; the rest of
        // the buffer is left alone.
        int c = sourceIt.fill(buffer, offset, count);
        for (int i = 0; i<c; i++)
          buffer[offset + i] = mappingTable[buffer[offset + i]];
        return c;
      }

      public boolean hasNext()
      {
        return sourceIt.hasNext();
      }

      public void moveTo(int position)
      {
        sourceIt.moveTo(position);
      }

      public int getPosition()
      {
        return sourceIt.getPosition();
      }
    };
  }

  /**
   * Builds a table indexed by source symbol index and covering sizeFull entries. Each entry is
   * looked up in the target alphabet by the symbol's character.
   */
  private static byte[] createMappingTable(Alphabet source, Alphabet target)
  {
    byte[] result = new byte[source.sizeFull()];
    for (byte b = 0; b<result.length; b++)
    {
      char sourceChar = source.getSymbol(b).getCharName();
      byte targetSymbol = target.getSymbolIndex(sourceChar);
      // Each entry keeps the smaller of the target index and the source index. Example: a source
      // symbol at index 5 whose character is at index 3 in the target maps to 3, while one found
      // at index 7 stays 5.
      result[b] = (targetSymbol < b) ? targetSymbol : b;
    }
    return result;
  }

  @Override
  public BasicSequence createReverseComplement(BasicSequence source)
  {
    // The check runs before dispatch, so neither branch ever sees an alphabet that cannot be
    // complemented.
    if (!source.getAlphabet().isComplementable())
      throw new IllegalArgumentException("Alphabet not complementable");

    if (source instanceof Sequence)
      return SequenceTools.getReverseComplement((Sequence) source);

    return ((LeanSequence) source).createReverseComplement();
  }

  @Override
  public BasicSequence createSubSequence(BasicSequence source, int start, int end)
  {
    if (source instanceof Sequence)
      return ((Sequence) source).getSubsequence(new Region(start,end));

    return ((LeanSequence) source).createSubsequence(start,end);
  }

  @Override
  public BasicSequence createSubSequence(BasicSequence source, Region region)
  {
    if (source instanceof Sequence)
      return ((Sequence) source).getSubsequence(region);

    // Same dispatch as the start/end overload, but the region is passed through unchanged.
    return ((LeanSequence) source).createSubsequence(region);
  }


/** Something which allows resolving of remote sequence representations to
    this implementation. Used to install the resolution for registration 
    of this implementation with the persistence framework. */    
  public static Collection<Resolvable> getResolvables()
  {
                // collect resolvables
    return CreateList.<Resolvable>with(
      new Resolvable(){

        @Override
        public Class<?> getValueObjectClass(){
          // Every nucleotide value class, whether DNA, RNA, composite or smart container, resolves
          // to a nucleotide smart container; the protein ones resolve to a protein smart
          // container.
          return DNASequenceValue.class;
        }

        @Override
        public Replaceable getReplaceable(){
          // Each call returns a new, empty instance, which the persistence framework fills from
          // the value object.
          return new NucleotideSmartContainerSequence();
        }
      }
    ).and(
    new Resolvable(){

        @Override
        public Class<?> getValueObjectClass(){
          return RNASequenceValue.class;
        }

        @Override
        public Replaceable getReplaceable(){
          return new NucleotideSmartContainerSequence();
        }
      }
    ).and(
    new Resolvable(){

        @Override
        public Class<?> getValueObjectClass(){
          return ProteinSequenceValue.class;
        }

        @Override
        public Replaceable getReplaceable(){
          return new ProteinSmartContainerSequence();
        }
      }
    ).and(
    new Resolvable(){

        @Override
        public Class<?> getValueObjectClass(){
          return NucleotideCompositeSequenceValue.class;
        }

        @Override
        public Replaceable getReplaceable(){
          return new NucleotideSmartContainerSequence();
        }
      }
    ).and(
    new Resolvable(){

        @Override
        public Class<?> getValueObjectClass(){
          return ProteinCompositeSequenceValue.class;
        }

        @Override
        public Replaceable getReplaceable(){
          return new ProteinSmartContainerSequence();
        }
      }
    ).and(
    new Resolvable(){

        @Override
        public Class<?> getValueObjectClass(){
          return NucleotideSmartContainerSequenceValue.class;
        }

        @Override
        public Replaceable getReplaceable(){
          return new NucleotideSmartContainerSequence();
        }
      }
    ).and(
    new Resolvable(){

        @Override
        public Class<?> getValueObjectClass(){
          return ProteinSmartContainerSequenceValue.class;
        }

        @Override
        public Replaceable getReplaceable(){
          return new ProteinSmartContainerSequence();
        }
      }
    ).and(
    new Resolvable(){

        @Override
        public Class<?> getValueObjectClass(){
          // Lean value classes, in all three numbered variants, resolve to the lean sequence of
          // the same alphabet instead of a container.
          return DnaLeanSequenceValue.class;
        }

        @Override
        public Replaceable getReplaceable(){
          return new DnaLeanSequence();
        }
      }
    ).and(
    new Resolvable(){

        @Override
        public Class<?> getValueObjectClass(){
          return RnaLeanSequenceValue.class;
        }

        @Override
        public Replaceable getReplaceable(){
          return new RnaLeanSequence();
        }
      }
    ).and(
    new Resolvable(){

        @Override
        public Class<?> getValueObjectClass(){
          return ProteinLeanSequenceValue.class;
        }

        @Override
        public Replaceable getReplaceable(){
          return new ProteinLeanSequence();
        }
      }
    ).and(
    new Resolvable(){

        @Override
        public Class<?> getValueObjectClass(){
          // The second variant of each lean value class uses the same lean implementation as the
          // first.
          return DnaLeanSequenceValue2.class;
        }

        @Override
        public Replaceable getReplaceable(){
          return new DnaLeanSequence();
        }
      }
    ).and(
    new Resolvable(){

        @Override
        public Class<?> getValueObjectClass(){
          return RnaLeanSequenceValue2.class;
        }

        @Override
        public Replaceable getReplaceable(){
          return new RnaLeanSequence();
        }
      }
    ).and(
    new Resolvable(){

        @Override
        public Class<?> getValueObjectClass(){
          return ProteinLeanSequenceValue2.class;
        }

        @Override
        public Replaceable getReplaceable(){
          return new ProteinLeanSequence();
        }
      }
    ).and(
    new Resolvable(){

        @Override
        public Class<?> getValueObjectClass(){
          // The third variant follows the same pairing, so all three DNA lean value classes yield
          // a DnaLeanSequence.
          return DnaLeanSequenceValue3.class;
        }

        @Override
        public Replaceable getReplaceable(){
          return new DnaLeanSequence();
        }
      }
    ).and(
    new Resolvable(){

        @Override
        public Class<?> getValueObjectClass(){
          return RnaLeanSequenceValue3.class;
        }

        @Override
        public Replaceable getReplaceable(){
          return new RnaLeanSequence();
        }
      }
    ).and(
    new Resolvable(){

        @Override
        public Class<?> getValueObjectClass(){
          // The list ends with this resolver, giving sixteen in total: seven for container value
          // classes and nine for lean ones.
          return ProteinLeanSequenceValue3.class;
        }

        @Override
        public Replaceable getReplaceable(){
          return new ProteinLeanSequence();
        }
      }
    ).done();
  }
}
