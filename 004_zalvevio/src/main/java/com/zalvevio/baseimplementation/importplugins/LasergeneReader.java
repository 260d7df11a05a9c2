/*
 * Reads Lasergene sequence files by reusing the Genbank parsing machinery with format-specific
 * overrides. The static read method builds a reader and calls parse, which loops over records:
 * parseHeader consumes keyword lines up to the features or sequence marker, features are parsed,
 * then parseOrigin gathers residues and builds the sequence handed to the consumer. Every step
 * shares the inherited line field, so each method leaves it on the first line it did not consume.
 * The file name supplies the fallback sequence name and, through its extension, can force a
 * protein alphabet.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.io.parser.GenbankReader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.IOException;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.util.List;

/**
 * A reader for Lasergene files. This is more or less a copy of the GenbankReader with a few small tweaks to deal with
 * some awkward parts of the format. 
 */
public class LasergeneReader extends GenbankReader {

  /**
   * Must contain a dot: the part before it becomes the fallback name and the part after it decides
   * whether the sequence is protein.
   */
  private final String fileName;
  /**
   * Kept across records and replaced only when a record is not a master record.
   */
  private Sequence sequence;

  public LasergeneReader(LineNumberReader reader, String aFileName, ApplicationContext ctx) {
    super(reader, ctx);
    fileName = aFileName;
  }

  /**
   * Entry point that creates one reader per input and parses every record in it into the consumer.
   */
  public static void read(LineNumberReader reader, String aFileName, SequenceConsumer consumer, ApplicationContext ctx) throws IOException, ParseException, PersistenceException {
    LasergeneReader importer = new LasergeneReader(reader, aFileName, ctx);
    importer.parse(consumer);
  }


  @Override
  public void parse(SequenceConsumer consumer) throws IOException, ParseException {
    List vector = null;
    // One history entry is created per parse call and used for all records read from this input.
    entry = new HistoryEntry("Imported sequence from Lasergene format", ctx);
    

    // Primes the shared line field that the parse methods read and advance.
    line = reader.readLine();

    while (line != null) {
      while (line != null && line.length() == 0) {
        line = reader.readLine();
      }
      if (line == null) {
        break;
      }

      // Leaves line on the FEATURES line, an ORIGIN or "^^" marker line, or null at end of input.
      parseHeader(reader);
      if (line != null) {            
        if (!line.matches(".*^^$")) {
          try {
            vector = parseFeatures(reader);
          } catch (InterruptedException e) {
            // As in LasergeneReader2: an interruption while reading features ends the import.
            return;
          }
        }
      }            
      parseMasterRecord(reader);
      if (!masterRecord) {

        // The features parsed above are attached inside a no-undo block so the import adds no undo
        // steps.
        sequence = parseOrigin(reader);
        sequence.startNoUndoBlock();
        sequence.addFeatures(vector);
        sequence.endNoUndoBlock();

      }
      if (sequence != null) {
        consumer.consume(sequence);
      } else {
        throw new ParseException("Could not import file in Lasergene format!", reader.getLineNumber());
      }
      // Resets the per-record header fields so the next record starts from empty values.
      clearFields();
      line = reader.readLine();
    }
  }

  @Override
  protected Sequence parseOrigin(LineNumberReader reader) throws IOException {
    StringBuffer data = new StringBuffer();

    boolean valid = false;
    // Skips lines until one starts or ends with "^^"; that marker line is then read past, so the
    // residue loop starts on the line after it.
    do {
      if (!valid && (line.startsWith("^^") || line.endsWith("^^"))) {
        valid = true; // found correct origin block
      }
      line = reader.readLine(); // read next line
    } while (!valid);
    // Residue lines run until a blank line or end of input; only the runs matched by
    // WORD_CHARACTERS are kept, uppercased.
    while (valid && line != null && line.length() != 0) {
      List<String> list = StringTools.findAsList(line, StringTools.WORD_CHARACTERS, -1);
      for (int i = 0; i < list.size(); i++) {
        data.append(((String) list.get(i)).toUpperCase());
      }
      line = reader.readLine();
    }

    if (alphabet == null) {
      alphabet = AlphabetTools.guessAlphabet(data.toString());
    }
    // For "clone.pro" this gives ["clone", "pro"], so the sequence is forced to protein and named
    // "clone" when the header gave no name; a file name without a dot has no second element.
    String[] filenameSplit = fileName.split("[.]");
    if (filenameSplit[1].equalsIgnoreCase("pro")) {
      alphabet = AlphabetTools.PROTEINTYPE;
    }
    if (StringTools.isEmptyOrNull(name)) {
      name = filenameSplit[0];
    }


    Sequence sequence;
    // Any alphabet other than protein, including a guessed one, yields a DNA sequence.
    if (alphabet.equals(AlphabetTools.PROTEINTYPE)) {
      sequence = FactoryManager.getInstance().getSequenceFactory().createSequence(name, "", AlphabetTools.PROTEINTYPE);
    } else {
      sequence = FactoryManager.getInstance().getSequenceFactory().createSequence(name, "", AlphabetTools.DNATYPE);
    }
    sequence.startNoUndoBlock();
    Alphabet seqAlphabet = sequence.getAlphabet();
    byte[] symbols = new byte[data.length()];
    for (int i = 0; i < data.length(); i++) {
      // Each residue character is mapped to its index in the created sequence's own alphabet.
      symbols[i] = seqAlphabet.getSymbolIndex(data.charAt(i));
    }
    sequence.appendSymbols(symbols);

    return createSequence(sequence);
  }

