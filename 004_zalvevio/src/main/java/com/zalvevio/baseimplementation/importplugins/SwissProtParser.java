/*
 * Reads SwissProt/UniProt flat-file text from a LineNumberReader and hands each entry to a
 * SequenceConsumer as a protein Sequence. The static parse method drives parseEntries, which skips
 * blank lines and calls parseEntryLines once per entry. parseEntryLines dispatches on the
 * two-letter code at the start of the shared line field; the handlers consume their run of lines
 * and leave line on the first line they did not use. Handlers gather the entry in fields and the
 * annotations map up to the SQ line, and the residues after it go to the builder until the '//'
 * terminator. buildSequence then copies that state onto the finished Sequence and resetState
 * prepares the fields for the next entry, so these calls run in that order for each entry.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Reference;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BondInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.OpenPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.IOException;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This class encapsulates the parsing logic for SwissProt (uniprot) flat
 * format.
 *
 */
public class SwissProtParser {

    /**
     * Matches one whitespace-free token with an '=' that has text on both sides, such as
     * 'PubMed=123;'. Because \S+ is greedy, the token runs to the next whitespace, so a trailing
     * ';' stays in the value until stripTrailingPunctuation removes it.
     */
    private static final Pattern keyValuePattern = Pattern.compile("\\S+=\\S+");

    /**
     * The length of a line code; The line code is left justified in a field of this size.
     */

    public static final int LINE_CODE_WIDTH = 5;

    /**
     * The key used to set the annotation containing the data class of the entry.
     */
    public static final String DATA_CLASS_KEY = "SP_DATA_CLASS";


    /**
     * The key for an annotation containing the creation date.
     */

    public static final String CREATE_DATE_KEY = "SP_CREATE_DATE";

    /**
     * The key for an annotation containing the modification date.
     */

    public static final String MODIFICATION_DATE_KEY = "SP_MODIFICATION_DATE";

    /**
     * The key for an annotation containing the annotation date.
     */

    public static final String ANNO_DATE_KEY = "SP_ANNO_DATE";

    /**
     * The key for an annotation containing the gene line data.
     */
    public static final String GN_LINES_KEY = "SP_GN_LINES";

    /**
     * The key for an annotation containing the database reference line data.
     */
    public static final String DR_LINES_KEY = "SP_DR_LINES";

    /**
     * The key for an annotation containing the sequence line data.
     */
    public static final String SQ_LINES_KEY = "SP_SQ_LINES";

    /**
     * The key for an annotation containing the taxonomic line data.
     */
    public static final String OX_LINES_KEY = "SP_OX_LINES";


    /**
     * The key for an annotation containing the organelle line.
     */
    public static final String ORGANELLE_KEY = "SP_ORGANELLE";

    /**
     * The key for an annotation containing the protein evidence (PE) line.
     */
    public static final String PE_LINE_KEY = "SP_PE_LINE";

    /**
     * The name (only)
     */
    protected String sequenceName;

    /**
     * The accession or accessions
     */

    protected String accession;

    /**
     * The database the sequence was imported from (if known)
     */

    protected String dbSource;

    /**
     * Type of molecule
     */

    protected String moleculeType;

    /**
     * Joined DE line text, one source line per newline, with punctuation cut by
     * stripTrailingPunctuation; null until a DE line is seen.
     */
    protected String description;

    /**
     * Accumulates CC line text separated by newlines; resetState replaces it with a new buffer for
     * each entry rather than clearing it.
     */
    protected StringBuffer comments = new StringBuffer();

    /**
     * Segment (part) of sequence.
     */

    protected String segment;

    /**
     * Accession version, when known.
     */

    protected Version version;

    /**
     * Built from the joined KW lines by parseKeywordLines; stays null for entries without KW
     * lines.
     */
    protected Keywords keywords;

    /**
     * Completed references of the current entry. A reference is added only once the next RN line,
     * or the end of the reference block, shows that its lines are finished.
     */
    protected List<Reference> references = new ArrayList<>();

    /**
     * Last modification date (as string)
     */

    protected String modificationDate;

    /**
     * Features of the current entry: parseFeatureTable puts a synthetic source feature first, then
     * one Feature per FT key line.
     */
    protected List<Feature> features = new ArrayList<>();

    /**
     * Map accumulating annotations. Annotations are added to Sequences.
     */

    protected Map<String, Object> annotations = new HashMap<>();

    /**
     * Residue count from the ID line. It is -1 until one is parsed and serves as the end of the
     * source feature's region.
     */
    protected int sequenceLength = -1;

    /**
     * NCBI taxonomy identifier taken from the OX lines; emitted as a 'taxon:' db_xref on the
     * source feature.
     */
    protected String taxonId;

    // Transient fields for reference currently being parsed.

    protected String referencePositions = null;

    protected String referenceAuthors = null;

    protected String referenceTitle = null;

    protected String referenceLocation = null;

    protected String medlineId = null;

    protected String pubmedId = null;

    protected String referenceComment = null;

    protected String referenceGroup = null;

    protected String doi = null;

    /**
     * Number of RN lines seen so far; when it exceeds references.size(), a buffered reference is
     * still waiting to be stored.
     */
    protected int referenceCount = 0;

    /**
     * Holds the contents of the organism line and supports multiple OS lines.
     */

    protected String organism;

    /**
     * Holds the contents of the lineage (OC) lines.
     */

    protected String lineage;

    /**
     * Holds the contents of the OG line
     */

    protected String organelle;

    /**
     * The application context in which this parser is invoked
     */

    protected final ApplicationContext context;

    /**
     * The SequenceConsumer which should be given one Sequence at a time.
     */

