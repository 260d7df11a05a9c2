/*
 * Parses FASTA text from a Reader and pushes each record to a SequenceConsumer as a start signal,
 * a name, an optional description and symbol chunks, and it can also write nothing back. The
 * static parse overloads set the consumer's alphabet, build a reader over a BoundedReader and run
 * getAll, which skips leading text, then alternates between header handling and sequence-line
 * loops until input ends. Header lines are split into name and description by parseNameAndDesc,
 * which relies on hasFastaHeader and count. When an Activity is given, it is polled for stop
 * requests on every line and receives sequence counts and a progress fraction.
 */
package com.zalvevio.api.clc.io.parser;

import com.zalvevio.api.base.io.BoundedReader;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.io.IOException;
import java.io.Reader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FastaReader {
    /**
     * Each readBoundedLine call returns at most this many characters, so longer lines arrive in
     * several pieces; header lines are completed and skipped lines are drained for that reason.
     */
    private static final int BUFFER_SIZE = 1024;
    private static final Pattern WHITE_SPACE_PATTERN = Pattern.compile("\\s+");

    private static final String GAP_PATTERN_STRING = "-";
    private static final Pattern GAP_PATTERN = Pattern.compile(GAP_PATTERN_STRING);

    /**
     * Headers shaped like "> NAME = seq7" skip the separator parsing; the remove pattern strips
     * the first such prefix, giving the name "seq7" and no description.
     */
    private static final Pattern NAME_ID_PATTERN = Pattern.compile(">\\s+NAME\\s+[=].*");
    private static final Pattern NAME_ID_REMOVE_PATTERN = Pattern.compile(">\\s+NAME\\s+[=]\\s+");


    private BoundedReader boundedReader;
    private NumberFormat nf = NumberFormat.getIntegerInstance();


    /**
     * Prefixes of BLAST-style database identifiers; when a header starts with one, its '|'
     * characters are treated as part of the name rather than as a name/description separator.
     */
    private static final String[] BLAST_HEADERS = {
            "gb|", "emb|", "dbj|", "sp|", "pir|", "prf|", "gb|", "sp|", "pdb|", "pat|", "bbs|", "gnl|", "ref|", "lcl|", "gi|"
    };

    /**
     * Supplies a ProgressMeasurer so stop checks run, but an InterruptedException just ends
     * parsing quietly, leaving the consumer with the records consumed so far.
     */
    public static void parse(Reader reader, SequenceConsumer sc)
            throws IOException, ParseException {

        try {
            parse(reader, null, sc, new ProgressMeasurer());
        } catch (InterruptedException e) {
            // fail silently
        }
    }

    public static void parse(Reader reader, SequenceConsumer sc, long expectedLength)
            throws IOException, ParseException, InterruptedException {

        parse(reader, null, sc, new ProgressMeasurer(), expectedLength);
    }

    public static void parse(Reader reader, Alphabet alphabet, SequenceConsumer sc)
            throws IOException, ParseException, InterruptedException {

        FastaReader.parse(reader, alphabet, sc, null);
    }

    public static void parse(Reader reader, Alphabet alphabet, SequenceConsumer sc, long expectedLength)
            throws IOException, ParseException, InterruptedException {

        FastaReader.parse(reader, alphabet, sc, null, expectedLength);
    }


    public static void parse(Reader reader, SequenceConsumer sc, Activity activity)
            throws IOException, ParseException, InterruptedException {

        FastaReader.parse(reader, null, sc, activity);
    }

    public static void parse(Reader reader, SequenceConsumer sc, Activity activity, long expectedLength)
            throws IOException, ParseException, InterruptedException {

        FastaReader.parse(reader, null, sc, activity, expectedLength);
    }

    /**
     * The alphabet reaches the consumer before any input is read and may be null; an
     * expectedLength of -1 means unknown length, so no progress fraction is set.
     */
    public static void parse(Reader reader, Alphabet alphabet, SequenceConsumer sc, Activity activity)
            throws IOException, ParseException, InterruptedException {

        sc.setAlphabet(alphabet);
        new FastaReader(reader).getAll(sc, activity, -1);
    }

    public static void parse(Reader reader, Alphabet alphabet, SequenceConsumer sc, Activity activity, long expectedLength)
            throws IOException, ParseException, InterruptedException {

        sc.setAlphabet(alphabet);
        new FastaReader(reader).getAll(sc, activity, expectedLength);
    }


    private FastaReader(Reader reader) {
        boundedReader = new BoundedReader(reader, BUFFER_SIZE);
    }


    private void getAll(SequenceConsumer sc, Activity activity, long expectedLength)
            throws IOException, ParseException, InterruptedException {

        long numRead=0;
        int numSequences=0;


        // On empty input this is null, both loops are skipped and nothing is consumed, without an
        // exception.
        String line = boundedReader.readBoundedLine();

        /*
        * Seek until first sequence
        */
        while(line!=null){
            if(activity!=null){
                activity.checkStop();
            }
            if(line.startsWith(">")){
                break;
            }
            while(boundedReader.isPartialLine()){
                line = boundedReader.readBoundedLine();
            }
            line = boundedReader.readBoundedLine();
            if(line==null){
                throw new ParseException("Unexpected end of file", 0);
            }
            numRead += line.length();
        }

        boolean alreadyFoundFirstHeader=false;
        // Set once a second header appears; after that, any '-' in a sequence line is an error,
        // while gaps in the first record are only stripped.
        boolean foundMixedGapInterleavedFormat=false;
        double lastProgress=0;
        while(line!=null){
            numRead += line.length();
            if(activity!=null){
                activity.checkStop();
            }

            if(line.startsWith(">")){
                // Appends the rest of an over-long header so the name parsing below sees the whole
                // line.
                if(boundedReader.isPartialLine()){
                    line += boundedReader.readLine();
                }
                if(alreadyFoundFirstHeader){
                    foundMixedGapInterleavedFormat = true;
                }
                alreadyFoundFirstHeader=true;
                // Runs before startConsumingSequence, so it counts the record that this header
                // ends, not the one it begins.
                numSequences = reportProgressAndCheckIfSequenceHasEnded(numSequences, sc, activity, expectedLength, (double)numRead/expectedLength);

                String name, description = null;

                Matcher nameIdMatcher = NAME_ID_PATTERN.matcher(line);
                if (nameIdMatcher.find()) {
                    name = NAME_ID_REMOVE_PATTERN.matcher(line).replaceFirst("");
                } else {
                    Pair<String, String> nad = parseNameAndDesc(line);
                    name = nad.left();
                    description = nad.right();

                }

                // Each record is opened before its name is given; the name is trimmed, and a null
                // description is not passed on.
                sc.startConsumingSequence();
                sc.consumeName(name.trim());
                if(description != null){
                    sc.consumeDescription( description );
                }
                line = boundedReader.readBoundedLine();
                continue;

            } else if(line.startsWith(";")){
                while(boundedReader.isPartialLine()){
                    line = boundedReader.readBoundedLine();
                }
                line = boundedReader.readBoundedLine();
                continue;
            } else if(!alreadyFoundFirstHeader){
                throw new ParseException("Missing '>' symbol!", boundedReader.getLineNumber());
            }

            // Reads sequence lines until the next header or end of input, so one record may span
            // any number of lines.
            while(line != null && !line.startsWith(">")){
                if(activity!=null){
                    activity.checkStop();
                }

                if(line.startsWith(";")){
                    while(boundedReader.isPartialLine()){
                        line = boundedReader.readBoundedLine();
                    }
                    line = boundedReader.readBoundedLine();
                    continue;
                }

                // All whitespace is removed, so "AC GT\t" becomes "ACGT" before the gap check.
                line = WHITE_SPACE_PATTERN.matcher(line).replaceAll("");
                if(foundMixedGapInterleavedFormat && line.contains(GAP_PATTERN_STRING)){
                    throw new ParseException("Found GAP in Fasta format. Use Fasta Alignment importer.", boundedReader.getLineNumber());
                }
                // Gaps are stripped, so "AC-GT" is consumed as "ACGT".
                sc.consumeSymbols(GAP_PATTERN.matcher(line).replaceAll(""));

                line = boundedReader.readBoundedLine();
            }
        }


    }

    // Counts sequences only while an activity is present and a sequence is being consumed; returns the updated count.
    private int reportProgressAndCheckIfSequenceHasEnded(int numSequences, SequenceConsumer sc, Activity activity, long expectedLength, double progress) {
        if(activity != null && sc.isConsumingSequence()) {
            numSequences++;
            // Reports every count below 1000, then only multiples of 1024: 999 is reported, 1000
            // to 1023 are not, and 1024 is.
            boolean atReportingPoint = numSequences < 1000 || ( (numSequences & 1023) == 0);
            if( atReportingPoint) {
                activity.setCurrentActivity(StringTools.getCountString(numSequences, "sequence", nf) + " read");
                // Progress is characters read divided by expectedLength, for example 500 of 2000
                // gives 0.25.
                if(expectedLength != -1){
                    activity.setProgress(
                                (double)progress
                    );
                }
            }

        }
        return numSequences;
    }


    /**
     * The line must be non-empty after trimming, since its first character, normally '>', is
     * dropped. For example, ">seq1 some text" gives "seq1" and "some text"; ">abc|def" gives "abc"
     * and "def"; ">gb|AB123| human" gives "gb|AB123|" and "human".
     */
    public static Pair<String, String> parseNameAndDesc(String line) {

        String name;
        String desc = null;

        String lineWithoutLChar = line.trim().substring(1).trim();

        boolean twoSeperators = count(lineWithoutLChar, "|", 2);
        boolean oneSeparator = lineWithoutLChar.contains("|");

        // A BLAST prefix cancels the single-separator split, so ">gi|123 x" is split at the first
        // space instead: "gi|123" and "x".
        if (hasFastaHeader(line) && oneSeparator) {
            oneSeparator = false;
        }

        // With a BLAST prefix and three or more '|', the space split applies: ">gi|1|ref|NM_1| d"
        // gives "gi|1|ref|NM_1|" and "d".
        if (hasFastaHeader(line) && twoSeperators) {
            if (count(lineWithoutLChar, "|", 3)) {
                twoSeperators = false;
            }
        }


        if (twoSeperators) {
            // In the two-separator case, the name keeps everything up to and including the last
            // '|'.
            name = lineWithoutLChar.substring(0, lineWithoutLChar.lastIndexOf("|")+1).trim();
            desc = lineWithoutLChar.substring(lineWithoutLChar.lastIndexOf("|")+1).trim();
        } else if(oneSeparator) {
            name = lineWithoutLChar.substring(0, lineWithoutLChar.lastIndexOf("|")).trim();
            // A header such as ">|def" would otherwise produce an empty name, so "|" is used as
            // the name.
            if(name.trim().equals("")) {
                name = "|";
            }
            desc = lineWithoutLChar.substring(lineWithoutLChar.lastIndexOf("|")+1).trim();
        } else {
            int i = lineWithoutLChar.indexOf(" ");
            if(i!=-1){
                name = lineWithoutLChar.substring(0, i).trim();
                desc = lineWithoutLChar.substring(i+1).trim();
            } else {
                name = lineWithoutLChar;
            }
        }


        // An empty or blank description is returned as null, so the reader does not pass it to the
        // consumer.
        if(desc != null && desc.trim().equals("")) {
            desc = null;
        }

        return Pair.of(name, desc);
    }

    /**
     * Checks only the text after the first character of the trimmed line, matching how
     * parseNameAndDesc strips the '>'.
     */
    private static boolean hasFastaHeader(String line) {
        String lineWithoutLChar = line.trim().substring(1).trim();
        for (String header : BLAST_HEADERS) {
            if(lineWithoutLChar.startsWith(header)) {
                return true;
            }
        }
        return false;

    }

    /**
     * Returns true when findText occurs at least repeat times without overlap, searching after
     * each hit: "a|b|c" with "|" is true for 2 and false for 3. A repeat of zero gives true and a
     * negative repeat gives false.
     */
    private static boolean count(String srcText, String findText, int repeat) {
        int index;
        String remaingText = srcText;

        while (repeat > 0) {
            if ((index = remaingText.indexOf(findText)) == -1) {
                return false;
            }
            remaingText = remaingText.substring(index + findText.length());
            repeat--;
        }

        if (repeat == 0) return true;

        return false;
    }
}
