/*
 * Reads an MSF alignment. The constructor wraps the reader and runs parse, which gathers the
 * header into a comment and the body into one gap-normalized string per sequence. read then
 * settles the alphabet, builds the Alignment through the factory and attaches history entries. The
 * first body block fixes the names and their order, and later blocks append to sequences found by
 * name. Parse state lives in fields that parse fills and read consumes.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * The class responsible for reading an Alignment from MSF format
 *
 */
public class MsfImporter
{

  private String[] names;
  private String[] sequences;
  private String comment;
  private Alphabet alphabet;
  private HistoryEntry history;
  private LineNumberReader reader;
  private String line;

  private MsfImporter(Reader reader, ApplicationContext context) throws IOException, ParseException
  {
    this.reader = new LineNumberReader(reader);
    history = new HistoryEntry("Imported Alignment from MSF format", context);
    parse(this.reader);
  }

  /**
   * Reads an Alignment from the specified Reader
   */
  public static Alignment read(Reader reader, ApplicationContext context)
          throws IOException, ParseException,
          PersistenceException
  {
    MsfImporter importer = new MsfImporter(reader, context);
    // parse puts a newline before every kept header line, so only the leading one is stripped
    // here.
    importer.comment = importer.comment.replaceAll("^\n", "");
    importer.history.setComment(importer.comment);

    // Unless the header declared protein, the alphabet is guessed: DNA by default, RNA if any
    // sequence looks like RNA, and protein if any looks like protein. Protein wins in either
    // order, so RNA then protein gives protein, and protein then RNA stays protein.
    if (importer.alphabet != AlphabetTools.getProteinAlphabet())
    {
      importer.alphabet = AlphabetTools.getDnaAlphabet();
      for (int i = 0; i < importer.sequences.length; ++i)
      {
        if (AlphabetTools.RNATYPE == AlphabetTools.guessAlphabet(importer.
                sequences[i]))
        {
          if (importer.alphabet != AlphabetTools.getProteinAlphabet())
            importer.alphabet = AlphabetTools.getRnaAlphabet();
        }
        else if (AlphabetTools.PROTEINTYPE == AlphabetTools.guessAlphabet(importer.
                sequences[i]))
        {
          importer.alphabet = AlphabetTools.getProteinAlphabet();
        }
      }
    }
    Alignment alignment = FactoryManager.getInstance().getAlignmentFactory().
            createAlignment(importer.alphabet, importer.names, importer.
            sequences);

    // The per-sequence entries are added inside the no-child-histories block, which closes before
    // the alignment's own entry is added, and both steps sit inside the no-undo block.
    alignment.startNoUndoBlock();
    alignment.startNoChildHistoriesBlock();
    for (int i = 0; i < alignment.getSequenceCount(); ++i)
    {
      alignment.getSequence(i).addHistory(new HistoryEntry(
              "Imported sequence in MSF alignment", context));
    }
    alignment.endNoChildHistoriesBlock();
    alignment.addHistory(importer.history);
    alignment.endNoUndoBlock();
    return alignment;
  }

  private void parse(LineNumberReader reader) throws IOException, ParseException
  {
    line = reader.readLine();
    comment = "";
    List<String> nameList = new ArrayList<String>();
    List<StringBuffer> bufferList = new ArrayList<StringBuffer>();
    StringBuffer[] buffers = null;
    boolean inBody = false;
    boolean blockDone = false;

    while ( line != null )
    {
      // header lines up to "//" are collected as the comment
      while (!inBody && line != null)
      {
        // A line such as "MSF: 120 Type: P .." selects protein when the text after "Type:" starts
        // with P, and other types leave the alphabet for read to guess.
        if (line.matches(".*MSF:.*Type:.*"))
        {
          String[] bits = line.split("Type:\\s++");
          if (bits[1].startsWith("P"))
            alphabet = AlphabetTools.getProteinAlphabet();
        }
        else if (line.matches("^\\s++!!AA_MULTIPLE_ALIGNMENT.*"))
        {
          alphabet = AlphabetTools.getProteinAlphabet();
        }
        else if (line.matches("^//$"))
        {
          inBody = true;
          line = reader.readLine();
          continue;
        }
        // Blank header lines are dropped, and the "//" line never reaches this point because of
        // the continue.
        if (line.length() != 0)
        {
          comment = comment.concat("\n");
          comment = comment.concat(line);
        }
        line = reader.readLine();
      }

      // Reaching the end of input before a "//" line means there is no body.
      if (line == null)
        throw new ParseException("Malformed GCG/MSF file", 0);

      // Leading whitespace is removed and the line is split only once, so parts[0] is the name and
      // parts[1] holds the residues, which may still contain spaces.
      String[] parts = line.replaceAll("^\\s++", "").split("\\s++", 2);
      // lines of position numbers are skipped
      if (!(parts.length > 0 && StringTools.DIGITS.matcher(parts[0]).matches()))
      {

        // Until the first blank line that follows some names, each non-blank line starts a new
        // sequence. Inner spaces are removed and dots and tildes become "-", so "seq1 AC.GT ~~AA"
        // gives AC-GT--AA.
        if (line.replaceAll("\\s++", "").length() != 0 && !blockDone)
        {
          if (parts[0] != null)
            nameList.add(parts[0]);
          bufferList.add(new StringBuffer(parts[1].replaceAll("\\s++", "").
                  replaceAll("[.]", "-").
                  replaceAll("[~]", "-")));
        }
        else if (line.replaceAll("\\s++", "").length() == 0 && nameList.size() >
                0 && !blockDone)
        {
          // The first blank line after names closes the first block and fixes the name order that
          // later blocks are matched against.
          names = nameList.toArray(new String[0]);
          buffers = bufferList.toArray(new StringBuffer[0]);
          blockDone = true;
        }
        else if (line.replaceAll("\\s++", "").length() != 0 && blockDone)
        {
          // In later blocks each line is matched to its sequence by name, so lines may come in any
          // order, and an unknown name raises ParseException.
          String name = parts[0];
          if (name.length() != 0)
          {
            int seqIndex = indexOfName(name);
            buffers[seqIndex] = buffers[seqIndex].append(parts[1].replaceAll(
                    "\\s++", "")
                    .replaceAll("[.]", "-")
                    .
                    replaceAll("[~]", "-"));
          }
        }
      }
      line = reader.readLine();
    }
    // A body whose first block never ends in a blank line leaves buffers null.
    if (buffers == null)
      throw new ParseException("Malformed GCG/MSF file", 0);
    sequences = new String[buffers.length];

    for (int i = 0; i < buffers.length; ++i)
    {
      sequences[i] = buffers[i].toString();
    }
  }

  private int indexOfName(String name) throws ParseException
  {
    for (int seq = 0; seq < names.length; seq++)
    {
      // A name matches only when the whole string is equal, case included, and the exception
      // reports the reader's current line number.
      if (name.compareTo(names[seq]) == 0)
        return seq;
    }
    throw new ParseException("Malformed file", reader.getLineNumber());
  }

}