    protected SequenceConsumer consumer;

    /**
     * Line reader
     */

    protected LineNumberReader reader;

    /**
     * The sequence builder
     */

    protected SequenceBuilder builder;

    /**
     * The current line
     */

    protected String line = "";

    /**
     * Copied from the OC lineage text at the end of parseEntryLines and passed to
     * Sequence.setTaxonomy.
     */
    protected String taxonomy;

    /**
     * Organism text before the first '(', trimmed.
     */
    protected String latinName;

    /**
     * Text between the first '(' and the first ')' of the organism text; stays null when either
     * bracket is missing.
     */
    protected String commonName;


    /**
     * Constructor; instances are normally created through the static parse method.
     */

    protected SwissProtParser(LineNumberReader reader, SequenceConsumer consumer, ApplicationContext context) {
        this.reader = reader;
        this.consumer = consumer;
        this.context = context;
        // The builder must exist before the first entry's residue lines are read; resetState
        // creates a fresh one for each later entry.
        initBuilder();
    }

    /**
     * Parses all objects from source and adds them to consumer. Runtime errors are logged and
     * reported as a ParseException.
     *
     * @param source
     * @param consumer
     * @param context
     * @throws IOException
     * @throws ParseException
     */

    public static void parse(LineNumberReader source,
                             SequenceConsumer consumer,
                             ApplicationContext context) throws IOException, ParseException {
        // A parser instance holds the per-entry state, so one is created for each call and
        // discarded afterwards.
        SwissProtParser parser = new SwissProtParser(source, consumer, context);
        try {
            parser.parseEntries();
        } catch (RuntimeException ex) {
            // Any unchecked exception from the parsing code, such as a NumberFormatException from
            // a malformed position or length, is logged with its cause. It is then rethrown as a
            // ParseException at offset 0, so callers see only the checked exception types.
            ClcLogger.Plugin.warn("Error occurred during SwissProt parsin", ex);
            throw new ParseException("Parse Error", 0);
        }
    }

    /**
     * Locate next sequence start and parse sequence to consumer.
     *
     * @throws IOException
     * @throws ParseException
     */

    protected void parseEntries() throws IOException, ParseException {
        // Primes the shared line field. The handlers expect line to hold the first unconsumed line
        // and leave it on the first line they did not use.
        line = reader.readLine();
        Sequence s;
        while (line != null) {
            // Skips blank lines between entries; reaching end of input here is the normal way out
            // of the loop.
            while (line != null && StringTools.indexOf(line, StringTools.NON_WHITE_SPACE) == -1) {
                line = reader.readLine();
            }
            if (line == null) {
                return;
            }
            parseEntryLines(reader);
            // An entry without an ID line has no name and aborts the whole import, even if earlier
            // entries were already consumed.
            if (sequenceName == null) {
                throw new ParseException("No name found in file",0);
            }
            // parseEntryLines has already read past the '//' terminator, so line now holds the
            // first line after this entry.
            s = buildSequence();
            consumer.consume(s);
            // Clears the per-entry fields so the next entry starts from an empty state.
            resetState();
        }
    }

    /**
     * Load the next sequence.
     *
     * @return the loaded sequence or null if no more data
     */

    protected Sequence readSequence() throws IOException, ParseException, PersistenceException {
        // Pull-style counterpart of parseEntries: state is cleared first, and line must still be
        // where the previous call left it. On a fresh parser, line is the empty string, which the
        // blank-skip loop treats as blank, so the first call reads the first line itself.
        resetState();
        if (line == null) {
            return null;
        }
        while (line != null && StringTools.indexOf(line, StringTools.NON_WHITE_SPACE) == -1) {
            line = reader.readLine();
        }
        if (line == null) {
            return null;
        }
        parseEntryLines(reader);
        return buildSequence();
    }

    /**
     * True when the current line begins with one of the eight reference codes RN, RC, RP, RX, RG,
     * RA, RT or RL.
     */
    protected boolean isReferenceStart(LineNumberReader reader) throws IOException {
        if (hasLineCode(reader, "RN")) {
            return true;
        }
        if (hasLineCode(reader, "RC")) {
            return true;
        }
        if (hasLineCode(reader, "RP")) {
            return true;
        }
        if (hasLineCode(reader, "RX")) {
            return true;
        }
        if (hasLineCode(reader, "RG")) {
            return true;
        }
        if (hasLineCode(reader, "RA")) {
            return true;
        }
        if (hasLineCode(reader, "RT")) {
            return true;
        }
        if (hasLineCode(reader, "RL")) {
            return true;
        }
        return false;
    }

    /**
     * Parse all lines in an entry
     *
     * @param reader
     * @throws IOException
     * @throws ParseException
     */

