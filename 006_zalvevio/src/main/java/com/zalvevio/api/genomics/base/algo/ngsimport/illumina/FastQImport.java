package com.zalvevio.api.genomics.base.algo.ngsimport.illumina;

import com.zalvevio.api.base.algo.ngsimport.NgsImportAlgo;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.base.math.misc.SingleReference;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.IlluminaNgsImportParams;
import com.zalvevio.api.clc.util.umi.BarcodeTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.genomics.base.algo.ngsimport.LineReader;

import htsjdk.samtools.fastq.FastqReader;
import htsjdk.samtools.fastq.FastqRecord;
import htsjdk.samtools.util.BufferedLineReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads FASTQ records one at a time from a LineReader and inspects read headers for UMIs and
 * CASAVA 1.8 filter flags.
 */
public class FastQImport {

    static final char[] EXCLUDE_CHARS = new char[] { '.', '~' };
    static final char[] VALID_CHARS = "ACGTURYSWKMBDHVN".toCharArray();

    @SuppressWarnings("WeakerAccess")
    public static final String PLUGIN_GROUP = "progene";

    private static final SequenceFactory FACTORY = FactoryManager.getInstance().getSequenceFactory();

    /**
     * Shared holder for the overload that does not ask for the read name; every call through that
     * overload overwrites it, and nothing here reads it back.
     */
    private static final SingleReference<String> UNUSED_READ_NAME = SingleReference.withNull();

    /**
     * Same as the five-argument form, but the read name goes to the shared unused holder.
     */
    public static BasicSequence getSingleSequence(LineReader reader, String name,
                                                  SingleLong bc, FastQImportSettings settings) throws ParseException, InterruptedException {
        return getSingleSequence(reader, name, bc, UNUSED_READ_NAME, settings);
    }

