package com.zalvevio.baseimplementation.importplugins.parsers;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.io.parser.GBFeatureLocationParser;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;

import java.io.IOException;
import java.io.LineNumberReader;
import java.text.ParseException;

/**
 * Reads EMBL flat-file entries. The header lines share their two-letter codes with SwissProt and
 * are read the same way; the ID line, the feature table (GenBank style locations and qualifiers)
 * and the nucleotide sequence lines are EMBL's own.
 */
public class EmblParser extends SwissProtParser {

    /** Column where the location follows the feature key on an FT line. */
    private static final int FT_LOCATION_START = 21;

    private boolean linear = true;
    private String moleculeType;

    protected EmblParser(LineNumberReader reader, SequenceConsumer consumer, ApplicationContext ctx) {
        super(reader, consumer, ctx);
    }

    /**
     * Any RuntimeException is logged and turned into a ParseException with offset 0, as for
     * SwissProt.
     */
    public static void parse(LineNumberReader reader, SequenceConsumer consumer, ApplicationContext ctx) throws IOException, ParseException {
        EmblParser parser = new EmblParser(reader, consumer, ctx);
        try {
            parser.parse();
        } catch (RuntimeException e) {
            ClcLogger.Plugin.warn("Error occurred during EMBL parsing", e);
            throw new ParseException("Parse Error", 0);
        }
    }

    /**
     * Reads both ID line forms: "ID   X56734; SV 1; linear; mRNA; STD; PLN; 1859 BP." and the
     * older "ID   AB000263 standard; RNA; PRI; 368 BP.". The name is the first token and the length
     * the number before "BP". EMBL writes every sequence in DNA letters, RNA molecules too, so the
     * alphabet stays DNA and the molecule type is kept as an annotation.
     */
    @Override
    protected void parseIDline(LineNumberReader reader) throws IOException {
        String content = line.substring(LINE_START).trim();
        name = content.split("[;\\s]+")[0];
        alphabet = AlphabetTools.DNATYPE;
        linear = true;
        moleculeType = null;
        String[] fields = content.split(";");
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i].trim();
            if (field.equalsIgnoreCase("circular")) {
                linear = false;
            } else if (field.endsWith("BP") || field.endsWith("BP.")) {
                String number = field.replaceAll("\\s*BP\\.?$", "").trim();
                try {
                    length = Integer.parseInt(number);
                } catch (NumberFormatException e) {
                    length = -1;
                }
            } else if (i > 0 && (field.endsWith("DNA") || field.endsWith("RNA")) && moleculeType == null) {
                moleculeType = field;
            }
        }
        line = reader.readLine();
    }

    /**
     * A line with a key in column 6 starts a feature; its location may go on over the following
     * lines until the first qualifier. A qualifier value in quotes may span lines; the lines are
     * joined with "\n" and the enclosing quotes removed. Features whose location is "one-of",
     * "replace" or "?" are skipped.
     */
    @Override
    protected void parseFT(LineNumberReader reader) throws IOException, ParseException {
        Feature feature = null;
        String type = null;
        StringBuilder location = null;
        String qualifierName = null;
        StringBuilder qualifierValue = null;
        boolean skipFeature = false;
        while (line != null && line.startsWith("FT")) {
            String content = line.length() > LINE_START ? line.substring(LINE_START) : "";
            boolean quoteOpen = qualifierValue != null && isQuoteOpen(qualifierValue);
            if (!quoteOpen && content.length() > 0 && content.charAt(0) != ' ') {
                if (feature == null && !skipFeature && type != null) {
                    feature = createFeature(type, location.toString());
                }
                addQualifier(feature, qualifierName, qualifierValue);
                addFeature(feature);
                qualifierName = null;
                qualifierValue = null;
                int keyEnd = content.indexOf(' ');
                type = keyEnd < 0 ? content : content.substring(0, keyEnd);
                location = new StringBuilder(line.length() > FT_LOCATION_START ? line.substring(FT_LOCATION_START).trim() : "");
                feature = null;
                skipFeature = false;
            } else {
                String text = content.trim();
                if (!quoteOpen && text.startsWith("/")) {
                    if (feature == null && !skipFeature && type != null) {
                        feature = createFeature(type, location.toString());
                        skipFeature = feature == null;
                    }
                    addQualifier(feature, qualifierName, qualifierValue);
                    int eq = text.indexOf('=');
                    qualifierName = eq < 0 ? text.substring(1) : text.substring(1, eq);
                    qualifierValue = new StringBuilder(eq < 0 ? "" : text.substring(eq + 1));
                } else if (qualifierName != null) {
                    qualifierValue.append('\n').append(text);
                } else if (location != null) {
                    location.append(text);
                }
            }
            line = reader.readLine();
        }
        if (feature == null && !skipFeature && type != null) {
            feature = createFeature(type, location.toString());
        }
        addQualifier(feature, qualifierName, qualifierValue);
        addFeature(feature);
    }

    private static boolean isQuoteOpen(StringBuilder value) {
        if (value.length() == 0 || value.charAt(0) != '"') {
            return false;
        }
        int quotes = 0;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == '"') {
                quotes++;
            }
        }
        return quotes % 2 == 1;
    }

    private Feature createFeature(String type, String location) throws ParseException, IOException {
        if (location.matches(".*one-of.*") || location.equals("?") || location.matches("replace.*")) {
            return null;
        }
        Feature feature;
        try {
            feature = new Feature(type, GBFeatureLocationParser.parse(location, length));
        } catch (ParseException e) {
            throw new ParseException("Feature location in sequence " + accession + " could not be parsed: " + location, reader.getLineNumber());
        }
        feature.setType(type);
        return feature;
    }

    private static void addQualifier(Feature feature, String name, StringBuilder valueBuilder) {
        if (feature == null || name == null || name.length() == 0) {
            return;
        }
        String value = valueBuilder.toString();
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        feature.addAnnotation(name, value);
    }

    private void addFeature(Feature feature) throws IOException {
        if (feature != null) {
            FeatureTools.convertFromGbToClc(feature);
            features.add(feature);
        }
    }

    /**
     * Sequence lines hold blocks of ten bases followed by the position; digits and white space are
     * dropped.
     */
    @Override
    protected void parseSeqData(LineNumberReader reader) throws IOException, ParseException {
        while (!line.startsWith("//")) {
            String data = line.replaceAll("[\\s\\d]", "");
            if (data.length() > 0) {
                if (!AlphabetTools.couldBeSequenceData(data)) {
                    throw new ParseException("Invalid sequence data: " + line, reader.getLineNumber());
                }
                seqBuilder.addSequenceData(data.toUpperCase());
            }
            line = reader.readLine();
            if (line == null) {
                throw new ParseException("// line missing", reader.getLineNumber());
            }
        }
    }

    @Override
    protected Sequence createSequence() {
        Sequence sequence = super.createSequence();
        sequence.startNoUndoBlock();
        if (moleculeType != null) {
            sequence.addAnnotation("molecule_type", moleculeType);
        }
        sequence.setLinear(linear);
        sequence.endNoUndoBlock();
        return sequence;
    }

    @Override
    protected String getHistoryDescription() {
        return "Imported from EMBL format";
    }

    @Override
    protected void initSeqBuilder() {
        seqBuilder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
        seqBuilder.setAlphabet(AlphabetTools.getDnaAlphabet());
    }
}
