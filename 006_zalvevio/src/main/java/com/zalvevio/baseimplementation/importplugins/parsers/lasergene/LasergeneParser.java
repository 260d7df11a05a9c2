/*
 * Reads Lasergene-format sequence files, which mix GenBank-style keyword lines with Lasergene
 * ENTRY, DESC, SUMMARY and DATE lines and a residue block introduced by a "^^" line. The static
 * parse builds a parser and runs the instance parse, which loops record by record: it skips to a
 * record start, lets parseHeader route each line to a field handler until a FEATURES or ORIGIN
 * line or end of input, reads features, then hands the sequence to the consumer and clears the
 * fields. All handlers share the inherited current-line field, so each must leave it on the next
 * line not yet handled. The file name also drives the alphabet choice and a fallback name.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.lasergene;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.io.parser.GenbankReader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;

import java.io.IOException;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.util.List;

public class LasergeneParser extends GenbankReader {
    /**
     * Built by parseOrigin during parseHeader; parse then adds features, name and description
     * before passing it to the consumer.
     */
    private Sequence seq;
    /**
     * Name of the file being read; parseOrigin uses the part after the first dot to pick the
     * protein alphabet and the part before it as a default sequence name.
     */
    private String fileName;

    private LasergeneParser(LineNumberReader reader, String fileName, ApplicationContext ctx) {
        super(reader, ctx);
        this.fileName = fileName;
    }

    public static void parse(LineNumberReader reader, String fileName, SequenceConsumer consumer, ApplicationContext ctx) throws IOException, ParseException, PersistenceException {
        new LasergeneParser(reader, fileName, ctx).parse(consumer);

    }

    @Override
    public void parse(SequenceConsumer consumer) throws IOException, ParseException {
        List<Feature> features = null;
        // Primes the shared current-line field; every handler below reads it and advances it.
        line = reader.readLine();

        // Each pass reads one record and ends by reading the line after it.
        while (line != null) {
            // If empty lines at start, skip them
            while(line.length() == 0)
            {
                line = reader.readLine();
                if (line == null)
                    return;
            }
            //Skip all non-sequence type lines.
            while (!line.startsWith("ENTRY") && !line.startsWith("^^") && !line.startsWith(">")) {
                line = reader.readLine();
                if (line == null) {
                    throw new ParseException("Could not import file in Lasergene format!", reader.getLineNumber());
                }
            }


            // parseHeader returns with line either null or on a FEATURES or ORIGIN line.
            parseHeader(reader);
            // Features are read only when the header stopped on a keyword rather than at end of
            // input.
            if (line != null) {
                try {
                    features = parseFeatures(reader);
                } catch (InterruptedException e) {
                    // An interrupt ends the whole parse quietly; the record in progress is not
                    // passed to the consumer.
                    return;
                }
                seq.addFeatures(features);
            }
            seq.setDescription(definition);
            seq.setName(name);
            consumer.consume(seq);
            // Clearing the inherited fields keeps one record's annotation from carrying into the
            // next.
            clearFields();
            line = reader.readLine();

        }


    }

    /**
     * Routes each line by its leading keyword until a FEATURES or ORIGIN line or end of input;
     * handlers that take the reader advance line themselves, the others read the next line here,
     * and unrecognised lines are skipped.
     */
    @Override
    protected void parseHeader(LineNumberReader reader) throws IOException {
        name = "";
        while (line != null) {
            if (line.matches("FEATURES.*") || line.startsWith("ORIGIN")) {
                break;
            } else if (line.startsWith(">")) {
                // Example: ">  abc some text" splits into "", "abc", "some", "text"; the empty
                // first part means the name is abc and the definition runs from "some" to the end
                // of the line.
                String[] parts = line.substring(1).split("\\s+");
                if (parts.length > 1) {
                    if (parts[0].length() == 0) {
                        name = parts[1];
                        if (parts.length > 2) {
                            definition = line.substring(line.indexOf(parts[2]));
                        }
                    } else {
                        name = parts[0];
                        definition = line.substring(line.indexOf(parts[1]));
                    }
                } else {
                    name = parts[0];
                }
                line = reader.readLine();

            } else if (line.matches("'.*'.*")) {
                // A line such as "'abc.seq' more" gives name abc, the text between the first pair
                // of quotes cut at its first dot; the whole line is appended to the definition.
                String[] split = line.split("'");
                name = split[1].split("[.]")[0];
                if (definition == null) {
                    definition = line;
                } else {
                    definition = definition + line;
                }
                line = reader.readLine();

            } else if (line.matches("ENTRY.*")) {
                parseEntry(line);
            } else if (line.matches("DESC.*")) {
                parseDesc();
                line = reader.readLine();
            } else if (line.matches("DATE.*")) {
                // The second whitespace-separated token of the DATE line becomes the modification
                // date.
                modDate = (line.split("\\s+"))[1];
                line = reader.readLine();

            } else if (line.matches("SUMMARY.*")) {
                parseSummary(line);
                line = reader.readLine();
            } else if (line.matches("LOCUS.*")) {
                parseLocus(line);
                line = reader.readLine();
            } else if (line.matches("DEFINITION.*")) {
                definition = collectEntryContent(reader);
            } else if (line.matches("ACCESSION.*")) {
                accession = collectEntryContent(reader);
            } else if (line.matches("DBSOURCE.*")) {
                dbSource = collectEntryContent(reader);
            } else if (line.matches("VERSION.*")) {
                version = new Version(collectEntryContent(reader));
            } else if (line.matches("KEYWORDS.*")) {
                keywords = new Keywords(collectEntryContent(reader));
            } else if (line.matches("REFERENCE.*")) {
                references.add(parseReference(reader));
            } else if (line.matches("COMMENT.*")) {
                parseComment();
            } else if (line.matches("SEGMENT.*")) {
                segment = collectEntryContent(reader);
            } else if (line.matches("SOURCE.*")) {
                parseSource(reader);
            } else if (line.startsWith("^^") && !line.startsWith("^^:")) {
                seq = parseOrigin(reader);
            } else {
                line = reader.readLine();
            }
        }
    }

    /**
     * The parameter shadows the field, so this.line is the shared current line. Example: "ENTRY
     * GB: X123" splits into ENTRY, "GB:", X123 and sets name to X123; an "ACCESSION:" line sets
     * the accession instead. Indented continuation lines are handled by recursion, leaving line on
     * the first non-indented line.
     */
    private void parseEntry(String line) throws IOException {
        String[] split = line.split("\\s+");
        if (line.matches(".*GB:.*")) {
            name = split[2];
        } else if (line.matches(".*ACCESSION:.*")) {
            accession = split[2];
        }
        this.line = reader.readLine();
        if (this.line.matches("^\\s+\\S.*"))
            parseEntry(this.line);
    }

    /**
     * A second token of "AA" selects the protein alphabet, anything else DNA; parseOrigin sets the
     * alphabet again once the residues are read.
     */
    private void parseSummary(String line) {
        String[] split = line.split("\\s+");
        if (split[1].equalsIgnoreCase("AA")) {
            alphabet = AlphabetTools.PROTEINTYPE;
        } else {
            alphabet = AlphabetTools.DNATYPE;
        }

    }


    /**
     * Splitting on the anchored "DESC" prefix with limit 2 gives an empty first part and the
     * remaining text, which is appended to the definition after a newline when one already exists.
     */
    private void parseDesc() throws IOException {
        String[] split = line.split("^DESC\\s+", 2);
        if (definition != null) {
            definition = definition + '\n' + split[1];
        } else {
            definition = split[1];


        }
        line = reader.readLine();
        if (line.startsWith("\\s+"))
            parseDesc();
    }

    /**
     * Collects residues from the line after the "^^" line up to a blank line or end of input,
     * upper-casing each run of word characters, then chooses the alphabet and a default name.
     */
    @Override
    protected Sequence parseOrigin(LineNumberReader reader) throws IOException {
        SequenceBuilder sb = FactoryManager.getInstance().getSequenceFactory().createBuilder();
        sb.setAlphabet(null);

        List<String> temp;
        boolean start = false;

        // Advances past the "^^" line; parseHeader calls this only while on such a line, so the
        // loop runs once.
        while(!start)
        {
            if (line.startsWith("^^"))
                start = true;
            line = reader.readLine();
        }

        // A blank line ends the block, leaving room for another record later in the file.
        while (start && line != null && line.length() != 0) {
            temp = StringTools.findAsList(line, StringTools.WORD_CHARACTERS, -1);
            for (int i = 0; i < temp.size(); i++) {
                sb.addSequenceData(temp.get(i).toUpperCase());
            }

            temp = null;
            line = reader.readLine();
        }

        // Example: "clone.pro" has extension pro and selects protein; otherwise RNA is chosen when
        // the builder's text contains a U, and DNA when it does not.
        String[] split = fileName.split("[.]");
        if (split[1].equalsIgnoreCase("pro")) {
            alphabet = AlphabetTools.PROTEINTYPE;
        } else {
            if (sb.toString().matches(".*U.*")) {
                alphabet = AlphabetTools.RNATYPE;
            } else {
                alphabet = AlphabetTools.DNATYPE;
            }
        }

        // Example: with no name from the header, "clone.seq" gives the name clone.
        if (StringTools.isEmptyOrNull(name))
            name = fileName.split("[.]")[0];
        return sb.finish();
    }

    /**
     * Parse the SOURCE field of the GenBank file.
     *
     * @param reader The reader to parse
     * @throws IOException if there was some low level problem reading from the file.
     */
    @Override
    protected void parseSource(LineNumberReader reader) throws IOException {
        // The organism text comes from the SOURCE line and its continuations; if the next line is
        // indented, a second collect gathers lineage text, and when that holds more than one line
        // its first line becomes the Latin name and the rest the taxonomy.
        String org = collect(reader, "\\s+", "\\S+\\s.*|(\\s+[ORGANISM]?)?|^\\s+.*");
        taxonomy = null;
        if (line.matches("^\\s+.*")) {
            taxonomy = collect(reader, "\\s\\S+\\s+", "\\S+\\s.*");
        }
        int newLine = 0;
        if (taxonomy != null) {
            newLine = taxonomy.indexOf('\n');
        }

        if (newLine > 0) {
            latinName = taxonomy.substring(0, newLine).trim();
            taxonomy = taxonomy.substring(newLine + 1);
        } else {
            latinName = (org.split("\\("))[0].trim();
        }

        // Example: organism text "Homo sapiens (human)" gives Latin name "Homo sapiens" and, from
        // the text between the first "(" and ")", common name human.
        latinName = (org.split("\\("))[0].trim();
        int startpos = org.indexOf('(');
        int endpos = org.indexOf(')');
        if (startpos != -1 && endpos > startpos)
            commonName = org.substring(startpos + 1, endpos);

    }


    /**
     * Appends the text after the "COMMENT" prefix and its spacing to comments, separated by a
     * newline when comments already exist, then advances line.
     */
    private void parseComment() throws IOException {

        String[] split = line.split("^COMMENT\\s+", 2);
        if (comments != null) {
            comments = comments + '\n' + split[1];
        } else {
            comments = split[1];
        }
        line = reader.readLine();
        if (line.startsWith("\\s+"))
            parseDesc();
    }

}
