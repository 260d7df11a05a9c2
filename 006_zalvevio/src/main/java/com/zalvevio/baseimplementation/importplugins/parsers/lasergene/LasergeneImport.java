package com.zalvevio.baseimplementation.importplugins.parsers.lasergene;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;

import java.io.IOException;
import java.io.LineNumberReader;
import java.text.ParseException;

/**
 * Parser for importing sequences in Lasergene formats. It determines the format from the first line
 * and delegates to the matching parser.
 */
public class LasergeneImport {
private final ApplicationContext ctx;
private final LineNumberReader reader;
private final SequenceConsumer consumer;
private final String fileName;
private String line;


/**
 * Constructor for the LasergeneImport.
 *
 * @param reader for reading the file line by line
 * @param fileName the name including suffix, of the file being parsed
 * @param consumer receives the parsed sequences
 * @param ctx for holding setting values and the FactoryManager;
 */
private LasergeneImport(LineNumberReader reader, String fileName, SequenceConsumer consumer,
                        ApplicationContext ctx) {
  this.reader = reader;
  this.fileName = fileName;
  this.consumer = consumer;
  this.ctx = ctx;
}

/**
 * Parses a file in Lasergene format, determines the Lasergene format and imports the sequences.
 *
 * @param reader for reading the file line by line
 * @param fileName the name including suffix, of the file being parsed
 * @param consumer receives the parsed sequences
 * @param ctx for holding setting values and the FactoryManager;
 * @throws IOException if something goes wrong while reading the file.
 * @throws ParseException if the file could not be parsed
 * @throws PersistenceException if something goes wrong while reading the file.
 */

public static void parse(LineNumberReader reader, String fileName, SequenceConsumer consumer, ApplicationContext ctx)
    throws
    IOException, ParseException, PersistenceException {

  new LasergeneImport(reader, fileName, consumer, ctx).parse();
}

/**
 * Parses all the sequences from the reader.
 */
protected void parse() throws IOException, ParseException, PersistenceException {

  // Read the first line
  reader.mark(1000);
  // The first line is only peeked. reset() returns to the mark, so the chosen parser reads from
  // the start, which works while that line stays within the 1000-character read-ahead limit.
  line = reader.readLine();

  // Switch data format categories
  if (line.startsWith("ID")) {
    // Swiss Prot
    reader.reset();
    // "ID" is tested first, so it takes precedence over the GenBank prefixes.
    LasergeneSwissProtParser.parse(reader, consumer, ctx);
  } else if (line.startsWith("LOCUS") || line.startsWith("Translate") || line.startsWith("Created")) {
    // Genbank
    reader.reset();
    // LOCUS, "Translate" and "Created" first lines go to the GenBank parser, which also uses the
    // file name to pick protein and to name sequences.
    LasergeneGenbankParser.parse(reader, fileName, consumer, ctx);
  }
  else {
    // Other Lasergene formats
    reader.reset();
    // Every other first line goes to the general Lasergene parser.
    LasergeneParser.parse(reader, fileName, consumer, ctx);
  }
}
}
