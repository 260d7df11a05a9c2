/*
 * Reads Lasergene-format sequence files on top of the GenBank reader base class, passing one
 * Sequence per record to a SequenceConsumer. parse walks the records: it skips blank lines and any
 * text before an ENTRY, "^^" or ">" marker. parseHeader then sends each header line to a handler
 * by its keyword, filling fields inherited from the base. A "^^" line hands off to parseOrigin,
 * which reads the residues; features are added afterwards. The shared line field always holds the
 * current unconsumed line, and every handler leaves it on the next line to examine, so the
 * handlers must not read ahead on their own.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.io.parser.GenbankReader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;

import java.io.IOException;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.util.List;

public class LasergeneReader2 extends GenbankReader
{
    /**
     * Built by parseOrigin while the header is read; parse later adds features, description and
     * name to it and hands it to the consumer.
     */
    private Sequence sequence;

    /**
     * Used only by parseOrigin. The text after the first dot chooses the protein alphabet, and the
     * text before it is the fallback name: "clone.pro" gives protein and the name "clone".
     */
    private String fileName;


    /**
     * Private, so instances exist only through read.
     */
    private LasergeneReader2(LineNumberReader reader, String fName, ApplicationContext cContext)
    {
        super(reader, cContext);
        fileName = fName;

    }

    /**
     * One reader instance consumes every record in the stream and passes each one to consumer as
     * it is finished.
     */
    public static void read(LineNumberReader reader, String fileName, SequenceConsumer consumer, ApplicationContext cContext) throws IOException, ParseException, PersistenceException
    {
        // Parse each seperate sequence
        new LasergeneReader2(reader, fileName, cContext).parse(consumer);
    }

    @Override
    public void parse(SequenceConsumer consumer) throws IOException, ParseException
    {
        // Primes the shared line field that all the parse helpers advance.
        line = reader.readLine();
        List lst;
        while(line != null)
        {
            // Input that ends among blank lines ends parsing normally, but input that ends in the
            // marker search below is an error.
            while(line.length() == 0)
            {
                line = reader.readLine();
                if(line == null)
                {
                    return;
                }
            }
            // Skips leading text until an ENTRY, "^^" or ">" line; the ParseException carries the
            // reader's current line number.
            while(!line.startsWith("ENTRY"))
            {
                if(line.startsWith("^^"))
                {
                    break;
                }
                if(line.startsWith(">"))
                {
                    break;
                }
                line = reader.readLine();
                if(line == null)
                {
                    throw new ParseException("Could not import file in Lasergene format!", reader.getLineNumber());
                }
            }
            parseHeader(reader);
            // Features are parsed only if the header stopped on a FEATURES or ORIGIN line rather
            // than at end of input; an interruption returns without consuming the current record.
            if(line != null)
            {
                try
                {
                    lst = parseFeatures(reader);
                }catch (InterruptedException ehe)
                {
                    return;
                }
                sequence.addFeatures(lst);
            }
            sequence.setDescription(definition);
            sequence.setName(name);
            consumer.consume(sequence);
            // Resets the inherited header fields so the next record starts empty, then moves past
            // the line the record ended on.
            clearFields();
            line = reader.readLine();
        }
    }

    @Override
    protected void parseHeader(LineNumberReader reader) throws IOException
    {
        // Only name is reset here; definition keeps whatever clearFields left, because several
        // branches append to it.
        name = "";
        while(line != null)
        {
            if(line.matches("FEATURES.*"))
            {
                return;
            }
            if(line.startsWith("ORIGIN"))
            {
                return;
            }
            if(line.startsWith(">"))
            {
                // Leading whitespace after ">" gives an empty first token, so the name moves to
                // the second token: "> abc my gene" and ">abc my gene" both give the name "abc"
                // and the definition "my gene", which starts at the first occurrence of that token
                // in the line.
                String[] check = line.substring(1).split("\\s+");
                if((check.length > 1) && (check[0].length() == 0))
                {
                    name = check[1];
                    if(check.length > 2)
                    {
                       definition =  line.substring(line.indexOf(check[2]));
                    }
                }
                else
                {
                    name = check[0];
                    if(check.length > 1)
                    {
                        definition = line.substring(line.indexOf(check[1]));
                    }
                }
                line = reader.readLine();
                continue;
            }
            // A quoted line names the record by the quoted text up to its first dot, e.g.
            // "'seq1.seq' x" gives "seq1"; the whole line is added to the definition.
            if(line.matches("'.*'.*"))
            {
                String[] aux = line.split("'");
                name = aux[1].split("[.]")[0];
                if(definition == null)
                {
                    definition = line;
                }
                else
                {
                    definition += line;
                }
                line = reader.readLine();
                continue;
            }
            if(line.matches("ENTRY.*"))
            {
                // No readLine here, because parseEntryLine leaves line on the first line that is
                // not part of the entry.
                parseEntryLine(line);
                continue;
            }
            if(line.matches("DESC.*"))
            {
                parseDescription();
                line = reader.readLine();
                continue;
            }
            if(line.matches("DATE.*"))
            {
                // The second whitespace-separated token becomes modDate.
                String[] aux = line.split("\\s+");
                modDate = aux[1];
                line = reader.readLine();
                continue;
            }
            if(line.matches("SUMMARY.*"))
            {
                parseSummary(line);
                line = reader.readLine();
                continue;
            }
            if(line.matches("LOCUS.*"))
            {
                parseLocus(line);
                line = reader.readLine();
                continue;
            }
            if(line.matches("DEFINITION.*"))
            {
                // collectEntryContent leaves line positioned itself, so this branch and the ones
                // below continue without reading.
                definition = collectEntryContent(reader);
                continue;
            }
            if(line.matches("ACCESSION.*"))
            {
                accession = collectEntryContent(reader);
                continue;
            }
            if(line.matches("DBSOURCE.*"))
            {
                dbSource = collectEntryContent(reader);
                continue;
            }
            if(line.matches("VERSION.*"))
            {
                version = new Version(collectEntryContent(reader));
                continue;
            }
            if(line.matches("KEYWORDS.*"))
            {
                keywords = new Keywords(collectEntryContent(reader));
                continue;
            }
            if(line.matches("REFERENCE.*"))
            {
                references.add(parseReference(reader));
                continue;
            }
            if(line.matches("COMMENT.*"))
            {
                parseComment();
                continue;
            }
            if(line.matches("SEGMENT.*"))
            {
                segment = collectEntryContent(reader);
                continue;
            }
            if(line.matches("SOURCE.*"))
            {
                parseSource(reader);
                continue;
            }
            // "^^" starts the sequence data, "^^:" does not
            if(line.startsWith("^^"))
            {
                if(!line.startsWith("^^:"))
                {
                    // parseOrigin consumes the data block up to its terminating blank line.
                    sequence = parseOrigin(reader);
                    continue;
                }
            }

            // Unrecognised lines, including "^^:" lines, are skipped.
            line = reader.readLine();
        }

    }


    /**
     * Stores the third whitespace token as name for GB: or as accession for ACCESSION:. "ENTRY
     * GB: X1" splits to ["ENTRY","GB:","X1"], and an indented "  ACCESSION: A2" splits to
     * ["","ACCESSION:","A2"], so index 2 fits both. Indented continuation lines are handled by
     * recursion.
     */
    private void parseEntryLine (String s) throws IOException
    {
        String[] aux = s.split("\\s+");
        if (s.matches(".*GB:.*"))
        {
            name = aux[2];
        }
        else if (s.matches(".*ACCESSION:.*"))
        {
            accession = aux[2];
        }
        line = reader.readLine();

        if (line.matches("^\\s+\\S.*"))
        {
            parseEntryLine(line);
        }

    }

    /**
     * Sets the alphabet from the type given in a SUMMARY line.
     * @param s the SUMMARY line
     */
    private void parseSummary (String s)
    {
        String[] aux = s.split("\\s+");
        // parseOrigin always reassigns alphabet, so this value is replaced whenever a sequence
        // block is parsed after the SUMMARY line.
        if(aux[1].equalsIgnoreCase("AA"))
        {
            alphabet = AlphabetTools.PROTEINTYPE;
        }
        else
        {
            alphabet = AlphabetTools.DNATYPE;
        }
    }

    private void parseDescription() throws IOException
    {
        // Takes the text after "DESC" and its spacing, e.g. "DESC  cloning vector" gives "cloning
        // vector", and joins it to any earlier definition with a newline.
        String[] aux = line.split("^DESC\\s+", 2);
        if(definition != null)
        {
            definition += "\n"+ aux[1];
        }
        else
        {
            definition = aux[1];
        }
        line = reader.readLine();

        if (line.startsWith("\\s+"))
        {
            parseDescription();
        }

    }

    @Override
    protected Sequence parseOrigin(LineNumberReader reader) throws IOException
    {
        SequenceBuilder builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
        builder.setAlphabet(null);
        boolean starts = false;
        // Advances to the line just after the first "^^" line, which is the first data line.
        while(!starts)
        {
            if(line.startsWith("^^"))
            {
                starts = true;
            }
            line = reader.readLine();
        }

        // Reading stops at a blank line or end of input; each match of WORD_CHARACTERS is
        // upper-cased before it is appended.
        while(starts && (line != null) && (line.length() != 0))
        {
            List<String> lst = StringTools.findAsList(line, StringTools.WORD_CHARACTERS, -1);
            for(int i = 0; i < lst.size(); i++)
            {
                String str = lst.get(i).toUpperCase();
                builder.addSequenceData(str);
            }
            line = reader.readLine();
        }

        // A "pro" extension in any case selects protein; otherwise any "U" in the builder's text
        // selects RNA, and DNA is the default.
        String[] aux = fileName.split("[.]");
        if(aux[1].equalsIgnoreCase("pro"))
        {
            alphabet = AlphabetTools.PROTEINTYPE;
        }
        else if(builder.toString().matches(".*U.*"))
        {
            alphabet = AlphabetTools.RNATYPE;
        }
        else
        {
            alphabet = AlphabetTools.DNATYPE;
        }

        // A record without a name takes the file name up to its first dot.
        if(StringTools.isEmptyOrNull(name))
        {
            name = fileName.split("[.]")[0];
        }

        return builder.finish();
    }

    @Override
    protected void parseSource (LineNumberReader reader) throws IOException
    {
        // The organism text is split at the parentheses: "Homo sapiens (human)" gives the latin
        // name "Homo sapiens" and the common name "human".
        String distinctName = collect(reader, "\\s+", "\\S+\\s.*|(\\s+[ORGANISM]?)?|^\\s+.*");
        taxonomy = null;
        // An indented line after the organism holds the taxonomy; when it contains a newline, only
        // the text after the first newline is kept as taxonomy.
        if (line.matches("^\\s+.*"))
        {
            taxonomy = collect(reader, "\\s\\S+\\s+","\\S+\\s.*");
        }
        int i0 = 0;
        if (taxonomy != null)
        {
            i0 = taxonomy.indexOf('\n');
        }
        if (i0 > 0)
        {
            latinName = taxonomy.substring(0,i0).trim();
            taxonomy = taxonomy.substring(i0+1);
        }
        else
        {
            latinName = distinctName.split("\\(")[0].trim();
        }
        latinName = distinctName.split("\\(")[0].trim();
        int open = distinctName.indexOf('(');
        int close = distinctName.indexOf(')');

        // Without both parentheses, commonName keeps its previous value; a ")" before the "(" sets
        // it to empty.
        if ((open == -1) || (close == -1))
        {
            return;
        }

        commonName = close > open ? distinctName.substring(open + 1, close) : "";
    }

    private void parseComment() throws IOException
    {
        // Works like the DESC handler but collects COMMENT text into comments, joined with
        // newlines.
        String[] aux = line.split("^COMMENT\\s+", 2);
        if(comments != null)
        {
            comments += "\n"+ aux[1];
        }
        else
        {
            comments = aux[1];
        }
        line = reader.readLine();

        if (line.startsWith("\\s+"))
        {
            parseDescription();
        }
    }
}