    protected void parseEntryLines(LineNumberReader reader) throws IOException, ParseException {
        // Dispatch loop. Each matched handler consumes its consecutive lines, and continue
        // restarts the checks on the new current line, so line types may appear in any order.
        // Lines with an unrecognised code are skipped by the readLine at the bottom, and the loop
        // ends at the SQ line.
        while (line != null) {
            if (hasLineCode(reader, "ID")) {
                parseIdLine(reader);
                continue;
            }
            if (hasLineCode(reader, "AC")) {
                parseAccessionLines(reader);
                continue;
            }
            if (hasLineCode(reader, "DT")) {
                parseDateLines(reader);
                continue;
            }
            if (hasLineCode(reader, "DE")) {
                parseDescriptionLines(reader);
                continue;
            }
            if (hasLineCode(reader, "GN")) {
                parseGeneLines(reader);
                continue;
            }
            if (hasLineCode(reader, "OS")) {
                parseOrganismLines(reader);
                continue;
            }
            if (hasLineCode(reader, "OG")) {
                parseOrganelleLines(reader);
                continue;
            }
            if (hasLineCode(reader, "OC")) {
                parseLineageLines(reader);
                continue;
            }
            if (hasLineCode(reader, "OX")) {
                parseTaxonomyXrefLines(reader);
                continue;
            }
            // The inner loop keeps dispatching while lines carry reference codes. Within one pass,
            // the sub-handlers run in a fixed order and any that don't match are skipped; the
            // repeated passes pick up codes that arrive in a different order.
            if (isReferenceStart(reader)) {
                while (isReferenceStart(reader)) {
                    if (hasLineCode(reader, "RN")) {
                        // A new RN line while a counted reference is not yet stored means the
                        // previous reference is complete. Example: for RN [1], RA..., RN [2], the
                        // first RN finds count 0 equal to size 0, stores nothing and sets count to
                        // 1. The second RN finds count 1 above size 0, so it stores reference 1
                        // and clears its fields before count becomes 2.
                        if (referenceCount > references.size()) {
                            references.add(new Reference(referencePositions,referenceAuthors,referenceTitle,referenceLocation,medlineId,pubmedId,
                                                            referenceComment,referenceGroup, doi));
                            clearReferenceFields();
                        }
                        countReferenceLines(reader);
                    }
                    if (hasLineCode(reader, "RP")) {
                        parseReferencePositions(reader);
                    }
                    if (hasLineCode(reader, "RC")) {
                        parseReferenceComments(reader);
                    }
                    if (hasLineCode(reader, "RX")) {
                        parseReferenceXrefs(reader);
                    }
                    if (hasLineCode(reader, "RG")) {
                        parseReferenceGroups(reader);
                    }
                    if (hasLineCode(reader, "RA")) {
                        parseReferenceAuthors(reader);
                    }
                    if (hasLineCode(reader, "RT")) {
                        parseReferenceTitles(reader);
                    }
                    if (hasLineCode(reader, "RL")) {
                        parseReferenceLocations(reader);
                    }
                }
                // Stores the last reference of the block; continuing the example, count 2 exceeds
                // size 1, so reference 2 is added here.
                if (referenceCount > references.size()) {
                    references.add(new Reference(referencePositions, referenceAuthors, referenceTitle,
                            referenceLocation, medlineId, pubmedId, referenceComment, referenceGroup, doi));
                    clearReferenceFields();
                }
                continue;
            }
            if (hasLineCode(reader, "CC")) {
                parseCommentLines(reader);
                continue;
            }
            if (hasLineCode(reader, "DR")) {
                parseDbReferenceLines(reader);
                continue;
            }
            if (hasLineCode(reader, "PE")) {
                parseProteinExistence(reader);
                continue;
            }
            if (hasLineCode(reader, "KW")) {
                parseKeywordLines(reader);
                continue;
            }
            if (hasLineCode(reader, "FT")) {
                parseFeatureTable(reader);
                continue;
            }
            if (hasLineCode(reader, "SQ")) {
                parseSequenceLengthLine(reader);
                break;
            }
            // Unrecognised line code; the line is skipped.
            line = reader.readLine();
        }
        // The loop leaves normally only through the SQ break, so a null line means the input ended
        // before any SQ line.
        if (line == null) {
            throw new ParseException("Unexpected EOF", reader.getLineNumber());
        }
        if (accession == null) {
            throw new ParseException("Accession line not found", reader.getLineNumber());
        }
        // Everything from the line after SQ up to the '//' terminator is residue data.
        parseSequenceData(reader);
        if (!line.startsWith("//")) {
            throw new ParseException("// line missing", reader.getLineNumber());
        }
        // Advances past '//' so the caller sees the first line that follows this entry.
        line = reader.readLine();
        // The lineage is used as taxonomy; the organism line holds the latin name, optionally
        // followed by the common name in parentheses.

        taxonomy=lineage;
        // Example: organism 'Homo sapiens (Human)' gives latinName 'Homo sapiens' and, below,
        // commonName 'Human'. An entry reaching this point is expected to have had an OS line,
        // since organism is null otherwise.
        latinName=organism.split("\\(")[0].trim();
        int idx1 = organism.indexOf('(');
        int idx2 = organism.indexOf(')');
        // Without both brackets there is no common name, and commonName stays null from
        // resetState.
        if (idx1 == -1 || idx2 == -1) {
            return;
        }
        commonName = organism.substring(idx1 + 1, idx2);
    }

    /**
     * The reference handlers append to a non-null field with a newline, so these fields must be
     * nulled after each stored reference or the next reference's text would be added to the old
     * one.
     */
    protected void clearReferenceFields() {
        referencePositions = null;
        referenceAuthors = null;
        referenceTitle = null;
        referenceLocation = null;
        medlineId = null;
        pubmedId = null;
        referenceComment = null;
        referenceGroup = null;
        doi = null;
    }

    /**
     * Return true if the current line starts with the lineCode.
     *
     * @param reader
     * @param lineCode
     * @return
     * @throws IOException
     */

    protected boolean hasLineCode(LineNumberReader reader, String lineCode) throws IOException {
        // A plain prefix test on the current line field; nothing after the two-letter code is
        // checked.
        if (line.startsWith(lineCode)) {
            return true;
        }
        return false;
    }

