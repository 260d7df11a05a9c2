/*
 * Turns one tab-separated GFF3 data line into a Gff3Feature by checking the nine columns in turn
 * and feeding them to a fresh Gff3FeatureBuilder. Structural problems raise a ParseException: a
 * wrong column count, a missing sequence id, type, start or end, or coordinates outside the
 * sequence. Recoverable problems in score, phase and attributes are recorded on the shared
 * Gff3ImportResult, and the offending value is dropped. The filter and sequence information given
 * at construction decide which sequences are kept and how long each one is. The ninth column is
 * parsed last, one attribute at a time, into the builder's withAttribute.
 */
package com.zalvevio.base.algo.gis.imports.feature.gff3;

import com.zalvevio.api.base.tools.GffTools;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Collections;
import java.util.List;

final class Gff3FeatureLineParser {
    
    private final Filter<String> inputSequenceFilter;
    private final Gff3FeatureExtractor.SequenceInformation sequenceInfo;
    private final Gff3ImportResult result;
    
    public Gff3FeatureLineParser(Filter<String> inputSequenceFilter, Gff3FeatureExtractor.SequenceInformation sequenceInfo, Gff3ImportResult result) {
        this.inputSequenceFilter = inputSequenceFilter;
        this.sequenceInfo = sequenceInfo;
        this.result = result;
    }
    
    /** 
     * Parse a line to a Gff3Feature instance.
     * @param line non-empty string that is known to not start with '#'
     * @param lineNumber the number of the line, used in warnings and errors
     * @return the feature, or null if its sequence is not included by the input sequence filter
     */
    public Gff3Feature getFeatureFromLine(String line, int lineNumber) throws ParseException {
        //-------------------------------------------------------------
        //Assume at this point that any comment lines and empty lines have been filtered away
        //-------------------------------------------------------------
        final Gff3FeatureBuilder featureBuilder = Gff3FeatureBuilder.create();
        // Splits on tabs only, so a line with 8 or 10 fields, for example from a missing or extra
        // tab, fails the count check below.
        List<String> columns = StringTools.splitAsList(line, '\t');
        
        //-------------------------------------------------------------
        //The number of columns should be exactly 9
        //-------------------------------------------------------------
        if (columns.size() != 9) {
            throw new ParseException("has wrong number of columns", lineNumber, line);
        }

        //-------------------------------------------------------------
        //Sequence id is the 1st column of the 9 columns.
        //-------------------------------------------------------------
        final String sequenceId = GffTools.getValueOrNullIfUndefined(GffTools.decodeString(columns.get(0)));
        if (sequenceId == null) {
            throw new ParseException("has no sequence id", lineNumber, line);
        }
        // The filter is checked before any other column is validated, so a line on an excluded
        // sequence returns null even if its later columns are malformed.
        if (!inputSequenceFilter.doesInclude(sequenceId)) {
            result.skippedFeature(sequenceId);
            return null;
        }

        featureBuilder.withSequenceId(sequenceId);

        //-------------------------------------------------------------
        //Type is the 3rd column of the 9 columns
        //-------------------------------------------------------------
        final String type = GffTools.getValueOrNullIfUndefined(GffTools.decodeString(columns.get(2)));
        // A type that is null after the undefined-value check, or empty, aborts the line, so every
        // built feature has a non-empty type.
        if (Null.isEmpty(type)) {
            throw new ParseException("has no type", lineNumber, line);
        }
        featureBuilder.withType(type);
        //-------------------------------------------------------------
        //Source is the 2nd column of the 9 columns
        //-------------------------------------------------------------
        final String source = GffTools.getValueOrNullIfUndefined(GffTools.decodeString(columns.get(1)));
        featureBuilder.withSource(source);

        //-------------------------------------------------------------
        //Start and end are the 4th and 5th columns among the 9 columns.
        //They need to be checked to be integers.
        //-------------------------------------------------------------
        final String startString = GffTools.getValueOrNullIfUndefined(columns.get(3).trim());
        final String endString = GffTools.getValueOrNullIfUndefined(columns.get(4).trim());
        final int start;
        final int end;

        // Start and end are only trimmed, not decoded, before Integer.parseInt; a value such as
        // 1.5, or one beyond the int range, ends in the NumberFormatException branch.
        if (startString == null) {
            throw new ParseException("has no start", lineNumber, line);
        }
        if (endString == null) {
            throw new ParseException("has no end", lineNumber, line);
        }

        try {
            start = Integer.parseInt(startString);
            end = Integer.parseInt(endString);
        } catch (NumberFormatException e) {
            throw new ParseException("has start or end that is not an integer", lineNumber, line);
        }
        // Equal start and end are accepted, so a one-base feature such as 100..100 passes.
        if (start > end) {
            throw new ParseException("has start greater than end", lineNumber, line);
        }

        // Example with a sequence length of 1000: start 990 with end 1010 passes only when the
        // sequence is circular, whereas start 1001 fails in every case.
        final int seqLength = sequenceInfo.getLength(sequenceId);
        if (start > seqLength) {
            throw new ParseException("has start greater than " + seqLength + " which is the length of the chromosome", lineNumber, line);
        } else if (end > seqLength && !sequenceInfo.isCircular(sequenceId)) {
            throw new ParseException("has end greater than " + seqLength + " which is the length of the chromosome, and the chromosome is not circular", lineNumber, line);
        }
        featureBuilder.withStart(start);
        featureBuilder.withEnd(end);
        //-------------------------------------------------------------
        //Score is the 6th column among the 9 columns
        //-------------------------------------------------------------
        final String scoreString = GffTools.getValueOrNullIfUndefined(columns.get(5).trim());
        // Score stays null when the column is undefined or does not match the double pattern; a
        // non-matching value adds only a warning.
        Double score = null;
        if (Null.notNull(scoreString)) {
            if (StringTools.JAVA_DOUBLE_PATTERN.matcher(scoreString).matches()) {
                score = Double.valueOf(scoreString);
            } else {
                result.nonIntegerScoreIgnored(lineNumber, line);
            }
        }
        featureBuilder.withScore(score);
        //-------------------------------------------------------------
        //Phase is the 8th column among the 9 columns
        //-------------------------------------------------------------
        final String phaseString = GffTools.getValueOrNullIfUndefined(columns.get(7).trim());
        // A phase outside 0 to 2, such as 3, is reported and set back to null. A non-numeric phase
        // leaves phase null because the assignment never completes.
        Integer phase = null;
        if (Null.notNull(phaseString)) {
            try {
                phase = Integer.valueOf(phaseString);
                if (phase < 0 || phase > 2) {
                    result.invalidPhaseValueIgnored(lineNumber, line);
                    phase = null;
                }
            } catch (NumberFormatException e) {
                result.nonIntegerPhaseIgnored(lineNumber, line);
            }
        } else {
            // A missing phase is reported only for features whose type equals the CDS constant;
            // other types take a null phase without a warning.
            if (Null.notNull(type)) {
                if (type.equals(FeatureTypes.CDS)) {
                    result.cdsWithNoPhaseIgnored(lineNumber, line);
                } 
            }
        }
        featureBuilder.withPhase(phase);
        //----------------------------------------------
        //Strand is the 7th column among the 9 columns
        //----------------------------------------------
        final String strandString = GffTools.getValueOrNullIfUndefined(columns.get(6).trim());
        Region.Strand strand;
        // A null result from fromShortString is replaced by UNDEFINED, so the builder never
        // receives a null strand.
        strand = Region.Strand.fromShortString(strandString);
        if (strand == null) {
            strand = Region.Strand.UNDEFINED;
        }
        featureBuilder.withStrand(strand);

        //-------------------------------------------------------------
        //Attributes from the 9th column
        //-------------------------------------------------------------
        final String attributesString = GffTools.getValueOrNullIfUndefined(columns.get(8));
        // Attributes are parsed after start and end are in the builder, because
        // Is_zero_length_insertion reads them and may change start.
        parseAttributes(attributesString, featureBuilder, lineNumber, line);

        return featureBuilder.finish();
    }
    
