/*
 * Reads a LaserGene-format sequence entry into a Sequence and hands it to a SequenceConsumer,
 * reusing the section parsers and state fields inherited from SwissProtParser. parseStatic builds
 * a parser and calls parseEntries. That method runs parseEntryLines over the tagged header lines
 * in a fixed order, then lets buildSequence copy the gathered fields onto the built sequence, and
 * resetState follows. Because parseSequenceData consumes every line up to end of stream, one call
 * handles a single entry: after the first sequence is consumed, line is null and the loop ends.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Reference;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.IOException;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.util.Map;

public class LaserGeneFormatImporter extends SwissProtParser {

     private LaserGeneFormatImporter(LineNumberReader reader, SequenceConsumer consumer, ApplicationContext context) {
         super(reader, consumer, context);
     }

     @Override
     protected void initBuilder() {
         builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
         // The alphabet is left at null rather than chosen from the data.
         builder.setAlphabet(null); // We don't really know the alphabet
     }

    public static void parseStatic(LineNumberReader reader, SequenceConsumer consumer, ApplicationContext context) throws IOException, ParseException {
        new LaserGeneFormatImporter(reader, consumer, context).parseEntries();
    }

    @Override
    protected void parseEntries() throws IOException, ParseException {
        // Only one leading empty line is skipped before the entry; a second empty line would reach
        // parseEntryLines as the current line.
        line = reader.readLine();
        while (line != null) {
            if (line == null) {
                // Done
                return;
            }
            if (line.length() == 0) { // Empty line
                line = reader.readLine();
            }
            parseEntryLines(reader);
            // The sequence is built and consumed before resetState, so its fields are read while
            // they are still filled.
            consumer.consume(buildSequence());
            resetState();
        }
    }

    @Override
    protected void parseSequenceData(LineNumberReader reader) throws IOException {
        // Every line after the ^^ line, up to end of stream, is sequence data and is added as it
        // is read.
        line = reader.readLine();
        while (line != null) {
            builder.addSequenceData(line);
            line = reader.readLine();
        }
    }

    @Override
    protected void parseEntryLines(LineNumberReader reader) throws IOException, ParseException {
        // Sections are tried once each, in this fixed order, so a section appearing out of this
        // order is not parsed at this point.
        if (hasLineCode(reader, "ID")) parseIdLine(reader);
        if (hasLineCode(reader, "AC")) parseAccessionLines(reader);
        if (hasLineCode(reader, "DT")) parseDateLines(reader); // Date
        if (hasLineCode(reader, "DE")) parseDescriptionLines(reader); // Definition
        if (hasLineCode(reader, "GN")) parseGeneLines(reader);
        if (hasLineCode(reader, "OS")) parseOrganismLines(reader); // Organism
        if (hasLineCode(reader, "OG")) parseOrganelleLines(reader);
        if (hasLineCode(reader, "OC")) parseLineageLines(reader); // Taxonomy
        // The organism text is split around its first parentheses. For "Homo sapiens (human)",
        // latinName becomes "Homo sapiens" and commonName "human". Without a ')' after the '(',
        // commonName is not set here.
        taxonomy = lineage;
        latinName = organism.split("\\(")[0].trim();
        int i1 = organism.indexOf('(');
        int i2 = organism.indexOf(')');
        if (i1 != -1 && i2 > i1) {
            commonName = organism.substring(i1 + 1, i2);
        }
        if (hasLineCode(reader, "OX")) parseTaxonomyXrefLines(reader);

        // Each RN line starts a new reference, so the reference gathered so far is stored first
        // and its fields are cleared. The last reference is stored after the loop.
        while (hasLineCode(reader, "RN")) {  // Reference Number
            if (referenceCount > 0) {
                // process the previous reference
                references.add(new Reference(referencePositions, referenceAuthors, referenceTitle, referenceLocation, medlineId, pubmedId, referenceComment, referenceGroup, doi));
                clearReferenceFields();
            }
            countReferenceLines(reader);
            if (hasLineCode(reader, "RP")) parseReferencePositions(reader);
            // An RM line is passed over by reading the next line, and its content is not kept.
            if (hasLineCode(reader, "RM")) {
                line = reader.readLine();
                
            }
            if(hasLineCode(reader, "RC")) parseReferenceComments(reader);
            if (hasLineCode(reader, "RX")) parseReferenceXrefs(reader);
            if (hasLineCode(reader, "RG")) parseReferenceGroups(reader);
            if (hasLineCode(reader, "RA")) parseReferenceAuthors(reader);
            if (hasLineCode(reader, "RT")) parseReferenceTitles(reader);
            if (hasLineCode(reader, "RL")) parseReferenceLocations(reader);
        }

        if (referenceCount > 0) {
            // process the previous reference
            references.add(new Reference(referencePositions, referenceAuthors, referenceTitle, referenceLocation, medlineId, pubmedId, referenceComment, referenceGroup, doi));
            clearReferenceFields();
        }

        if (hasLineCode(reader, "CC")) parseCommentLines(reader);
        if (hasLineCode(reader, "DR")) parseDbReferenceLines(reader); // Database Reference
        if (hasLineCode(reader, "KW")) parseKeywordLines(reader);
        if (hasLineCode(reader, "FT")) parseFeatureTable(reader);
        if (hasLineCode(reader, "SQ")) parseSequenceLengthLine(reader); // Count
        // The sequence data must be introduced by a ^^ line right after the last section;
        // otherwise the error reports the reader's current line number.
        if (!line.startsWith("^^")) { // Sequence
            throw new ParseException("^^ line missing", reader.getLineNumber());
        }
        parseSequenceData(reader);
        // parseSequenceData has already reached the end of the stream, so this leaves line null.
        line = reader.readLine();
    }
    
    @Override
    protected Sequence buildSequence() {
        // builder is set to null once it has finished, so it cannot be reused for another entry.
        Sequence seq = builder.finish();
        // All setters run inside one no-undo block, which is closed after the history entry is
        // added.
        seq.startNoUndoBlock();
        seq.setName(sequenceName);
        seq.addFeatures(features);
        builder = null;

        // Comments
        seq.setComments(comments.toString());
        seq.setSegment(segment);
        seq.setReferences(references);
        seq.setAccession(accession);
        seq.setDbSource(dbSource);
        seq.setVersion(version);
        seq.setKeywords(keywords);
        seq.setDescription(description);
        seq.setModificationDate(modificationDate);
        seq.setTaxonomy(taxonomy);
        seq.setCommonName(commonName);
        seq.setLatinName(latinName);
        seq.setName(sequenceName);

        // Annotations collected by the inherited parsers are copied onto the sequence one at a
        // time.
        for (Map.Entry<String, Object> annotation : annotations.entrySet()) {
            seq.addAnnotation(annotation.getKey(), annotation.getValue());
        }
        seq.addHistory(new HistoryEntry("Imported from LaserGene format", context));
        seq.endNoUndoBlock();

        return seq;
    }
}