    protected void parseIdLine(LineNumberReader reader) throws IOException {
        // Splits on whitespace runs, also consuming any ',', '.', ';' or quote characters directly
        // before them. Example: 'ID   CYC_HUMAN  Reviewed;  105 AA.' gives ID, CYC_HUMAN,
        // Reviewed, 105 and 'AA.': five fields, with the length at index 3. The older form 'ID
        // CYC_HUMAN  STANDARD;  PRT;  104 AA.' gives six fields, with the length at index 4.
        String[] fields = line.split("['.',';']*\\s+");
        // fields[1] is the entry name and fields[2] the data class, such as Reviewed or STANDARD.
        sequenceName = fields[1];
        annotations.put(DATA_CLASS_KEY,fields[2]);
        moleculeType = AlphabetTools.PROTEINTYPE;
        if (fields.length == 5) {
            this.sequenceLength = Integer.parseInt(fields[3]);
        } else if (fields.length == 6) {
            this.sequenceLength = Integer.parseInt(fields[4]);
        } else {
            this.sequenceLength = 1;  // Unexpected field count; fall back to a length of 1.
        }
        line = reader.readLine();
    }

    protected void parseAccessionLines(LineNumberReader reader) throws IOException {
        //	the first accession code is the primary or accession number
        // 	all following accession on that line (or continuation line) are secondary accession numbers
        // 	used to track entries that have been renamed, deleted, or merged, secondary accession numbers
        //	should be added in alphabetical order in all cases.

        while (line.startsWith("AC")) {
            // Several AC lines are joined with newlines, each without its five-character code
            // field.
            if (accession == null) {
                accession = "";
            } else {
                accession += "\n";
            }
            accession += line.substring(LINE_CODE_WIDTH);
            line = reader.readLine();
        }
        // Example: 'P12345; Q67890;' becomes 'P12345; Q67890', because only the text from the last
        // ';' is removed.
        accession = stripTrailingPunctuation(accession);
    }

    protected void parseDateLines(LineNumberReader reader) throws IOException, ParseException {
        // Any exception, including one from a null line at end of input, is swallowed. line then
        // stays wherever reading stopped, and parseEntryLines resumes dispatching from that line.
        try {
            // The first DT line is read as the creation date without advancing line.
            if (hasLineCode(reader, "DT")) {
                annotations.put( CREATE_DATE_KEY, line.substring(5));
            }
            // line is still the first DT line here, so this branch runs whenever the first did and
            // reads the next line as the modification date.
            if (hasLineCode(reader, "DT")) {
                line = reader.readLine();
                modificationDate = line.substring(5);
                // The annotation keeps the full text, and only the field later passed to
                // setModificationDate is cut to its first 11 characters. A shorter text makes that
                // cut throw, which the catch absorbs after the annotation is already stored.
                annotations.put( MODIFICATION_DATE_KEY, modificationDate);
                // Keep only the first 11 characters of the modification date.
                modificationDate = modificationDate.substring(0, 11);
            }
            // Only a third consecutive DT line is taken as the annotation date; the read after it
            // leaves line on the first non-DT line.
            if (hasLineCode(reader, "DT")) {
                line = reader.readLine();
                annotations.put( ANNO_DATE_KEY, line.substring(5));
                line = reader.readLine();
            }
        } catch (Exception pe) {
        }
    }

    protected void parseDescriptionLines(LineNumberReader reader) throws IOException {
        // Joins all DE lines with newlines, dropping the five-character code field from each.
        while (line.startsWith("DE")) {
            if ( description == null) {
                description = "";
            } else {
                description += "\n";
            }
            description += line.substring( LINE_CODE_WIDTH);
            line = reader.readLine();
        }
        description = stripTrailingPunctuation( description);
    }

    protected void parseGeneLines(LineNumberReader reader) throws IOException {
        List<String> l = new ArrayList<String>();
        // GN lines are kept raw, one list element per line, and each call replaces any list stored
        // earlier for the same entry.
        while (line.startsWith("GN")) {
            l.add(line.substring(LINE_CODE_WIDTH));
            line = reader.readLine();
        }
        if (l.size() > 0) {
            annotations.put(GN_LINES_KEY, l);
        }
    }

    protected void parseOrganismLines(LineNumberReader reader) throws IOException {
        // Several OS lines are joined with newlines. stripTrailingPunctuation then removes the
        // text from the last '.', so 'Homo sapiens (Human).' becomes 'Homo sapiens (Human)'.
        while (line.startsWith("OS")) {
            if (organism == null) {
                organism = "";
            } else {
                organism += "\n";
            }
            organism += line.substring(LINE_CODE_WIDTH);
            line = reader.readLine();
        }
        organism = stripTrailingPunctuation(organism);
    }

    protected void parseOrganelleLines(LineNumberReader reader) throws IOException {
        while (line.startsWith("OG")) {
            if (organelle == null) {
                organelle = "";
            } else {
                organelle += "\n";
            }
            organelle += line.substring(LINE_CODE_WIDTH);
            line = reader.readLine();
        }
        organelle = stripTrailingPunctuation(organelle);
        // Stored here as an annotation and also, by parseFeatureTable, as an organelle qualifier
        // on the source feature.
        annotations.put(ORGANELLE_KEY, organelle);
    }

    /**
     * Unlike the OS and DE handlers, this keeps the trailing punctuation of the joined OC text.
     */
    protected void parseLineageLines(LineNumberReader reader) throws IOException {
        while (line.startsWith("OC")) {
            if (lineage == null) {
                lineage = "";
            } else {
                lineage += "\n";
            }
            lineage += line.substring(LINE_CODE_WIDTH);
            line = reader.readLine();
        }
    }

