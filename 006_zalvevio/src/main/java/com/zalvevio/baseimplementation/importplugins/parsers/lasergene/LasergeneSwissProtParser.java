/*
 * Reads Lasergene-flavoured SwissProt records by reusing the inherited SwissProt line handlers.
 * The static parse builds a parser and runs parse, which calls parseSequence to read one record's
 * line groups in a fixed order, then createSequence to build a sequence from the inherited fields,
 * passes it to the consumer and clears the fields. parseSequence requires a "^^" line before the
 * residues, and parseSeqData then takes every remaining line of input as sequence data.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.lasergene;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Reference;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.baseimplementation.importplugins.parsers.SwissProtParser;

import java.io.IOException;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Map;

public class LasergeneSwissProtParser extends SwissProtParser {

    private LasergeneSwissProtParser(LineNumberReader reader, SequenceConsumer consumer, ApplicationContext ctx) {
        super(reader, consumer, ctx);
    }

    /**
     * Creates a builder whose alphabet is left unset, in place of the inherited setup.
     */
    @Override
    protected void initSeqBuilder() {
        seqBuilder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
        seqBuilder.setAlphabet(null);
    }

    public static void parse(LineNumberReader reader, SequenceConsumer consumer, ApplicationContext ctx) throws IOException, ParseException {
        new LasergeneSwissProtParser(reader, consumer, ctx).parse();
    }

    @Override
    protected void parse() throws IOException, ParseException {
        // Each pass of the loop reads and consumes one record; a single blank line before a record
        // is skipped.
        line = reader.readLine();
        while (line != null && line != null) {
            if (line.length() == 0) {
                line = reader.readLine();
            }
            parseSequence(reader);
            consumer.consume(createSequence());
            clearFields();
        }
    }

    @Override
    protected void parseSeqData(LineNumberReader reader) throws IOException {
        // Skips the "^^" line, then adds every line up to end of input as raw sequence data, so
        // the rest of the input forms one sequence and the outer loop ends after this record.
        line = reader.readLine();
        while (line != null) {
            seqBuilder.addSequenceData(line);
            line = reader.readLine();
        }
    }

    @Override
    protected void parseSequence(LineNumberReader reader) throws IOException, ParseException {
        // Line groups are tested in this fixed sequence, and each handler is called only when
        // isLine accepts the current line.
        if (isLine(reader, "ID"))
            parseIDline(reader);
        if (isLine(reader, "AC"))
            parseAC(reader);
        if (isLine(reader, "DT"))
            parseDT(reader);
        if (isLine(reader, "DE"))
            parseDE(reader);
        if (isLine(reader, "GN"))
            parseGN(reader);
        if (isLine(reader, "OS"))
            parseOS(reader);
        if (isLine(reader, "OG"))
            parseOG(reader);
        if (isLine(reader, "OC"))
            parseOC(reader);
        taxonomy = ocLine;
        // Example: osLine "Homo sapiens (Human)." gives Latin name "Homo sapiens" and common name
        // Human; without a "(" the whole trimmed text becomes the Latin name.
        latinName = (osLine.split("\\("))[0].trim();
        int startpos = osLine.indexOf('(');
        int endpos = osLine.indexOf(')');
        if (startpos != -1 && endpos > startpos)
            commonName = osLine.substring(startpos + 1, endpos);

        if (isLine(reader, "OX"))
            parseOX(reader);

        // Each RN line starts a reference; when refNum is above zero, the previous reference's
        // fields are stored as a Reference and cleared first, and the last one is stored after the
        // loop.
        while (isLine(reader, "RN")) {
            if (refNum > 0) {
                references.add(new Reference(region, authors, title, journal, medline, pubmed, remark, consrtm, doi));
                clearRefFields();
            }
            parseRN(reader);
            if (isLine(reader, "RP"))
                parseRP(reader);
            // RM lines are skipped by advancing line without parsing them.
            if (isLine(reader, "RM"))
                line = reader.readLine();
            if (isLine(reader, "RC"))
                parseRC(reader);
            if (isLine(reader, "RX"))
                parseRX(reader);
            if (isLine(reader, "RG"))
                parseRG(reader);
            if (isLine(reader, "RA"))
                parseRA(reader);
            if (isLine(reader, "RT"))
                parseRT(reader);
            if (isLine(reader, "RL"))
                parseRL(reader);
        }
        if (refNum > 0) {
            references.add(new Reference(region, authors, title, journal, medline, pubmed, remark, consrtm, doi));
            clearRefFields();
        }
        if (isLine(reader, "CC"))
            parseCC(reader);
        if (isLine(reader, "DR"))
            parseDR(reader);
        if (isLine(reader, "KW"))
            parseKW(reader);
        if (isLine(reader, "FT"))
            parseFT(reader);
        if (isLine(reader, "SQ"))
            parseSQ(reader);
        // The "^^" line is required; without it a ParseException reports the reader's current line
        // number.
        if (!line.startsWith("^^")) {
            throw new ParseException("^^ line missing", reader.getLineNumber());
        }
        parseSeqData(reader);
        line = reader.readLine();
    }

    /**
     * Finishes the builder and copies name, features, header fields, references and extra
     * annotations onto the sequence between startNoUndoBlock and endNoUndoBlock, ending with an
     * import history entry.
     */
    @Override
    protected Sequence createSequence() {
        Sequence sequence = seqBuilder.finish();
        sequence.startNoUndoBlock();
        sequence.setName(name);
        sequence.addFeatures(features);

        // The builder is released after finishing, so the next record needs a new one.
        seqBuilder = null;
        sequence.setComments(comments.toString());
        sequence.setSegment(segment);
        sequence.setReferences(references);
        sequence.setAccession(accession);
        sequence.setDbSource(dbSource);
        sequence.setVersion(version);
        sequence.setKeywords(keywords);
        sequence.setDescription(definition);
        sequence.setModificationDate(modDate);
        sequence.setTaxonomy(taxonomy);
        sequence.setCommonName(commonName);
        sequence.setLatinName(latinName);
        sequence.setName(name);
        // Each extra annotation is copied across with its key and value unchanged.
        Iterator<Map.Entry<String, Object>> iter = extraAnno.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();
            sequence.addAnnotation(entry.getKey(), entry.getValue());
        }

        HistoryEntry entryHistory = new HistoryEntry("Imported from LaserGene format", ctx);
        sequence.addHistory(entryHistory);
        sequence.endNoUndoBlock();
        return sequence;
    }


}
