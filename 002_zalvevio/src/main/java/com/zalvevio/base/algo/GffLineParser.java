/*
 * Turns one tab-separated, nine-column feature line into a VariantRecord. parseLine checks the
 * columns in a fixed order and throws LineParseException for problems that make the line unusable.
 * Recoverable problems are recorded in the shared ParseResult and leave that field null, and lines
 * whose sequence the filter excludes return null. The attribute column is split on semicolons,
 * each item on its first equals sign and its values on commas, and only then percent-decoded
 * before FeatureBuilder.addAttribute routes it. The sequence info supplies each sequence's length
 * and circularity for the coordinate checks.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

final class GffLineParser {
    public GffLineParser(Filter<String> sequenceFilter, GffReader.ChromosomeSource sequenceInfo, ParseResult featureStore) {
        this.sequenceFilter = sequenceFilter;
        this.sequenceInfo = sequenceInfo;
        this.featureStore = featureStore;
    }

    /**
     * Columns by position are: 0 sequence id, 1 source, 2 type, 3 start, 4 end, 5 score, 6 strand,
     * 7 phase and 8 attributes. A fresh builder per call means no field carries over from one line
     * to the next.
     */
    public VariantRecord parseLine(String line, int lineNumber) throws LineParseException {
        FeatureBuilder builder = FeatureBuilder.create();
        List columns = StringTools.splitAsList(line, '\t');
        String seqId;
        String type;
        if (columns.size() != 9) {
            throw new LineParseException("has wrong number of columns", lineNumber, line);
        } else {
            // Only the exact text "." counts as missing. The sequence id is decoded but not
            // trimmed, so any surrounding spaces stay part of it.
            seqId = nullIfDot(percentDecode((String) columns.get(0)));
            if (seqId == null) {
                throw new LineParseException("has no sequence id", lineNumber, line);
            } else if (!this.sequenceFilter.doesInclude(seqId)) {
                this.featureStore.countIgnoredSequence(seqId);
                return null;
            } else {
                builder.setSeqId(seqId);
                type = nullIfDot(percentDecode((String) columns.get(2)));
                if (Null.isEmpty(type)) {
                    throw new LineParseException("has no type", lineNumber, line);
                } else {
                    builder.setType(type);
                    builder.setSource(nullIfDot(percentDecode((String) columns.get(1))));
                    String start = nullIfDot(((String) columns.get(3)).trim());
                    String end = nullIfDot(((String) columns.get(4)).trim());
                    if (start == null) {
                        throw new LineParseException("has no start", lineNumber, line);
                    } else if (end == null) {
                        throw new LineParseException("has no end", lineNumber, line);
                    } else {
                        int startValue;
                        int endValue;
                        try {
                            startValue = Integer.parseInt(start);
                            endValue = Integer.parseInt(end);
                        } catch (NumberFormatException e) {
                            throw new LineParseException("has start or end that is not an integer", lineNumber, line);
                        }

                        // Start equal to end passes, which gives a one-base feature.
                        if (startValue > endValue) {
                            throw new LineParseException("has start greater than end", lineNumber, line);
                        } else {
                            // A start beyond the sequence length is always an error, but an end
                            // beyond it is accepted on circular sequences. With length 1000, start
                            // 990 and end 1010 pass only when isCircular returns true.
                            int length = this.sequenceInfo.getLength(seqId);
                            if (startValue > length) {
                                throw new LineParseException("has start greater than " + length + " which is the length of the chromosome", lineNumber, line);
                            } else if (endValue > length && !this.sequenceInfo.isCircular(seqId)) {
                                throw new LineParseException("has end greater than " + length + " which is the length of the chromosome, and the chromosome is not circular", lineNumber, line);
                            } else {
                                builder.setStart(startValue);
                                builder.setEnd(endValue);
                                String scoreText = nullIfDot(((String) columns.get(5)).trim());
                                Double scoreValue = null;
                                // A score that does not match the double pattern is reported and
                                // stored as null instead of rejecting the line.
                                if (Null.notNull(new Object[]{scoreText})) {
                                    if (StringTools.JAVA_DOUBLE_PATTERN.matcher(scoreText).matches()) {
                                        scoreValue = Double.valueOf(scoreText);
                                    } else {
                                        this.featureStore.recordInvalidScore(lineNumber, line);
                                    }
                                }

                                builder.setScore(scoreValue);
                                String phaseText = nullIfDot(((String) columns.get(7)).trim());
                                Integer phaseValue = null;
                                // Phase must be 0, 1 or 2. A value of 3 is reported as out of
                                // range and text such as x as invalid, and both leave the phase
                                // null. A missing phase is reported only for the CDS type.
                                if (Null.notNull(new Object[]{phaseText})) {
                                    try {
                                        phaseValue = Integer.valueOf(phaseText);
                                        if (phaseValue < 0 || phaseValue > 2) {
                                            this.featureStore.recordPhaseOutOfRange(lineNumber, line);
                                            phaseValue = null;
                                        }
                                    } catch (NumberFormatException e) {
                                        this.featureStore.recordInvalidPhase(lineNumber, line);
                                    }
                                } else if (Null.notNull(new Object[]{type}) && type.equals(FeatureTypes.CDS)) {
                                    this.featureStore.recordCdsMissingPhase(lineNumber, line);
                                }

                                builder.setPhase(phaseValue);
                                Region.Strand strandValue = Region.Strand.fromShortString(nullIfDot(((String) columns.get(6)).trim()));
                                // Whenever fromShortString returns null, the strand becomes
                                // UNDEFINED, so the builder never receives a null strand.
                                if (strandValue == null) {
                                    strandValue = Region.Strand.UNDEFINED;
                                }

                                builder.setStrand(strandValue);
                                // A "." attribute column means no attributes. The record is built
                                // only after every attribute has been applied, and an exception
                                // from addAttribute aborts the whole line.
                                this.parseAttributes(nullIfDot((String) columns.get(8)), builder, lineNumber, line);
                                return builder.build();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares the whole string, so " . " with spaces counts as missing only after the caller
     * trims it.
     */
    private static String nullIfDot(String s) {
        return s.equals(".") ? null : s;
    }

    private void parseAttributes(String attributeText, FeatureBuilder builder, int lineNumber, String line) throws LineParseException {

        List<String> items;
        if (attributeText != null) {
            items = StringTools.splitAsListAndTrimEntries(attributeText, ';');
        } else {
            items = Collections.emptyList();
        }

        Iterator iter = items.iterator();

        while (iter.hasNext()) {
            String featureItem = (String) iter.next();
            this.parseAttribute(featureItem, builder, lineNumber, line);
        }

    }

    private void parseAttribute(String text, FeatureBuilder builder, int lineNumber, String line) throws LineParseException {
        // 61 is the character code of '='. Splitting at the first one lets values contain more
        // equals signs: Note=a=b gives id Note and value a=b.
        int equals = text.indexOf(61);
        // An item without an equals sign is reported and skipped without ending the line.
        if (equals < 0) {
            this.featureStore.recordMalformedAttribute(lineNumber, line);
        } else {
            String id = text.substring(0, equals).trim();
            List<String> values = StringTools.splitAsListAndTrimEntries(text.substring(equals + 1, text.length()).trim(), ',');
            // Decoding happens after splitting, so an escaped separator such as %2C or %3B stays
            // inside one value instead of splitting it.
            builder.addAttribute(percentDecode(id), this.decodeAll(values), this.featureStore, lineNumber, line);
        }

    }

    /**
     * Returns a new list in the same order, with one decoded string per input string.
     */
    private List<String> decodeAll(List<String> list) {
        ArrayList decoded = new ArrayList(list.size());
        list.forEach((raw) -> {
            decoded.add(percentDecode(raw));
        });
        return decoded;
    }

    // Decodes %XX escapes; escapes that are not hexadecimal are kept as they are
    static String percentDecode(String encoded) {
        // 37 is the character code of '%'. Text without one is returned as the same object,
        // without being copied.
        int percent = encoded.indexOf(37);
        if (percent < 0) {
            return encoded;
        } else {
            StringBuilder builder = new StringBuilder();
            int start = 0;
            // Only a '%' followed by at least two characters is examined, so a trailing one, as in
            // 50%, is copied literally. a%41b decodes to aAb. a%zzb keeps start at the '%', so
            // that text is copied as it is.
            while (percent >= 0 && percent + 3 <= encoded.length()) {
                builder.append(encoded.substring(start, percent));
                start = percent;
                int indexAfter = percent + 3;
                String hex = encoded.substring(percent + 1, indexAfter);
                if (hexPattern.matcher(hex).matches()) {
                    // Each escape maps to a single char with that code, so consecutive escapes are
                    // not combined into one multi-byte character.
                    int chChoding = Integer.parseUnsignedInt(hex, 16);
                    builder.append((char) chChoding);
                    start = indexAfter;
                }
                // The next search starts after the two examined characters, even when they were
                // not hexadecimal.
                percent = encoded.indexOf(37, indexAfter);
            }

            builder.append(encoded.substring(start, encoded.length()));
            return builder.toString();
        }
    }

    /**
     * Decides which sequence ids are parsed; lines on any other sequence are only counted.
     */
    private final Filter<String> sequenceFilter;
    /**
     * Supplies the length and circularity of each sequence id for the coordinate checks.
     */
    private final GffReader.ChromosomeSource sequenceInfo;
    /**
     * Receives every recoverable problem and ignored-sequence count. The same object is passed on
     * to FeatureBuilder.addAttribute.
     */
    private final ParseResult featureStore;
    /**
     * Matches hexadecimal digits only, and is applied to exactly two characters at a time.
     */
    private static final Pattern hexPattern;

    static {
        hexPattern = Pattern.compile("\\p{XDigit}+");
    }
}