    public static BasicSequence getSingleSequence(LineReader reader, String name,
                                                  SingleLong bc, SingleReference<String> readName, FastQImportSettings settings) throws ParseException, InterruptedException {

        try {
            BasicSequence bs = null;

            // states: reading name/description / reading data / reading separator / reading seq. quality score

            boolean isDescription = true; // false: sequence
            boolean isSequence = true; // false: seq. quality score
            boolean filterRead = false;

            String seq = "";
            String seqname = "";
            String umi = null;

            // Counts the lines of the current record; the loop ends after the fourth, the quality
            // line.
            int seqCompleteCounter = 0;

            String textLine;

            textLine = reader.readLine();
            if (textLine == null)
                return null;
            bc.n += textLine.length() + 1;

            // skip empty lines and comment lines
            while ((textLine.length() == 0) || (textLine.charAt(0) == '#')) {
                textLine = reader.readLine();
                if (textLine == null)
                    return null;
                bc.n += textLine.length() + 1;
            }

            boolean prevLineFirstLine = false;
            while (true) {
                // A '+' straight after the header means the sequence line is empty; reading stops
                // with bs still null, and the empty quality line left behind is skipped as blank
                // by the next call.
                if (textLine.startsWith("+") && prevLineFirstLine)
                    break;

                prevLineFirstLine = textLine.startsWith("@");
                if ((isDescription) && (isSequence)) {
                    // Drops the first character, the '@'; the skip loop above guarantees the line
                    // is not empty.
                    String readNameFromFile = textLine.substring(1);
                    // make the read name available to the caller
                    readName.r = readNameFromFile;
                    // With discardNames the sequence gets a null name, but readName still receives
                    // the name.
                    seqname = settings.getDiscardNames() ? null : readNameFromFile;

                    if (settings.getAddUMIs()) {
                        // also get a possible UMI from the read name
                        umi = getUMIFromReadHeaderIfPresent(textLine);
                    }
                    isDescription = false;
                    // Filtered reads still consume all four lines, so the reader stays on record
                    // boundaries.
                    filterRead = settings.getFilter() && shouldFilterCasave18ReadName(textLine);
                } else if ((!isDescription) && (isSequence)) {
                    seq = textLine;
                    isDescription = true;
                    isSequence = false;
                } else if ((isDescription) && (!isSequence)) {
                    // Separator line; its content is ignored.
                    isDescription = false;
                } else if ((!isDescription) && (!isSequence)) {
                    if (!filterRead) {
                        IlluminaNgsImportParams.QualityScoreType qualScoreType = settings.getQualScoreType();
                        QualityScores qs = NgsImportHelper.getSolexaQualityScoresFromString(textLine.trim(), qualScoreType);

                        // Trimming happens only when the score type supports it and the setting
                        // asks for it.
                        if (qualScoreType.willTrim() && settings.getTrim()) {
                            if (qs == null) {
                                throw new ParseException("Could not interpret the quality score: " + textLine.trim(), 0);
                            }
                            // trim quality scores
                            DoubleInt bounds = qualScoreType.trim(qs.getConfidence());
                            // Example: 100 scores with bounds (5, 90) keep 85 bases, positions 5
                            // to 89 of both sequence and scores.
                            int len = bounds.n2 - bounds.n1;
                            // If trimming leaves no bases, no sequence is created and the record
                            // yields null.
                            if (len > 0) {
                                if (len != qs.getNrOfBases()) {
                                    seq = seq.substring(bounds.n1, bounds.n2);
                                    final byte[] qstrimmed = new byte[len];
                                    System.arraycopy(qs.getConfidence(), bounds.n1, qstrimmed, 0, len);
                                    qs = new QualityScores(qstrimmed);
                                }
                                bs = FACTORY.createBasicSequence(seqname, seq, AlphabetTools.DNATYPE);
                                // In this branch invalid bases are replaced only when quality
                                // scores are kept.
                                if (!settings.getDiscardQuals()) {
                                    // A shorter result means the factory dropped characters
                                    // outside the DNA alphabet; rebuilding with those replaced by
                                    // N lines bases and scores up again.
                                    if (bs.getLength() != seq.length()) {
                                        seq = cleanupInvalidBases(seq);
                                        bs = FACTORY.createBasicSequence(
                                                seqname, cleanupInvalidBases(seq), AlphabetTools.DNATYPE);
                                    }
                                    // Scores are attached only when the counts match; otherwise
                                    // the read is kept without scores.
                                    if (qs.getNrOfBases() == bs.getLength()) {
                                        TraceDataTools.addQualityScores(bs, qs);
                                    }
                                }
                            }
                        } else {

                            if (qs == null) {
                                throw new ParseException(
                                        "Could not interpret the quality score: " + textLine.trim(), 0);
                            }
                            bs = FACTORY.createBasicSequence(seqname, seq, AlphabetTools.DNATYPE);
                            if (bs.getLength() != seq.length()) {
                                // The sequence contains characters that are not
                                // in the alphabet; replace them by N and try again.
                                seq = cleanupInvalidBases(seq);
                                bs = FACTORY.createBasicSequence(
                                        seqname, cleanupInvalidBases(seq), AlphabetTools.DNATYPE);

                            }
                            if ((!settings.getDiscardQuals()) && (bs.getLength() == qs.getNrOfBases())) {
                                TraceDataTools.addQualityScores(bs, qs);
                            }
                        }
                    }
                    isDescription = true;
                    isSequence = true;
                }

                seqCompleteCounter += 1;

                if (seqCompleteCounter == 4) {
                    break;
                }

                textLine = reader.readLine();
                if (textLine == null) {
                    // Input ending inside a record is an error, unlike input ending before a
                    // header.
                    throw new ParseException("Unexpected end of file", 0);
                }
                bc.n += textLine.length() + 1;
            }
            // The UMI is attached only when a sequence was created.
            if (bs != null && umi != null) {
                BarcodeTools.setBarcode(bs, AlphabetTools.convertToDnaBytes(umi), null);
            }

            return bs;
        } catch (final IndexOutOfBoundsException iobe) {
            // Index errors, such as trimming bounds beyond the sequence length, are reported as a
            // possible mismatch of sequence and quality files.
            throw new ParseException("A sequence could not be parsed in " + name + ". " +
                    "This might be the case due to an invalid selection of sequence and quality " +
                    "score file(s). Please make sure you chose the appropriate " +
                    "pair(s) and try again!" +
                    Platform.getLineSeparator() + Platform.getLineSeparator() +
                    "Error message:" + Platform.getLineSeparator() + iobe.getMessage(),
                    0);
        } catch (final Exception ex) {
            // Interruption is passed on as an InterruptedException; every other failure, including
            // the ParseExceptions thrown above, is rewrapped with the generic message.
            if (ex instanceof InterruptedException) {
                throw new InterruptedException();
            }
            throw new ParseException(NgsImportAlgo.getUnexpectedError(name, false) +
                    Platform.getLineSeparator() + Platform.getLineSeparator() +
                    "Error message:" + Platform.getLineSeparator() + ex.getMessage(),
                    0);
        }
    }