    protected void parseTaxonomyXrefLines(LineNumberReader reader) throws IOException {
        List<String> l = new ArrayList<String>();  // List of original lines.
        while (line.startsWith("OX")) {
            String s = line.substring(LINE_CODE_WIDTH);
            l.add(s);
            // Only the first key=value token of each OX line is examined. Example: 'OX
            // NCBI_TaxID=1234;' yields tokens NCBI_TaxID and '1234;', and stripping gives taxonId
            // '1234'. With several matching OX lines, the last one wins.
            String[] tokens = StringTools.split(StringTools.find(s, keyValuePattern), '=');
            if (tokens[0].equalsIgnoreCase("NCBI_TaxID")) {
                taxonId = tokens[1];
                taxonId = stripTrailingPunctuation(taxonId);
            }
            line = reader.readLine();
        }
        //TODO: take care of multiline values
        if (l.size() > 0){
            annotations.put(OX_LINES_KEY, l);
        }
    }

    protected void countReferenceLines(LineNumberReader reader) throws IOException {
        // Each of several consecutive RN lines counts as one reference.
        while (line.startsWith("RN")) {
            referenceCount++;
            line = reader.readLine();
        }
    }

    protected void parseReferencePositions(LineNumberReader reader) throws IOException {
        while (line.startsWith("RP")) {
            if (referencePositions == null) {
                referencePositions = "";
            } else {
                referencePositions += "\n";
            }
            referencePositions += line.substring(LINE_CODE_WIDTH);
            line = reader.readLine();
        }
    }

    protected void parseReferenceComments(LineNumberReader reader) throws IOException {
        while (line.startsWith("RC")) {
            if (referenceComment == null) {
                referenceComment = "";
            } else {
                referenceComment += "\n";
            }
            referenceComment += line.substring(LINE_CODE_WIDTH);
            line = reader.readLine();
        }
    }

    protected void parseReferenceXrefs(LineNumberReader reader) throws IOException {
        while (line.startsWith("RX")) {
            // Every key=value token on the line is examined. PubMed, MEDLINE and DOI keys match
            // case-insensitively, other keys are ignored, and repeated ids of one kind are joined
            // with newlines.
            List l = StringTools.findAsList(line.substring(LINE_CODE_WIDTH), keyValuePattern, -1);
            for (int i = 0; i < l.size(); i++) {
                String[] tokens = StringTools.split((String) l.get(i), '=');
                String key = tokens[0];
                String value = tokens[1];
                if (key.equalsIgnoreCase("pubmed")) {
                    if (pubmedId == null) {
                        pubmedId = "";
                    } else {
                        pubmedId += "\n";
                    }
                    pubmedId += value;
                } else if (key.equalsIgnoreCase("medline")) {
                    if (medlineId == null) {
                        medlineId = "";
                    } else {
                        medlineId += "\n";
                    }
                    medlineId += value;
                } else if (key.equalsIgnoreCase("doi")) {
                    if (doi == null) {
                        doi = "";
                    } else {
                        doi += "\n";
                    }
                    doi += value;
                }
            }
            line = reader.readLine();
        }
        // Trailing punctuation is cut once after all RX lines, so 'PubMed=123;' leaves pubmedId
        // '123'.
        if (pubmedId != null) {
            pubmedId = stripTrailingPunctuation(pubmedId);
        }
        if (medlineId != null) {
            medlineId = stripTrailingPunctuation(medlineId);
        }
        if (doi != null) {
            doi = stripTrailingPunctuation(doi);
        }
    }

    protected void parseReferenceGroups(LineNumberReader reader) throws IOException {
        while (line.startsWith("RG")) {
            if (referenceGroup == null) {
                referenceGroup = "";
            } else {
                referenceGroup += "\n";
            }
            referenceGroup += line.substring(LINE_CODE_WIDTH);
            line = reader.readLine();
        }
    }

    protected void parseReferenceAuthors(LineNumberReader reader) throws IOException {
        while (line.startsWith("RA")) {
            if (referenceAuthors == null) {
                referenceAuthors = "";
            } else {
                referenceAuthors += "\n";
            }
            referenceAuthors += line.substring(LINE_CODE_WIDTH);
            line = reader.readLine();
        }
    }

    protected void parseReferenceTitles(LineNumberReader reader) throws IOException {
        while (line.startsWith("RT")) {
            if (referenceTitle == null) {
                referenceTitle = "";
            } else {
                referenceTitle += "\n";
            }
            referenceTitle += line.substring(LINE_CODE_WIDTH);
            line = reader.readLine();
        }
        // Only the title has punctuation cut; RA, RL, RP, RC and RG text keeps its trailing ';' or
        // '.'.
        referenceTitle = stripTrailingPunctuation(referenceTitle);
    }

    protected void parseReferenceLocations(LineNumberReader reader) throws IOException {
        while (line.startsWith("RL")) {
            if (referenceLocation == null) {
                referenceLocation = "";
            } else {
                referenceLocation += "\n";
            }
            referenceLocation += line.substring(LINE_CODE_WIDTH);
            line = reader.readLine();
        }
    }

    protected void parseCommentLines(LineNumberReader reader) throws IOException {
        while (line.startsWith("CC")) {
            if (comments.length() > 0) {
                comments.append("\n");
            }
            // When StringTools.subString gives null for the text after the code, an empty string
            // is appended instead, so the line still adds a newline separator to the comments.
            String tmp = StringTools.subString(line, LINE_CODE_WIDTH);
            comments.append(tmp == null ? "" : line.substring(LINE_CODE_WIDTH));
            line = reader.readLine();
        }
    }

