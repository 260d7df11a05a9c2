/*
 * Reads GenBank flat-file records one after another from a shared LineNumberReader and hands each
 * finished Sequence to a SequenceConsumer. The field line always holds the current, already-read
 * non-blank line; each parse step inspects it, advances it through getNextLine, and leaves the
 * first line it does not own for the next step. For every record the order is header, feature
 * table, master-record check, then ORIGIN sequence data, with header values held in fields until
 * createSequence copies them onto the sequence and clearFields resets them. Length mismatches and
 * master records produce warnings rather than exceptions.
 */
package com.zalvevio.api.clc.io.parser;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Reference;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.IOException;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class AbstractGenbankReader extends AbstractProgressMeasurable implements WarningAble {

    /**
     * Collects warnings across all records; getWarnings hands out a copy.
     */
    private final List<String> warnings = new ArrayList<String>();

    /** 
     * Logger for this class
     */
    protected static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "GenbankParser");

    /**
     * Thrown when the input ends while skipping qualifier lines that belong to no feature.
     */
    static private final String EOF_EXCEPTION_ERROR = "Unexpected end of file while parsing features";
    protected HistoryEntry entry;
    protected String name;
    /**
     * Set from the second-to-last LOCUS token, and only when that token has exactly three
     * characters.
     */
    private String gbDivision;
    private String moleculeType;
    /** 
     *  Whether the sequence is linear or circular
     */
    private boolean isLinear;
    protected String accession;
    protected String dbSource;
    protected String definition;
    protected String comments;
    protected String segment;
    protected Version version;
    protected Keywords keywords;

    /*
     *  If a master-record is found if will be set to true
     */
    protected boolean masterRecord;

    /*
     *  This vector holds all the references
     */
    protected List<Reference> references = new ArrayList<Reference>();
    /**
     * Taken from the last LOCUS token when it is longer than six characters, otherwise empty.
     */
    protected String modDate;
    /**
     * getNextLine reads from this field; the reader parameters of the parse methods are used only
     * for line numbers in exceptions.
     */
    protected LineNumberReader reader;
    /**
     * Alphabet type name chosen by parseLocus and turned into an Alphabet in parseOrigin.
     */
    protected String alphabet;
    
    /** Normal identation of entries further down in the genbank entry */
    public static final int STD_INDENT = 12;
    
    /**
     * Column where feature qualifier text starts; parseAnnotations requires exactly this many
     * leading spaces and strips them from continuation lines.
     */
    public static final int FEAT_INDENT = 21;
    
    /** The most recent line read before #parseSingleReader is called */
    protected String line;
    
    /** The organism in latin */
    protected String latinName;
    /** The common name of the organism */
    protected String commonName;
    /** All other names used for the organism */
    protected String taxonomy;

    /**
     *  The length of the sequence as specified in the genbank header
     */
    private int length = -1;

    /**
     *  Annotation used for attaching the genbank entry length to the
     *  sequences
     */
    public static final String GENBANK_LENGTH = "Genbank length";

    /**
     * Needed to create the HistoryEntry attached to each imported sequence.
     */
    protected final ApplicationContext ctx;

    protected AbstractGenbankReader(ApplicationContext ctx) {
        this.ctx = ctx;
    }

    protected void parseSingleReader(SequenceConsumer consumer) throws IOException, ParseException, InterruptedException {
        List<Feature> features = null;
        // Each pass consumes one record; line must already hold the record's first non-blank line
        // when this is called.
        while (line != null) {
            parseHeader(reader);
            features = parseFeatures(reader);
            // A new history entry per record; createSequence attaches it to the sequence.
            entry = new HistoryEntry("Import from Genbank format", ctx);
            parseMasterRecord(reader);
            if (masterRecord) {
                warnings.add("file is a master-record this file doesn't contain sequence information");
            } else {
                Sequence seq = parseOrigin(reader);


                // parseOrigin already opened and closed one block in createSequence; this second
                // block wraps the features and the length annotation.
                seq.startNoUndoBlock();
                seq.addFeatures(features);
                seq.addAnnotation(GENBANK_LENGTH, length);

                // For example, a header of 1234 with 1230 bases read gives a warning, but the
                // sequence is still consumed.
                if (seq.getLength()!=length) warnings.add("The actual length of sequence "+seq.getName()+" does not match the length specified in the Genbank entry header.");

                seq.endNoUndoBlock();
                consumer.consume(seq);
            }
            clearFields();
            // The line that stopped the record, usually the "//" terminator, is skipped here.
            line = getNextLine();
        }
    }

    /**
     * 
     * Stores the last line read from getNextLine method
     */
    private String lastLine = null;
    /**
     * Returns the last line read by getNextLine
     */
    public String getLastLine() {
        return lastLine;
    }
    /**
     * Returns the next non-empty line, or null at the end of the input
     * @throws IOException 
     */
    protected String getNextLine() throws IOException {
        // Whitespace-only lines are skipped; lastLine changes only when a non-blank line is
        // returned.
        for (String readLine = reader.readLine(); readLine != null; readLine = reader.readLine()) {
            if (readLine.trim().length() != 0) {
                lastLine = readLine;
                return readLine;
            }
        }
        return null;
    }

    protected void parseHeader(LineNumberReader reader) throws IOException {
        // Reset so a record without a LOCUS line gets an empty name.
        name = ""; // name may be empty in deprecated Genbank files

        while (line != null) {
            // Stops without consuming the FEATURES or ORIGIN line so parseFeatures and
            // parseMasterRecord can inspect it.
            if (line.matches("FEATURES.*") || line.startsWith("ORIGIN")) {
                return;
            }
            if (line.matches("LOCUS.*")) {
                // LOCUS is read as one line, so the line is advanced here; the other branches
                // advance through collect.
                parseLocus(line);
                line = getNextLine();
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
                String tmp = collectEntryContent(reader);
                // Only the first COMMENT block of a record is kept; later ones are read and
                // dropped.
                if (comments == null) {
                    comments = tmp;
                }
            } else if (line.matches("SEGMENT.*")) {
                segment = collectEntryContent(reader);
            } else if (line.matches("SOURCE.*")) {
                parseSource(reader);
            } else {
                // Unrecognised keywords and their continuation lines are skipped one line at a
                // time.
                line = getNextLine();
            }
        }
    }

    /** 
     * Parses the SOURCE field, i.e. fields
     * ORGANISM, latinName, commonName, taxonomy
     */
    protected void parseSource(LineNumberReader reader) throws IOException {
        // collecting "source" data
        String source = collect(reader, "\\s+", "\\S+\\s.*|\\s+ORGANISM.*");
        // find commonName in source data
        int startpos = source.indexOf('(');
        int endpos = source.indexOf(')');
        // Text between the first '(' and first ')' of the SOURCE value becomes commonName, e.g.
        // "Homo sapiens (human)" gives "human".
        if (startpos != -1 && endpos != -1) { // commonName is defined
            commonName = source.substring(startpos + 1, endpos);
        }
        // collecting latinName and taxonomy
        taxonomy = collect(reader, "\\s\\S+\\s+", "\\S+\\s.*");
        // taxonomy holds the ORGANISM value, whose first line or lines are the latin name and
        // whose later lines are the lineage; the branches below split it on newline positions.
        int newLineIndex;
        // taxonomy is empty
        if (taxonomy == null) {
            // Collect latinName
            latinName = source.split("\\(")[0].trim();
        } else {
            // try to find the character '\n'
            newLineIndex = taxonomy.indexOf('\n');
            // '\n' not found - latinName is alone in the source data
            if (newLineIndex == -1) {
                // A single-line ORGANISM value leaves taxonomy holding that one line, and
                // latinName comes from the SOURCE text before '('.
                latinName = source.split("\\(")[0].trim();
                // '\n' found - latinName (which may be split into two lines) comes first
            } else {
                // With a lineage over several lines, e.g. "Homo sapiens\nEukaryota;
                // Metazoa;\nMammalia.", the first ';' after the first newline lies in
                // "Eukaryota;", the last newline before it is the first one, so latinName is "Homo
                // sapiens".
                if (taxonomy.indexOf('\n', newLineIndex + 1) != -1) {
                    // latinName has been split into two lines - join them to one

                    // now newLineIndex is supposed to be point to the last char of latinName
                    int semicolonIndex = taxonomy.indexOf(';', newLineIndex + 1);
                    // Without any ';' after the first line, every line but the last is taken as
                    // latin name.
                    if (semicolonIndex == -1) {
                        // so latinName was somehow allow to be split into more than 2 lines,
                        // this won't crash things - but it may results in a taxonomy entry
                        // which begins with a ';'    
                        newLineIndex = taxonomy.lastIndexOf('\n');
                    } else {
                        // latinName no longer than up to just before the ';'
                        newLineIndex = taxonomy.lastIndexOf('\n', semicolonIndex);
                    }
                    assert newLineIndex > 0 : newLineIndex;
                }
                // trim only touches the ends, so a latin name spanning two lines keeps its inner
                // newline.
                latinName = taxonomy.substring(0, newLineIndex).trim();
                taxonomy = taxonomy.substring(newLineIndex + 1);
            }
        }
    }

    /**
     * Gathers a keyword's value up to the next line that starts without whitespace, i.e. the next
     * top-level keyword.
     */
    protected String collectEntryContent(LineNumberReader reader) throws IOException {
        return collect(reader, "\\s+", "\\S+.*");
    }

    /**
     * Takes the current line from the position StringTools.endIndexOf gives for regExStart, then
     * appends following lines, each after a newline with its first STD_INDENT characters removed,
     * until a line matches regExEnd; line is left on that stopping line.
     */
    protected String collect(LineNumberReader reader, String regExStart, String regExEnd) throws IOException {
        StringBuffer sb = new StringBuffer();
        int pos = StringTools.endIndexOf(line, regExStart);
        // When regExStart is not found the current line is skipped and null returned, so callers
        // must accept null.
        if (pos == -1) {
            line = getNextLine();
            return null;
        }
        sb.append(line.substring(pos));
        line = getNextLine();
        while (!line.matches(regExEnd)) {
            pos = STD_INDENT;
            sb.append("\n");
            // A line shorter than STD_INDENT contributes StringTools.formatToWidth padding instead
            // of text.
            if (line.length() >= STD_INDENT) {
                sb.append(line.substring(pos));
            } else {
                sb.append(StringTools.formatToWidth("", STD_INDENT));
            }
            line = getNextLine();
        }
        return sb.toString();
    }

    protected void parseLocus(String line) {
        // Tokens are indexed by position: 1 name, 2 length, 3 unit; e.g. LOCUS, a name, 1234, bp,
        // mRNA, linear, PRI and a date gives length 1234, RNA alphabet, division PRI and the date
        // as modDate.
        String[] parts = StringTools.WHITE_SPACE.split(line);
        name = parts[1];

        // Parse the length
        try {
            // A non-numeric length leaves length unchanged.
            length = Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            // Do nothing - length already initialized to -1;
        }

        // "aa" marks protein; any other unit falls back to DNA.
        if (parts[3].equalsIgnoreCase("aa")) {
            alphabet = AlphabetTools.PROTEINTYPE;
        } else {
            // This assumes that the molecule is a nucleic acid
            alphabet = AlphabetTools.DNATYPE;
        }
        int partLenght = parts.length;
        // Only an eight-token LOCUS line is read as carrying a molecule type at index 4, and one
        // ending in "rna" switches the alphabet to RNA.
        if (partLenght == 8) {
            moleculeType = parts[4];
            if (moleculeType.toLowerCase().endsWith("rna")) {
                // RNA
                alphabet = AlphabetTools.RNATYPE;
            }
        }
        isLinear = true;
        // "circular" anywhere on the line marks the sequence circular; otherwise it is linear.
        for (String part : parts) {
            if (part.equalsIgnoreCase("circular")) {
                isLinear = false;
                break;
            }
        }
        // Genbank Division Code must be exactly 3 characters.
        gbDivision = parts[partLenght - 2];
        if (gbDivision.length() != 3) {
            gbDivision = null;
        }
        modDate = parts[partLenght - 1].length() > 6 ? parts[partLenght - 1] : "";
    }

    protected Reference parseReference(LineNumberReader reader) throws IOException {

        String authors = null, region = null, title = null, journal = null,
                medline = null, pubmed = null, remark = null, consrtm = null;

        //		REFERENCE  1  (bases 1 to 5028)
        region = collect(reader, "REFERENCE\\s+", "\\s\\s\\S+.*|\\s\\s\\s\\S+.*|\\S.*");
        // Keeps only the part from the first '(' on, e.g. "1  (bases 1 to 5028)" gives "(bases 1
        // to 5028)"; without parentheses there is no region.
        if (region.matches(".*\\(.*\\).*")) {
            region = region.substring(region.indexOf("("));
        } else {
            region = null;
        }

        //		  AUTHORS   Doherty, A.J. and Suh, S.-W.
        // we know that the next line is not empty
        while (!line.matches("\\S.*")) {
            // Subfield lines start with whitespace, so the split yields an empty first word and
            // the subfield name is words[1].
            String[] words = line.split("\\s+");
            String field = words[1];
            // A value ends at a line indented by two or three spaces (the next subfield) or at an
            // unindented line (the next keyword).
            String value = collect(reader, field + "\\s+", "\\s\\s\\S+.*|\\s\\s\\s\\S+.*|\\S.*");

            // Unknown subfields are consumed but dropped.
            if (field.equalsIgnoreCase("authors")) {
                authors = value;
            } else if (field.equalsIgnoreCase("title")) {
                title = value;
            } else if (field.equalsIgnoreCase("journal")) {
                journal = value;
            } else if (field.equalsIgnoreCase("pubmed")) {
                pubmed = value;
            } else if (field.equalsIgnoreCase("medline")) {
                medline = value;
            } else if (field.equalsIgnoreCase("remark")) {
                remark = value;
            } else if (field.equalsIgnoreCase("consrtm")) {
                consrtm = value;
            }
        }

        Reference ref = new Reference(region, authors, title, journal, medline,
                pubmed, remark, consrtm, null);
        return ref;
    }

    /**
     * Builds features from the FEATURES table until the next top-level line; each feature is
     * converted with FeatureTools.convertFromGbToClc before it is added.
     */
    protected List<Feature> parseFeatures(LineNumberReader reader) throws IOException, ParseException, InterruptedException {
        List<Feature> features = new ArrayList<Feature>();
        Feature feature = null;

        // Records without a FEATURES line get an empty list and line is left for the next step.
        if (!line.startsWith("FEATURES")) {
            return features;
        }

        line = getNextLine();
        while (line != null) {

            // Checked once per line so a stop request can end a long feature table.
            checkStop();

            // A BASE COUNT line is consumed here, unlike any other top-level line.
            if (line.matches("BASE COUNT.*")) {
                // the next field has started
                if (feature != null) {
                    FeatureTools.convertFromGbToClc(feature);
                    features.add(feature);
                    feature = null;
                }
                line = getNextLine();
                return features;
            }
            // Any other unindented line belongs to the next section and is left unread.
            if (line.matches("\\S+.*")) {
                // the next field has started
                if (feature != null) {
                    FeatureTools.convertFromGbToClc(feature);
                    features.add(feature);
                    feature = null;
                }
                return features;
            }

            // we are now in features
            if (line.matches("\\s+/.+")) {// read annotation
                // Qualifiers with no current feature, such as after a location parseFeatDefLine
                // rejected, are skipped up to the next line without 16 leading spaces.
                if (feature == null) {
                    // could be assosiated with the sequence, just no support atm
                    while (line.matches("                .*\\S+")) {
                        line = getNextLine();
                        if (line == null) {
                            throw new ParseException(EOF_EXCEPTION_ERROR, reader.getLineNumber());
                        }
                    }
                    continue;
                } else {
                    parseAnnotations(reader, feature);
                }
            } else {
                // A new definition line closes the previous feature before the new one starts.
                if (feature != null) {
                    FeatureTools.convertFromGbToClc(feature);
                    features.add(feature);
                    feature = null;
                }
                // May be null for unsupported locations, which makes the following qualifiers be
                // skipped.
                feature = parseFeatDefLine(reader);
            }
        }
        return features;
    }

    /**
     * Reads qualifier lines from the current line onward while they have FEAT_INDENT leading
     * spaces, adding each name and value to feature, and leaves line on the first line that does
     * not match.
     */
    protected void parseAnnotations(LineNumberReader reader, Feature feature) throws IOException, ParseException {

        StringBuilder nameBuilder = null;
        StringBuilder valueBuilder = null;
        String name = null;
        boolean quotedValue = false;

        // Matches only lines that end in double quotes; group 1 is that final run of quotes.
        Pattern trailingQuotesPattern = Pattern.compile(".*?(\"+)");
        // Group 1 is the optional '/', group 2 the name up to a space or '=', group 3 the text
        // after an optional '='.
        Pattern featurePattern = Pattern.compile("\\s{" + FEAT_INDENT + "}(/)?([^ =]*)=?(.*)");

        Matcher matcher = featurePattern.matcher(line);

        while (matcher.matches()) {
            final String slashGroup = matcher.group(1);
            final String nameGroup = matcher.group(2);
            final String valueGroup = matcher.group(3);

            // A '/' outside an open quoted value starts a new qualifier, so the previous one is
            // stored first.
            if (slashGroup != null && !quotedValue) {// New annotation
                addFeature(feature, nameBuilder, name, valueBuilder);
                name = null;
                nameBuilder = new StringBuilder();
                valueBuilder = null;
            }

            // Every line after a qualifier's first value line is joined with a newline.
            if (valueBuilder != null) {
                valueBuilder.append('\n');
            }

            if (nameBuilder != null) {
                // Once a value appears the name is complete; a name line without a value continues
                // the name on the next line.
                if (!Null.isEmpty(valueGroup)) {
                    name = nameBuilder.append(nameGroup).toString();
                    nameBuilder = null;
                    valueBuilder = new StringBuilder(valueGroup);
                    // A value starting with a quote may span multiple lines
                    quotedValue = valueGroup.startsWith("\"");
                } else {
                    // Name is multiline
                    nameBuilder.append(nameGroup);
                }
            } else {
                // Continuation lines, including ones starting with '/' inside an open quote,
                // become value text after the first FEAT_INDENT characters.
                valueBuilder.append(line.substring(FEAT_INDENT));
            }

            // Counting the number of trailing quotes in the line. If there is an odd number, then consider the value closed. A single quote is considered a closing quote
            final Matcher trailingQuotesMatcher = trailingQuotesPattern.matcher(line);
            // An odd run of closing quotes ends a quoted value: /note="abc" ends with one quote
            // and closes, while a line ending in "" (an escaped quote) keeps it open.
            quotedValue &= !trailingQuotesMatcher.matches() || (trailingQuotesMatcher.group(1).length() % 2 != 1);// Require that quotedValue is already true to start a multiline annotation.

            line = getNextLine();
            // End of input ends the qualifiers; the pending one is still stored below.
            if (line == null) {
                break;
            }
            matcher = featurePattern.matcher(line);
        }
        addFeature(feature, nameBuilder, name, valueBuilder);
    }

    /**
     * Stores one qualifier, preferring a name still in nameBuilder, as for a flag like /pseudo
     * that has no '='.
     */
    private static void addFeature(Feature feature, StringBuilder nameBuilder, String name, StringBuilder valueBuilder) {
        if (nameBuilder != null) {
            name = nameBuilder.toString();
        }
        String value = Null.toString(valueBuilder);
        // One pair of enclosing quotes is removed, e.g. "abc" in quotes becomes abc; a lone quote
        // character is left as is.
        if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
            value = value.substring(1, value.length() - 1);
        }
        // Skips calls with no name, such as the first flush before any qualifier was seen.
        if (!Null.isEmpty(name)) {
            feature.addAnnotation(name, value);
        }
    }

    /**
     *
     * @param reader
     * The LineNumberReader
     * @throws IOException
     */
    protected Feature parseFeatDefLine(LineNumberReader reader) throws IOException, ParseException {
        // Reads a feature key and location from the current line and its continuation lines,
        // returning null for location forms the reader does not handle.
        final String type;
        String reg = null;
        String desc = null;

        Matcher m;
        Pattern p = Pattern.compile("\\S+"); // 1 or more non-whitespace characters
        m = p.matcher(line);
        int featureType = 0;

        if (m.find()) {
            type = m.group();
            // featureType is the column just after the key, so the rest of the line is the
            // location.
            featureType = m.end();
        } else {
            type = null;
        }

        int locationPos = -1;
        if (m.find()) {
            // locationPos is the column where the location starts; continuation lines must be
            // indented exactly that far.
            locationPos = m.start();
        }

        reg = StringTools.trim(line.substring(featureType));
        line = getNextLine();

        // Joins wrapped locations, e.g. "join(1..10," followed by a line with "20..30)" gives
        // "join(1..10,20..30)"; lines starting with '/' stop the loop as qualifiers.
        while (line.matches("\\s{" + locationPos + "}[^/]\\S+.*")) {
            reg += line.trim();
            line = getNextLine();
        }

        // We don't support one-of, replace and all alike
        if (reg == null || reg.matches(".*one-of.*") || reg.equals("?") || reg.matches("replace.*")) {
            // replace locations go through formatRegion, whose first element is the location and
            // second becomes a note.
            if (reg != null && reg.matches("replace.*")) {
                String[] inf = formatRegion(reg);
                reg = inf[0];
                desc = inf[1];
                if (reg == null) {
                    return null;
                }
            } else {
                // one-of and "?" locations produce no feature.
                return null;
            }
        }
        Region region = null;
        // A feature line without a location does happen
        if (reg.trim().length() == 0) {
            // A definition line with no location gets a zero-width interval at 0.
            List<Interval> l = new ArrayList<Interval>();
            l.add(new BetweenInterval(0, 0));
            region = new Region(l);
        } else {
            try {
                // The header length is passed along with the location text.
                region = GBFeatureLocationParser.parse(reg, length);
            } catch (ParseException e) {
                // The line number is reduced by one because the reader has already moved past the
                // location line.
                throw new ParseException("Feature location in sequence " + accession + " could not be parsed: " + reg, reader.getLineNumber() - 1);
            }
        }

        Feature feat = new Feature(type, region);
        feat.setType(type);
        if (desc != null) {
            feat.addAnnotation("note", desc);
        }
        return feat;
    }

    /**
     * Returns null here.
     */
    protected String[] formatRegion(String line) {
        return null;
    }

    /**
     * A record is a master record when WGS lines follow the feature table; each one is consumed
     * with its continuation lines.
     */
    protected void parseMasterRecord(LineNumberReader reader) throws IOException {
        masterRecord = false;
        while (line != null) {
            if (line.matches("WGS.*") || line.matches("WGS_SCAFLD")) {
                // master-record
                collectEntryContent(reader);
                masterRecord = true;
            } else {
                break;
            }
        }
    }

    protected Sequence parseOrigin(LineNumberReader reader) throws IOException, ParseException, InterruptedException {
        // collecting data
        final Alphabet alphabet = AlphabetTools.getAlphabet(this.alphabet);
        SequenceBuilder sequenceBuilder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
        sequenceBuilder.setAlphabet(alphabet);
        // Lines before ORIGIN are skipped; a "//" line stops the search so a record without ORIGIN
        // yields an empty sequence.
        while (line != null && !line.startsWith("//")) {
            if (line.trim().startsWith("ORIGIN")) {
                line = getNextLine();
                break;
            }
            line = getNextLine();
        }

        // Only complementable alphabets have their T and U letters counted below.
        final boolean isNuc = alphabet.isComplementable();
        int tCount = 0;
        int uCount = 0;
        while (line != null && !line.startsWith("//")) {
            checkStop();

            // A line starting with "^^" aborts the whole import.
            if (line.startsWith("^^")) {
                throw new ParseException("Seems to be a lasergene file", 0);
            } else if (!AlphabetTools.couldBeSequenceData(line)) {
                // Any line AlphabetTools.couldBeSequenceData rejects aborts with its reader line
                // number.
                String msg = "The following line was rejected by the GenBank parser: \"" + line + "\"";
                throw new ParseException(msg, reader.getLineNumber());
            }
            sequenceBuilder.addSequenceData(line);

            if (isNuc) {
                for (int i = 0, n = line.length(); i < n; i++) {
                    char c = line.charAt(i);
                    if (c == 'T' || c == 't') {
                        tCount++;
                    } else if (c == 'U' || c == 'u') {
                        uCount++;
                    }
                }
            }

            line = getNextLine();
        }
        // if we actually can't decide, then default to the alphabet from, say, the LOCUS line

        Sequence built = sequenceBuilder.finish();
        Sequence used;
        if (isNuc) {
            // The data can override the LOCUS choice, e.g. a "bp" record whose bases hold U but no
            // T is rebuilt as RNA; mixed or absent T and U keep the LOCUS alphabet.
            if (tCount == 0 && 0 < uCount && alphabet == AlphabetTools.getDnaAlphabet()) { // T not found at all, U found -> set alphabet to U
                used = (Sequence) FactoryManager.getInstance().getSequenceFactory().createBasicSequence(built, AlphabetTools.RNATYPE);
            } else if (uCount == 0 && 0 < tCount && alphabet == AlphabetTools.getRnaAlphabet()) { // U not found at all, T found -> set alphabet to T
                used = (Sequence) FactoryManager.getInstance().getSequenceFactory().createBasicSequence(built, AlphabetTools.DNATYPE);
            } else { // can't decide
                used = built;
            }
        } else { // can't decide
            used = built;
        }

        if (used != built) {
            built.increaseUsage();
            built.decreaseUsage();
        }

        // This block is closed at the end of createSequence.
        used.startNoUndoBlock();
        return createSequence(used);
    }

    /**
     * Copies the header fields gathered for the current record onto the sequence and closes the
     * no-undo block opened by parseOrigin.
     */
    protected Sequence createSequence(Sequence sequence) {
        sequence.addHistory(entry);
        sequence.setComments(comments);
        sequence.setSegment(segment);
        sequence.setGbDivision(gbDivision);
        sequence.setReferences(references);
        sequence.setAccession(accession);
        sequence.setDbSource(dbSource);
        sequence.setTaxonomy(taxonomy);
        sequence.setCommonName(commonName);
        sequence.setLatinName(latinName);
        sequence.setVersion(version);
        sequence.setKeywords(keywords);
        sequence.setDescription(definition);
        sequence.setModificationDate(modDate);
        sequence.setName(name);
        // The molecule type is stored only when an eight-token LOCUS line supplied one.
        if (moleculeType != null) {
            sequence.addAnnotation("molecule_type", moleculeType);
        }

        sequence.setLinear(isLinear);
        sequence.endNoUndoBlock();


        return sequence;
    }

    /**
     * Resets header fields between records; length, isLinear, masterRecord and entry are not reset
     * here but are set again while parsing the next record.
     */
    protected void clearFields() {
        comments = null;
        segment = null;
        gbDivision = null;
        moleculeType = null;
        references = new ArrayList<Reference>();
        accession = null;
        dbSource = null;
        version = null;
        keywords = null;
        definition = null;
        modDate = null;
        name = null;
        alphabet = null;
        taxonomy = null;
        latinName = null;
        commonName = null;
    }

    /**
     * Wrapper class for two Strings used to describe an organism, specifically
     * an <em>organism</em> and a <em>scientific</em> String
     */
    public class Organism {

        /**
         * Both values are fixed at construction; as a non-static inner class each instance belongs
         * to a reader instance.
         */
        private final String organism;
        private final String scientific;

        public Organism(String organism, String scientific) {
            this.organism = organism;
            this.scientific = scientific;
        }

        public String getOrganism() {
            return organism;
        }

        public String getScientific() {
            return scientific;
        }
    }

    @Override
    public List<String> getWarnings() {
        // Callers get a snapshot that later parsing does not change.
        return Collections.unmodifiableList(new ArrayList<String>(warnings));
    }
}