    /**
     * An undefined ninth column yields no attributes. Otherwise entries are split on semicolons,
     * trimmed and parsed in file order, which matters for tags where the first occurrence wins,
     * such as Name.
     */
    private void parseAttributes(String attributeString, Gff3FeatureBuilder featureBuilder, int lineNumber, String line) throws ParseException {
        List<String> attributes;
        //-------------------------------------------------------------
        //Parse attributes from last column, if any are defined
        //-------------------------------------------------------------
        attributes = attributeString != null 
                        ? StringTools.splitAsListAndTrimEntries(attributeString, ';')
                        : Collections.<String>emptyList();
        for (String attribute : attributes) {
            parseAttribute(attribute, featureBuilder, lineNumber, line);
        }
    }
    
    private void parseAttribute(String attribute, Gff3FeatureBuilder featureBuilder, int lineNumber, String line) throws ParseException {

        //Tag and values are separated by the first '='
        int indexOfFirstTagValueDelimiter = attribute.indexOf('=');
        if (indexOfFirstTagValueDelimiter < 0) {
            //Attributes without a tag-value delimiter are ignored with a warning
            result.attributeWithNoTagValueDelimiterIgnored(lineNumber, line);
            return;
        }
        // Only the first '=' separates tag from values, so ID=a=b gives tag ID and value a=b.
        String tag = GffTools.decodeString(attribute.substring(0, indexOfFirstTagValueDelimiter).trim());
        String valuesString = attribute.substring(indexOfFirstTagValueDelimiter + 1, attribute.length()).trim();
        // Values are split on commas before decoding, so a comma that appears only after decoding
        // stays inside one value; Alias=a,b gives values [a, b].
        List<String> values = StringTools.splitAsListAndTrimEntries(valuesString, ',');
        values = GffTools.decodeStrings(values);

        // The builder decides how the tag is used; a repeated or multi-valued ID throws a
        // ParseException that propagates out of getFeatureFromLine.
        featureBuilder.withAttribute(tag, values, result, lineNumber, line);
    }
}