    protected void parseDbReferenceLines(LineNumberReader reader) throws IOException {
        // Accumulate the raw lines.
        List<String> l = new ArrayList<String>();
        // DR lines are stored raw under DR_LINES_KEY; each call replaces any list stored by an
        // earlier DR block of the same entry.
        while (line.startsWith("DR")) {
            l.add(line.substring(LINE_CODE_WIDTH));
            line = reader.readLine();
        }
        if (l.size() > 0) {
            annotations.put(DR_LINES_KEY, l);
        }
    }

    /**
     * Protein existence data
     * @param reader
     * @throws IOException
     */

    protected void parseProteinExistence(LineNumberReader reader) throws IOException {
        // Each non-empty PE line overwrites the previous one, so the annotation keeps the last.
        while (line.startsWith("PE")) {
            String s = line.substring(LINE_CODE_WIDTH);
            if ( s.length() > 0) {
                annotations.put( PE_LINE_KEY, s);
            }
            line = reader.readLine();
        }
    }

    protected void parseKeywordLines(LineNumberReader reader) throws IOException {
        String s = null;
        while (line.startsWith("KW")) {
            // Joins KW lines with newlines; the text goes to Keywords unchanged, with no
            // punctuation cutting.
            s = (s == null) ? "" : (s + "\n");
            s += line.substring(LINE_CODE_WIDTH);
            line = reader.readLine();
        }
        keywords = new Keywords(s);
    }


    protected void parseFeatureTable(LineNumberReader reader) throws IOException, ParseException {
        Region r;
        String key = null; // Key of the annotation continuation lines are appended to.

        // A source feature covering the whole sequence is added before the FT features. It uses
        // sequenceLength from the ID line and the organism, organelle and taxon fields, which are
        // filled only if their OS, OG and OX lines came before the feature table. Their values are
        // wrapped in double quotes.
        r = new Region(0, sequenceLength);
        Feature specialFeature = new Feature("source", r);
        specialFeature.setType("source");
        if (organism != null) {
            specialFeature.addAnnotation("organism", "\"" + organism + "\"");
        }
        if (organelle != null) {
            specialFeature.addAnnotation("organelle", "\"" + organelle + "\"");
        }
        if (taxonId != null) {
            specialFeature.addAnnotation("db_xref", "\"taxon:" + taxonId + "\"");
        }
        features.add(specialFeature);
        Feature currentFeature = null;
        // A line whose key column is non-blank starts a new feature; any other FT line is a
        // qualifier or a continuation of the current feature.
        while (line.startsWith("FT")) {
            // Per the StringTools.subString arguments, characters 5 to 13 hold the feature key, 14
            // to 20 the start, 21 to 27 the end, and text from 34 on is the description.
            String featureKey = StringTools.subString(line, LINE_CODE_WIDTH, 13);
            if (featureKey != null) {
                featureKey = featureKey.trim();
                if (featureKey.length() > 0) {
                    // The previous feature is complete only once the next key line appears, so it
                    // is added now; the final one is added after the loop.
                    if (currentFeature != null) {
                        features.add(currentFeature);
                    }
                    Position p1 = parsePosition(StringTools.subString(line, 14, 20).trim(), true);
                    Position p2 = parsePosition(StringTools.subString(line, 21, 27).trim(), false);
                    // An unknown '?' end becomes an open position at the other end, so a feature
                    // with one unknown end collapses to a single location.
                    if (p1 == null) {
                        p1 = OpenPosition.valueOf(p2.getMin());
                    }
                    if (p2 == null) {
                        p2 = OpenPosition.valueOf(p1.getMin());
                    }
                    // Moves the start back by one, so intervals run from p0 to p2 in the same way
                    // the source region runs from 0 to sequenceLength. Example: 'CHAIN 1 104'
                    // gives a SimpleInterval from 0 to 104.
                    Position p0 = p1.getMovedPosition(-1);
                    List ivList = new ArrayList();
                    // Both ends at 0 give a between-residue interval; otherwise DISULFID and
                    // CROSSLNK become bonds and every other key a plain interval.
                    if (p1.getMin() == 0 && p2.getMin() == 0) {
                        ivList.add(new BetweenInterval(p1, p2, Region.STRAND_PLUS));
                    } else if (!(featureKey.equalsIgnoreCase("DISULFID") || featureKey.equalsIgnoreCase("CROSSLNK"))) {
                        ivList.add(new SimpleInterval(p0, p2, Region.STRAND_PLUS));
                    } else if (p1.getMin() == p2.getMin()) {
                        ivList.add(new BondInterval(p0, p1, Region.STRAND_PLUS));
                    } else {
                        // A bond between two different residues becomes two single-residue bond
                        // intervals, one at each end. Example: DISULFID 14 17 gives bonds 13–14
                        // and 16–17, while CROSSLNK 5 5 takes the branch above and gives a single
                        // bond 4–5.
                        ivList.add(new BondInterval(p0, p1, Region.STRAND_PLUS));
                        ivList.add(new BondInterval(p2.getMovedPosition(-1), p2, Region.STRAND_PLUS));
                    }
                    currentFeature = new Feature(featureKey, new Region(ivList));
                    // The description column becomes the note qualifier, quoted when it contains a
                    // space. Remembering 'note' as the key lets continuation lines extend it.
                    String note = StringTools.subString(line, 34);
                    if (note != null) {
                        if (note.indexOf(" ") != -1) {
                            note = "\"" + note + "\"";
                        }
                        note = note.trim(); // Must come after adding quotes.
                        currentFeature.addAnnotation("note", note); // Use note for standard slot.
                        key = "note";
                    }
                    currentFeature.setType(featureKey);
                    FeatureTools.convertFromSpToClc( currentFeature);
                    line = reader.readLine();
                    continue;
                }
            }
            // Qualifier or continuation line, with its text starting at character 34.
            String s = StringTools.subString(line, 34);
            if (s != null) {
                s = s.trim();
                // A '/key=value' line adds a qualifier, quoting multi-word values, and makes that
                // key the target for later continuation lines; a '/' line without '=' is ignored.
                if (s.startsWith("/")) { // Line contains annotation
                    int sep = s.indexOf('=');
                    if (sep > 0) {
                        key = s.substring(1, sep);
                        String value = s.substring(sep + 1);
                        // Insert quotes only if more than one word.
                        if (value.indexOf(" ") != -1) {
                            value = "\"" + value + "\"";
                        }
                        currentFeature.addAnnotation(key, value);
                    }
                } else {
                    // Assume line is continuation of the last annotation
                    // Strip final quote
                    String s2 = (String) currentFeature.getFirstAnnotation( key);
                    // For a quoted value, the closing quote is dropped, then a newline, the
                    // trimmed text and a new closing quote are appended. Example: '"Heme group"'
                    // plus 'covalent' gives '"Heme group', newline, 'covalent"'. An unquoted value
                    // such as 'Heme' is instead wrapped whole, giving '"Heme', newline, 'bound"'
                    // when the next line is 'bound'.
                    if ( s2.charAt(0) == '\"') {
                        currentFeature.setAnnotation( key, s2.substring(0, s2.length() - 1) + "\n" + s.trim() + "\"");
                    } else {
                        currentFeature.setAnnotation( key, "\"" + s2 + "\n" + s.trim() + "\"");
                    }
                }
            }
            line = reader.readLine();
        }
        // Adds the last feature, which no later key line flushed.
        if (currentFeature != null) {
            features.add(currentFeature);
        }
    }