    /**
     * Extract a UMI from the read name part of a read header if it is present.
     * The read header has to consist of exactly two space separated parts. The UMI is the last
     * colon or underscore separated field of the first part and has to consist of A, C, G, T and N,
     * optionally split by a single +. For instance:
     * <p/>
     * @Sequence_1_1:ACGT+ACGT 1
     * or
     * @Sequence_2_1_AAGT+A 1
     */
    private static String getUMIFromReadHeaderIfPresent(String readHeader) {
        // StringUtils.split merges runs of spaces, so "a  b" still counts as two parts.
        String[] splitOnSpaceArray = StringUtils.split(readHeader.trim(), " ");
        if (splitOnSpaceArray.length != 2) {
            return null;
        }
        //Check after colon UMI => @Sequence_1_1:ACG+TTT 1
        String[] splitOnColonArray = StringUtils.split(splitOnSpaceArray[0], ":");
        // Without a colon this is the whole first part, still carrying the leading '@', which
        // fails the check; "@Sequence_2_1_AAGT+A" then yields "AAGTA" from the underscore
        // fallback.
        String possibleUMI = splitOnColonArray[splitOnColonArray.length - 1];

        if (isValidUMI(possibleUMI)) {
            // "ACGT+ACGT" becomes "ACGTACGT"; letter case is kept.
            return possibleUMI.replace("+", "");
        }

        //Fallback & check after underscore UMI => @Sequence_1_1_ACG+TTT 1
        String[] splitOnUnderscoreArray = StringUtils.split(splitOnSpaceArray[0], "_");
        possibleUMI = splitOnUnderscoreArray[splitOnUnderscoreArray.length - 1];

        if (isValidUMI(possibleUMI)) {
            return possibleUMI.replace("+", "");
        } else {
            return null;
        }
    }

    /**
     *
     * @return true if the string consists of zero or one + sign and any number of A/C/G/T/N - case insensitive.
     */
    private static boolean isValidUMI(String umi) {
        // An empty string or a lone '+' passes and gives an empty UMI.
        boolean seenPlus = false;
        for (char c : umi.toCharArray()) {
            if (c == '+') {
                if (seenPlus) {
                    return false;
                } else {
                    seenPlus = true;
                }
            } else {
                char uc = Character.toUpperCase(c);
                if (! (uc == 'A' || uc == 'C' || uc == 'G' || uc == 'T' || uc == 'N')) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Any failure to open or parse the file counts as no UMI.
     */
    public static boolean firstReadHeaderContainsUMI(File fastqFile) {

        try (InputStream inputStream = FileUtil.getInputStream(fastqFile);
             FastqReader reader = new FastqReader(new BufferedLineReader(inputStream))) {
            return firstReadHeaderContainsUMI(reader);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only the first record of each file is checked; an empty collection returns true, and a file
     * without records returns false.
     */
    public static boolean firstReadHeaderInAllFilesContainsUMI(Collection<File> fastqFiles) {
        for (File fastqFile : fastqFiles) {
            try (InputStream inputStream = FileUtil.getInputStream(fastqFile);
                 FastqReader reader = new FastqReader(new BufferedLineReader(inputStream))) {
                if (!firstReadHeaderContainsUMI(reader)) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any parse failure counts as no UMI.
     */
    public static boolean firstReadHeaderContainsUMI(BufferedReader br) {

        try (FastqReader reader = new FastqReader(br)) {
            return firstReadHeaderContainsUMI(reader);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean firstReadHeaderContainsUMI(FastqReader reader) {
        if (reader.hasNext()) {
            FastqRecord firstRead = reader.next();
            String readHeader = firstRead.getReadName();
            if (readHeader != null) {
                String umi = getUMIFromReadHeaderIfPresent(readHeader);
                return umi != null;
            }
        }
        return false;
    }

    /**
     * Upper-cases and replaces every character outside VALID_CHARS with N, e.g. "acgx." becomes
     * "ACGNN"; applying it twice gives the same result.
     */
    private static String cleanupInvalidBases(String seq) {
        seq = seq.toUpperCase();
        for (char c : seq.toCharArray()) {
            if (ArrayTools.indexOf(VALID_CHARS, c) == -1) {
                seq = seq.replace(c, 'N');
            }
        }
        return seq;

    }


    /**
     * If the line is a fastq head line from CASAVA v1.8 and this line marks the read to be
     * filtered out this method returns true. It relies on perking the whitespace following the
     * first set of alphanumeric characters, and the first ':' then the following character
     * that is assumed to be 'Y' or 'N'. If the 'Y' (yes) is encountered, the read is filtered.
     * <br/>
     *
     * If the files conform to specifications the first part of the file should look like:<br/>
     * @1:N:0:CGTACG
     */
    public static boolean shouldFilterCasave18ReadName(String textLine) {
        // Example "@r1 1:Y:0:ACGT": the character after the first colon following the space is
        // 'Y', so the read is filtered. A line without a space, a second space before that colon,
        // or a colon ending the line gives false.
        boolean spacefound = false;
        boolean colonfound = false;
        for (char c : textLine.toCharArray()) {
            // All present, look for 'y' or 'Y' then return.
            if (spacefound && colonfound) {
                return (c == 'y' || c == 'Y');
            }
            // look for colon if space was just found,
            // if a second colon is found after a space
            // the assumption is this is not a casava v1.8 format.
            if (spacefound && c == ':') {
                if (colonfound) {
                    return false;
                }
                colonfound = true;
            }
            // Found a space if this is the second space return
            if (c == ' ') {
                if (spacefound) {
                    return false;
                }
                spacefound = true;
            }
        }
        return false;
    }
}
