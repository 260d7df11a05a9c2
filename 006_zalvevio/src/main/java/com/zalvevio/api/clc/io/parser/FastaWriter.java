package com.zalvevio.api.clc.io.parser;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.model.Identified;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/** A utility class for writing FASTA format files. */
public final class FastaWriter {

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "FastaWriter");
  private static final int FASTA_BLOCK_LENGTH = 60;

  private static final String LINE_SEPERATOR = Platform.getLineSeparator();

  private static final Pattern NON_ASCII_CHARACTERS_PATTERN = Pattern.compile("[^\\x00-\\x7F]");

  public static final String FASTA_EXPORT_SUBSTITUTE_ID_SEPARATOR_TAG = "?clc?";

  private FastaWriter() {}

  public enum HeaderType {
    NAME, ID, ANONYMOUS
  }
  ;

  /**
   * Writes a SymbolSource to FASTA format
   * 
   * @param symbolSource the sequence to export
   * @param out the output stream
   * @param headerType how to format the fasta header
   * @param includeDescription whether to include the sequence description
   * @throws java.io.IOException if there is a problem while writing.
   * @throws NullPointerException if a supplied<code>null</code>
   */
  public static void writeFasta(SymbolSource symbolSource, OutputStream out, HeaderType headerType, boolean includeDescription) throws IOException {
    Iterator<SymbolSource> iterator = IteratorTools.getSingletonIterator(symbolSource);
    writeFasta(iterator, out, headerType, includeDescription);
  }

  /**
   * Writes a collection of SymbolSources to FASTA format
   * 
   * @param symbolSourceIterator an iterator of the sequencs to export
   * @param out the output stream
   * @param headerType how to format the fasta header
   * @param includeDescription whether to include the sequence description
   * @throws java.io.IOException if there is a problem while writing.
   * @throws NullPointerException if a supplied<code>null</code>
   */
  public static void writeFasta(Iterator<? extends SymbolSource> symbolSourceIterator, OutputStream out, HeaderType headerType, boolean includeDescription)
      throws IOException {
    writeFasta(symbolSourceIterator, out, headerType, includeDescription, 0, null);
  }

  /**
   * Writes a collection of SymbolSources to FASTA format
   * 
   * @param symbolSourceIterator an iterator of the sequencs to export
   * @param out the output stream
   * @param headerType how to format the fasta header
   * @param includeDescription whether to include the sequence description
   * @param act a process monitor for reporting progress
   * @throws java.io.IOException if there is a problem while writing.
   * @throws NullPointerException if a supplied<code>null</code>
   */
  public static void writeFasta(Iterator<? extends SymbolSource> symbolSourceIterator, OutputStream out, HeaderType headerType, boolean includeDescription, Activity act)
      throws IOException {
    writeFasta(symbolSourceIterator, out, headerType, includeDescription, 0, act);
  }

  /**
   * Writes a collection of SymbolSources to FASTA format
   * 
   * @param symbolSourceIterator an iterator of the sequences to export
   * @param out the output stream
   * @param headerType how to format the fasta header
   * @param includeDescription whether to include the sequence description
   * @param sequenceCount the number of sequences to be written.
   * @param pm a process monitor for reporting progress
   * @throws java.io.IOException if there is a problem while writing.
   * @throws NullPointerException if a supplied<code>null</code>
   */
  public static void writeFasta(Iterator<? extends SymbolSource> symbolSourceIterator, OutputStream out, HeaderType headerType, boolean includeDescription,
      long sequenceCount, Activity pm) throws IOException {
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
    long written = 0;

    try {
      while (symbolSourceIterator.hasNext()) {
        if (pm != null && (written & 0x3FF) == 0) {
          pm.checkStop();
        }
        SymbolSource symbolSource = symbolSourceIterator.next();

        String header = "A";
        switch (headerType) {
          case NAME:
            header = StringTools.replaceSpacesWithAnUnderscore(symbolSource.getName());
            break;

          case ID:
            if (symbolSource instanceof Identified) {
              header = ((Identified) symbolSource).getId();
            }
            break;

          case ANONYMOUS:
            header = "A";
            break;
        }

        if (includeDescription && symbolSource instanceof Described) {
          String description = ((Described) symbolSource).getDescription();

          if (description != null) {
            String descriptionSingleLine = description.replace('\n', ' ');
            Matcher matcher = NON_ASCII_CHARACTERS_PATTERN.matcher(descriptionSingleLine);
            descriptionSingleLine = matcher.replaceAll("");

            header += ' ' + descriptionSingleLine;
          }
        }

        try {
          writeFasta(symbolSource, header, writer);
        } catch (RuntimeException e) {
          String message = String.format("Fasta export failed writing sequence number %,d", written);
          ClcLogger.Algo.error(message, e);
          throw e;
        }

        written++;

        if (pm != null && (written & 0x3FF) == 0) {
          if (0 < sequenceCount) {
            pm.setProgress(written, sequenceCount);
          }
          if (pm.shouldStop()) {
            return;
          }
        }

      }
    } catch (InterruptedException e) {
      LOGGER.warn("", e);
    }
    writer.flush();
    if (pm != null) {
      pm.setProgress(1.0);
    }
  }

  /**
   * Write a SymbolSource in Fasta Format.
   * Equivalent to this method
   * 
   * <pre>
   * writeFasta(symbolSource, header, writer, FASTA_BLOCK_LENGTH)
   * </pre>
   * 
   * @param symbols the sequence to write
   * @param header the sequence header
   * @param writer the place to write.
   * @throws IOException if there is a problem while writing.
   * @throws NullPointerException if a supplied<code>null</code>
   */
  public static void writeFasta(SymbolSource symbols, String header, BufferedWriter writer) throws IOException {
    writer.write(">" + header);
    writer.write(LINE_SEPERATOR);
    writeSymbols(symbols, writer, LINE_SEPERATOR, FASTA_BLOCK_LENGTH);
  }

  /**
   * Write a SymbolSource in Fasta Format
   * 
   * @param symbols the sequence to write
   * @param header the sequence header
   * @param writer the place to write.
   * @param blockLength the linewidth of the sequence
   * @throws IOException if there is a problem while writing.
   * @throws NullPointerException if a supplied<code>null</code>
   */
  public static void writeFasta(SymbolSource symbols, String header, BufferedWriter writer, int blockLength) throws IOException {
    writer.write(">" + header);
    writer.write(LINE_SEPERATOR);
    writeSymbols(symbols, writer, LINE_SEPERATOR, blockLength);
  }

  private static void writeSymbols(SymbolSource source, BufferedWriter writer, String lineSeparator, int blockLength) throws IOException {
    Alphabet alphabet = source.getAlphabet();
    BulkByteIterator bbi = source.getSymbolIterator();
    int toWrite = source.getLength();
    int written = 0;
    byte[] buffer = new byte[blockLength];
    while (written + blockLength < toWrite) {
      bbi.fill(buffer);
      char[] chars = alphabet.getCharNames(buffer);
      writer.write(chars);
      writer.write(lineSeparator);
      written += blockLength;
    }
    int rest = toWrite - written;
    bbi.fill(buffer, 0, rest);

    char[] chars = alphabet.getCharNames(buffer, 0, rest);

    writer.write(chars);
    writer.write(lineSeparator);

  }
}