    /**
     * Alternative feature table parser; continuation lines are always appended to the note annotation.
     *
     * @param reader
     * @throws IOException
     * @throws ParseException
     */

    protected void parseFeatureTableAlt(LineNumberReader reader) throws IOException, ParseException {
        Region r;
        String key;

        // Same column layout and interval rules as parseFeatureTable; only the qualifier and
        // continuation handling differs.
        r = new Region(0, sequenceLength);
        Feature specialFeature = new Feature("source", r);
        specialFeature.setType("source");
        if (organism != null) {
            specialFeature.addAnnotation("organism", "\"" + organism + "\"");
        }
        if (organelle != null) {
            specialFeature.addAnnotation("organelle", "\"" + organelle + "\"");
        }
        if (taxonId != null) {
            specialFeature.addAnnotation("db_xref", "\"taxon:" + taxonId + "\"");
        }
        features.add(specialFeature);
        Feature currentFeature = null;
        while (line.startsWith("FT")) {
            key = StringTools.subString(line, LINE_CODE_WIDTH, 13);
            if (key != null) {
                key = key.trim();
                if (key.length() > 0) {
                    if (currentFeature != null) {
                        features.add(currentFeature);
                    }
                    Position p1 = parsePosition(StringTools.subString(line, 14, 20).trim(), true);
                    Position p2 = parsePosition(StringTools.subString(line, 21, 27).trim(), false);
                    if (p1 == null) {
                        p1 = OpenPosition.valueOf(p2.getMin());
                    }
                    if (p2 == null) {
                        p2 = OpenPosition.valueOf(p1.getMin());
                    }
                    Position p0 = p1.getMovedPosition(-1);
                    List ivList = new ArrayList();
                    if (p1.getMin() == 0 && p2.getMin() == 0) {
                        ivList.add(new BetweenInterval(p1, p2, Region.STRAND_PLUS));
                    } else if (!(key.equalsIgnoreCase("DISULFID") || key.equalsIgnoreCase("CROSSLNK"))) {
                        ivList.add(new SimpleInterval(p0, p2, Region.STRAND_PLUS));
                    } else if (p1.getMin() == p2.getMin()) {
                        ivList.add(new BondInterval(p0, p1, Region.STRAND_PLUS));
                    } else {
                        ivList.add(new BondInterval(p0, p1, Region.STRAND_PLUS));
                        ivList.add(new BondInterval(p2.getMovedPosition(-1), p2, Region.STRAND_PLUS));
                    }
                    currentFeature = new Feature(key, new Region(ivList));
                    currentFeature.setType(key);
                    FeatureTools.convertFromSpToClc( currentFeature);


                    key = StringTools.subString(line, 34);
                    if (key != null) {
                        if (key.indexOf(" ") != -1) {
                            key = "\"" + key + "\"";
                        }
                        // The note is quoted when it contains a space and then trimmed. Unlike
                        // parseFeatureTable, later continuation lines always extend this note
                        // rather than the last qualifier.
                        currentFeature.addAnnotation("note", key.trim());
                    }
                    // end note handling
                    line = reader.readLine();
                    continue;
                } // if keyword length > 0
            }     // if keyword non-null
            String s = StringTools.subString(line, 34);
            if (s != null) {
                s = s.trim();
                if (s.startsWith("/")) { // Line contains annotation
                    int sep = s.indexOf('=');
                    if (sep > 0) {
                        // Qualifier values are stored as written, without the quoting that
                        // parseFeatureTable adds for multi-word values.
                        currentFeature.addAnnotation(s.substring(1, sep), s.substring(sep + 1));
                    }
                } else {
                    // Assume line is note continuation
                    // Strip final quote
                    String s2 = (String) currentFeature.getFirstAnnotation("note");
                    // The last character of the existing note, expected to be its closing quote,
                    // is replaced by a newline, the continuation text and a new closing quote.
                    currentFeature.setAnnotation("note", s2.substring(0, s2.length() - 1) + "\n" + s.trim() + "\"");
                }
            }
            line = reader.readLine();
        }     // while line starts with FT
        if (currentFeature != null) {
            features.add(currentFeature);
        }
    }