  @Override
  protected void parseHeader(LineNumberReader reader) throws IOException {
    // Cleared so a record whose header sets no name falls back to the file name in parseOrigin.
    name = "";
    while (line != null) {
      // Returns without reading further, so the caller sees the line that ended the header.
      if (line.matches("FEATURES.*")) {
        return;
      } else if (line.startsWith("ORIGIN") || line.startsWith("^^") || line.endsWith("^^")) {

        return;
      }
      if (line.matches("LOCUS.*")) {
        parseLocus(line);
        line = reader.readLine();
        continue;
      }
      if (line.matches("DEFINITION.*")) {
        // The collect helpers move line past the entry, which is why these branches continue
        // without a read.
        definition = collectEntryContent(reader);
        
        continue;
      }
      if (line.matches("ACCESSION.*")) {
        accession = collectEntryContent(reader);
        continue;
      }
      if (line.matches("DBSOURCE.*")) {
        dbSource = collectEntryContent(reader);
        continue;
      }
      if (line.matches("VERSION.*")) {
        version = new Version(collectEntryContent(reader));
        continue;
      }
      if (line.matches("KEYWORDS.*")) {
        keywords = new Keywords(collectEntryContent(reader));
        continue;
      }
      if (line.matches("REFERENCE.*")) {
        references.add(parseReference(reader));
        continue;
      }
      if (line.matches("COMMENT.*")) {
        String commentStr = collectEntryContent(reader);
        // Only the first COMMENT in a record is kept.
        if (comments == null) {
          comments = commentStr;
        }
        continue;
      }
      if (line.matches("SEGMENT.*")) {
        segment = collectEntryContent(reader);
        continue;
      }
      if (line.matches("SOURCE.*")) {
        parseSource(reader);
        continue;
      }
      // Lines with no recognised keyword are skipped.
      line = reader.readLine();
    }
  }


  @Override
  protected void parseSource(LineNumberReader reader) throws IOException {
    String latinNameTemp = collect(reader, "\\s+", ".*^^.*|\\s*|\\S+\\s.*|\\s+ORGANISM.*");
    taxonomy = collect(reader, "\\s\\S+\\s+", "\\S+\\s.*");
    int lastNewline = -1;
    if (taxonomy != null) {
      lastNewline = taxonomy.indexOf('\n');
    }
    // If the collected taxonomy has a newline after its first character, the text before it is the
    // Latin name and the rest the lineage; otherwise the name is the SOURCE text before any "(".
    if (lastNewline > 0) {
      latinName = taxonomy.substring(0, lastNewline).trim();
      taxonomy = taxonomy.substring(lastNewline + 1);
    } else {
      latinName = latinNameTemp.split("\\(")[0].trim();
    }
    // For "Homo sapiens (human)" the common name becomes "human"; without both parentheses it is
    // left as it was.
    int start = latinNameTemp.indexOf('(');
    int end = latinNameTemp.indexOf(')');
    if (start == -1 || end == -1) {
      return;
    }
    commonName = latinNameTemp.substring(start + 1, end);

  }

  /**
   * 
   * @param locusLine the line with the start and stop of the region. 
   * @return an array of a Strings, the first being the id, the pattern start..stop, the second line being the complete locusLine given as param.
   */
  @Override
  protected String[] formatRegion(String locusLine) {        
      // For "id(1..100),rest" the part before the first comma is "id(1..100)", and splitting that
      // at "(" gives "1..100)" as the second element; a locus line with no "(" before its first
      // comma has no second element.
      String[] preSplit = locusLine.split("[,]");
            
      String[] out = preSplit[0].split("[(]"); 
      String[] returnS = new String[] {out[1], locusLine};
      if (out[1] != null ) {
          return returnS;
      } else {
          return null;
      }                
  }
}
