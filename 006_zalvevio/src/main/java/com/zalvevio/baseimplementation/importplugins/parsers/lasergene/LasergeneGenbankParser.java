package com.zalvevio.baseimplementation.importplugins.parsers.lasergene;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.io.parser.GenbankReader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.IOException;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.util.List;

/**
 * Parser for importing GenBank files from Lasergene. It parses GenBank files, for data annotations, features,
 * sequence characters etc.
 */
public class LasergeneGenbankParser extends GenbankReader {
/** File name, including the parts of the file, corresponding to a sequence */
private final String fileName;

/** Sequence */
private Sequence seq;

/**
 * Constructor for the GenbankParser.
 *
 * @param reader for reading the file line by line
 * @param fileName the name including suffix, of the file being parsed
 * @param ctx ApplicationContext for holding setting values and the FactoryManager;
 */
public LasergeneGenbankParser(LineNumberReader reader, String fileName, ApplicationContext ctx) {
  super(reader, ctx);
  this.fileName = fileName;
}

/**
 * Parses all the sequences from the reader.
 *
 * @param reader for reading the file line by line
 * @param fileName the name including suffix, of the file being parsed
 * @param consumer receives the parsed sequences
 * @param ctx for holding setting values and the FactoryManager;
 * @throws PersistenceException if something goes wrong while reading from file
 * @throws IOException if something goes wrong while reading the file.
 * @throws ParseException if no sequence could be imported
 */
public static void parse(LineNumberReader reader, String fileName, SequenceConsumer consumer, ApplicationContext ctx)
    throws
    IOException, ParseException, PersistenceException {
  // Create new instance and read all data
  new LasergeneGenbankParser(reader, fileName, ctx).parse(consumer);
}

/**
 * Each pass reads one record: header, features, master record and then residues. The finished
 * sequence goes to the consumer.
 */
@Override
public void parse(SequenceConsumer consumer) throws IOException, ParseException {

  // Initialize fields
  List<Feature> features = null;

  // Initialize HistoryEntry
  entry = new HistoryEntry("Imported sequence from Lasergene format", ctx);

  // Read the first line
  line = reader.readLine();

  while (line != null) {
    // Skip empty lines
    while (line.length() == 0) {
      line = reader.readLine();
      if (line == null) {
        // Blank lines at the end of input end parsing without error.
        return;
      }
    }

    // Parse header information
    parseHeader(reader);

    // Parse features
    if (line != null && !line.matches(".*^^$")) {
      try {
        features = parseFeatures(reader);
      } catch (InterruptedException e) {
        // Cancelling ends parsing quietly, and the record being read is not consumed.
        return;  // The job was canceled
      }
    }

    // Parse master record
    parseMasterRecord(reader);

    // Parse sequence characters
    if (!masterRecord) {
      seq = parseOrigin(reader);
      seq.startNoUndoBlock();
      // Add the features
      seq.addFeatures(features);
      seq.endNoUndoBlock();
    }
    // Check if we imported a sequence
    if (seq == null) {
      // Also reached for a master record when seq has not been set by an earlier record.
      throw new ParseException("Could not import file in Lasergene format!", reader.getLineNumber());
    }

    // Consume the new sequence
    consumer.consume(seq);

    // Clear fields
    clearFields();

    // Read the next line
    line = reader.readLine();
  }
}

/**
 * Method to parse the sequence characters, from the lines following the ^^ marker
 *
 * @param reader for reading the file line by line
 * @return Sequence with the sequence characters
 * @throws java.io.IOException if something goes wrong while reading the file.
 */
@Override
protected Sequence parseOrigin(LineNumberReader reader) throws IOException {

  StringBuffer sb = new StringBuffer();
  boolean start = false;
  // Consumes lines up to and including the "^^" marker line; residues start on the next line.
  while (!start) {
    if (line.startsWith("^^") || line.endsWith("^^")) {
      start = true;
    }
    line = reader.readLine();
  }

  // Residues run until an empty line or end of input. Each word found is upper-cased and appended.
  while (start && line != null && line.length() != 0) {
    List<String> temp = StringTools.findAsList(line, StringTools.WORD_CHARACTERS, -1);
    for (int i = 0; i < temp.size(); i++) {
      sb.append(temp.get(i).toUpperCase());
    }
    temp = null;
    line = reader.readLine();
  }

  // If no alphabet is found the default is to guess the alphabet
  if (alphabet == null) {
    // The alphabet is guessed from the residues only when the header did not set one.
    alphabet = AlphabetTools.guessAlphabet(sb.toString());
  }

  // Get protein sequences
  String[] split = fileName.split("[.]");
  // A second dot-separated part of "pro" forces protein over the header or the guess. "abc.pro"
  // matches, but "a.b.pro" does not.
  if (split.length > 1 && split[1].equalsIgnoreCase("pro")) {
    alphabet = AlphabetTools.PROTEINTYPE;
  }

  // Create sequence
  if (StringTools.isEmptyOrNull(name)) {
    // Without a name from the header, the file name up to its first dot is used, e.g. "abc" for
    // "abc.pro".
    name = split[0];
  }
  Sequence sequence;

  // Any alphabet other than protein, RNA included, is created as DNA.
  if (alphabet.equals(AlphabetTools.PROTEINTYPE)) {
    sequence = FactoryManager.getInstance().getSequenceFactory().createSequence(name, "", AlphabetTools.PROTEINTYPE);
  } else {
    sequence = FactoryManager.getInstance().getSequenceFactory().createSequence(name, "", AlphabetTools.DNATYPE);
  }

  // Add the symbols
  sequence.startNoUndoBlock();
  Alphabet alpha = sequence.getAlphabet();
  byte[] symbols = new byte[sb.length()];

  for (int j = 0; j < sb.length(); j++) {
    // Characters are mapped to indices of the created sequence's alphabet, not of the guessed
    // type.
    byte sym = alpha.getSymbolIndex(sb.charAt(j));
    symbols[j] = sym;
  }
  sequence.appendSymbols(symbols);
  return createSequence(sequence);
}

/**
 * Parses the headers with the information that is separated from the data
 *
 * @param reader for reading the file line by line
 */
@Override
protected void parseHeader(LineNumberReader reader) throws IOException {

  // Reset the name
  name = "";

  // name is reset above for each record. The loop leaves line on the section line that ended it,
  // so the caller starts from that line.
  while (null != line) {

    // Read everything up to the FEATURES, ORIGIN or ^^
    if (line.matches("FEATURES.*") || line.startsWith("ORIGIN") || (line
        .startsWith("^^")) || line.endsWith("^^")) {
      return;
    }
    // Get the locus line
    else if (line.matches("LOCUS.*")) {
      parseLocus(line);

      // Read next line
      line = reader.readLine();
    }
    // Get the definition
    else if (line.matches("DEFINITION.*")) {
      definition = collectEntryContent(reader);
    }
    // Get the Accession number
    else if (line.matches("ACCESSION.*")) {
      accession = collectEntryContent(reader);
    }
    // Get the database source
    else if (line.matches("DBSOURCE.*")) {
      dbSource = collectEntryContent(reader);
    }
    // Get the version
    else if (line.matches("VERSION.*")) {
      version = new Version(collectEntryContent(reader));
    }
    // Fetch keywords
    else if (line.matches("KEYWORDS.*")) {
      keywords = new Keywords(collectEntryContent(reader));
    }
    // Fetch the references
    else if (line.matches("REFERENCE.*")) {
      references.add(parseReference(reader));
    }
    // Fetch the comments
    else if (line.matches("COMMENT.*")) {
      String tmp = collectEntryContent(reader);
      // A COMMENT section is always read past, but its text is kept only if no comment is stored
      // yet.
      if (comments == null) {
        comments = tmp;
      }
    }
    // Get the segment from the file
    else if (line.matches("SEGMENT.*")) {
      segment = collectEntryContent(reader);
    }

    // Get the source category
    else if (line.matches("SOURCE.*")) {
      parseSource(reader);
    } else {
      // Read next line
      line = reader.readLine();
    }
  }
}

/**
 * Parses the section starting with SOURCE.
 *
 * @param reader for reading the file line by line
 */
@Override
protected void parseSource(LineNumberReader reader) throws IOException {
  String org = collect(reader, "\\s+", ".*^^.*|\\s*|\\S+\\s.*|\\s+ORGANISM.*");
  taxonomy = collect(reader, "\\s\\S+\\s+", "\\S+\\s.*");

  // A multi-line taxonomy gives the latin name on its first line. Otherwise the latin name is the
  // organism text before "(".
  int newLine = -1;
  if (taxonomy != null) {
    newLine = taxonomy.indexOf('\n');
  }
  if (newLine > 0) {
    latinName = taxonomy.substring(0, newLine).trim();
    taxonomy = taxonomy.substring(newLine + 1);
  }
  // Only one line : latin name and taxonomy are on the same line
  else {
    latinName = org.split("\\(")[0].trim();
  }

  // Try to find the common name. If nothing bound by parenthesis, leave commonName as null
  final int startpos = org.indexOf('(');
  final int endpos = org.indexOf(')');
  // Uses the first '(' and first ')'. For "Homo sapiens (human)" the common name is "human".
  if (startpos != -1 && endpos != -1) {
    commonName = org.substring(startpos + 1, endpos);
  }
}

/**
 * Parser for the Region of a feature.
 *
 * @param line the line including region, for the feature
 * @return one in a list of the possible regions of a feature
 */
@Override
protected String[] formatRegion(String line) {
  // For "join(12..40,50..60)" the text before the first ',' is "join(12..40", so result[0] is
  // "12..40" and result[1] is the whole line.
  String[] split = line.split("[,]")[0].split("[(]");
  String[] result = new String[2];
  result[0] = split[1];
  result[1] = line;

  if (split[1] != null) {
    return result;
  }
  return null;
}
}