    protected Position parsePosition(String v, boolean leading) {
        // A lone '?' means unknown; callers replace it with an open position at the other end.
        if (v.equals("?")) {
            return null;  // Unknown position
        }
        // '?n', '<n' and '>n' all become open positions at n, whichever end they are on, and a
        // plain number becomes a simple position. Non-numeric text throws NumberFormatException,
        // which parse reports as a ParseException.
        if (v.startsWith( "?")) {
            int pos = Integer.parseInt(v.substring(1));
            // Interpret the position as open
            return leading ? OpenPosition.valueOf(pos) : OpenPosition.valueOf(pos);
        }
        else
        if (v.startsWith("<")) {
            return OpenPosition.valueOf(Integer.parseInt(v.substring(1)));
        }
        else if (v.startsWith(">")) {
            return OpenPosition.valueOf(Integer.parseInt(v.substring(1)));
        }
        else {
            return SimplePosition.valueOf(Integer.parseInt(v));
        }
    }

    protected void parseSequenceLengthLine(LineNumberReader reader) throws IOException {
        // Only the SQ header text after the code is kept; the residues come from the following
        // lines in parseSequenceData.
        annotations.put(SQ_LINES_KEY, line.substring(LINE_CODE_WIDTH));
        line = reader.readLine();
    }

    protected void parseSequenceData(LineNumberReader reader) throws IOException, ParseException {
        // Reads residue lines up to the '//' terminator, rejecting any line that
        // AlphabetTools.couldBeSequenceData refuses.
        while (!line.startsWith("//")) {
            if (!AlphabetTools.couldBeSequenceData(line)) {
                throw new ParseException("Invalid sequence data: " + line, reader.getLineNumber());
            }
            // Residue lines are indented and grouped, so splitting on whitespace yields an empty
            // first token followed by the blocks. Example: '     MGDVEK GKKIFV' gives '', 'MGDVEK'
            // and 'GKKIFV'.
            String[] tokens = line.split("\\s+");
            for (int i = 0; i < tokens.length; i++) {
                // Each block is uppercased and stripped of '-', so the builder receives upper-case
                // residues without gap characters.
                builder.addSequenceData(tokens[i].toUpperCase().replaceAll("-", ""));
            }
            line = reader.readLine();
        }
    }

    protected Sequence buildSequence() {
        Sequence s;

        // finish turns the residues fed in by parseSequenceData into the Sequence; all metadata
        // setters then run between startNoUndoBlock and endNoUndoBlock.
        s = builder.finish();
        s.startNoUndoBlock();

        s.setName(sequenceName);
        s.addFeatures(features);
        if (comments != null) {
            s.setComments(comments.toString());
        }
        s.setSegment(segment);
        s.setReferences(references);
        s.setAccession(accession);
        s.setDbSource(dbSource);
        s.setVersion(version);
        s.setKeywords(keywords);
        s.setDescription(description);
        s.setModificationDate(modificationDate);
        s.setLatinName(latinName);
        s.setCommonName(commonName);
        s.setTaxonomy(taxonomy);
        s.setName(sequenceName);
        // Every accumulated annotation, such as the dates and the DR, GN, OX, SQ, PE and organelle
        // entries, is copied onto the sequence under its SP_ key.
        for (Map.Entry<String, Object> me : annotations.entrySet()) {
            s.addAnnotation(me.getKey(), me.getValue());
        }
        // Records the import in the sequence's history together with the parser's application
        // context.
        s.addHistory(new HistoryEntry("Imported from SwissProt format", context));
        s.endNoUndoBlock();
        return s;
    }

    protected void resetState() {
        sequenceName = null;
        accession = null;
        dbSource = null;
        moleculeType = null;
        description = null;
        // New collections rather than cleared ones, so lists handed to the previous Sequence are
        // not emptied if it kept them.
        comments = new StringBuffer();
        segment = null;
        version = null;
        keywords = null;
        references = new ArrayList<Reference>();
        modificationDate = null;
        features = new ArrayList<Feature>();
        annotations = new HashMap<String, Object>();

        sequenceLength = -1;
        taxonId = null;
        organism = null;
        lineage = null;
        organelle = null;


        // A fresh builder keeps the next entry's residues from being appended to the previous
        // sequence.
        initBuilder();
        taxonomy = null;
        commonName = null;
        latinName = null;
    }

    protected void initBuilder() {
        // Builders come from the global factory and are set to the protein alphabet, matching the
        // PROTEINTYPE molecule type set in parseIdLine.
        builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
        builder.setAlphabet(AlphabetTools.getProteinAlphabet());
    }

    /**
     * Remove trailing punctuation sequence; everything starting at last ';' or '.'
     *
     * @param s The string to parse.
     * @return The input string without the trailing punctuation sequence.
     */

    protected static String stripTrailingPunctuation(String s) {
        // Cuts at the last ';' anywhere in the trimmed text, then at the last '.' in what remains,
        // so more than a trailing mark goes when these characters occur inside. Example: 'Homo
        // sapiens (Human).' becomes 'Homo sapiens (Human)', 'A; B;' becomes 'A; B', and 'x.y; z'
        // becomes 'x'.
        String s2 = s.trim();
        int idx = s2.lastIndexOf(';');
        if (idx >= 0) {
            s2 = s2.substring(0, idx);
        }
        idx = s2.lastIndexOf('.');
        if (idx >= 0) {
            s2 = s2.substring(0, idx);
        }
        return s2;
    }
}
