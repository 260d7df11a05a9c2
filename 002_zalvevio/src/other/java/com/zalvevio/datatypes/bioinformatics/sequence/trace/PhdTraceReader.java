/*
 * Parses a PHD text file into trace data and quality scores. read() walks the file once. It skips
 * to the BEGIN_SEQUENCE line, takes the PHRED_VERSION value from the comment block, then reads one
 * base per line of the DNA block, gathering its letter, confidence and peak position. Both results
 * are returned as a ClcPair and also kept in fields, so toString() can report them along with
 * quality trim bounds.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.api.free.datatypes.ClcPair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.TrimQualityTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class PhdTraceReader {

    private final File f;
    private TraceDataImpl traceData;
    private QualityScores qualityScores;

    PhdTraceReader( File file) {
        this.f = file;
    }

    PhdTraceReader( String filename) {
        this( new File(filename) );
    }

    /**
     * Each call replaces the stored results and closes the reader, if it was opened, in the
     * finally block, ignoring close errors. Malformed base lines surface as IOException. The
     * samples count stays 0, since nothing here reads raw samples.
     */
    ClcPair read () throws FileNotFoundException, IOException {
        traceData = new TraceDataImpl( 1);
        qualityScores = new QualityScores();
        BufferedReader br = null;
        ClcPair result;
        try {
            br = new BufferedReader(new FileReader(this.f));
            String line;

            this.traceData.comments = "";
            this.traceData.samples = 0;

            try {
                // The loop body is empty: it only consumes lines, discarding everything before the
                // BEGIN_SEQUENCE line.
                while (!(line = br.readLine()).startsWith("BEGIN_SEQUENCE")) { }
            } catch (NumberFormatException e) {
                throw e;
            }

            String[] tokens;

            boolean done=false;
            // Comment block, ended by END_COMMENT. The only value kept is the version: the text
            // after the first colon of the PHRED_VERSION line, up to any second colon, trimmed, so
            // "PHRED_VERSION: abc" gives "abc".
            while (!done) {
                line = br.readLine().trim();
                try {
                    if (line.startsWith("BEGIN_COMMENT")) {
                        continue;
                    } else if (line.startsWith("PHRED_VERSION")) {
                        tokens = line.split(":");
                        this.traceData.version = tokens[1].trim();
                    }
                    if (line.startsWith("END_COMMENT")) {
                        done = true;
                        continue;
                    }
                    if (!this.traceData.comments.isEmpty()) {
                        this.traceData.comments = new StringBuilder().append(this.traceData.comments).append(line).append("\n").toString();
                    }
                } catch (NumberFormatException e) {
                    throw e;
                }
            }

            done=false;
            this.traceData.bases = 0;
            List<Byte> confidenceList = new ArrayList<Byte>();
            List<Integer> peakList = new ArrayList<Integer>();
            // DNA block, ended by END_DNA. BEGIN_DNA and blank lines are skipped, and any other
            // line, including one left between END_COMMENT and BEGIN_DNA, is parsed as a base
            // line.
            while (!done) {
                line = br.readLine().trim();
                try {
                    if (line.startsWith("BEGIN_DNA")) {
                        continue;
                    } else if (line.startsWith("END_DNA")) {
                        done = true;
                        continue;
                    }
                } catch (NumberFormatException e) {
                    throw e;
                }
                if (line.length() > 0) {
                    // Fields are split on single spaces. For "c 40 123" the tokens are c, 40 and
                    // 123, giving base 'c', confidence 40 and peak 123. Tokens after the third are
                    // ignored.
                    tokens = line.split(" ");
                    try {
                        if (tokens.length < 3) {
                            throw new IOException("Invalid phd file: illegal line: " + line);
                        }
                    } catch (NumberFormatException e) {
                        throw e;
                    }
                    char ch = tokens[0].charAt(0);
                    try {
                        // Confidence must fit a signed byte, so 200 or a non-number raises
                        // NumberFormatException, rethrown as IOException naming the line. The
                        // letter is appended only after both numbers parse, so the sequence, base
                        // count and both lists stay the same length.
                        byte confidence = Byte.parseByte(tokens[1]);
                        int peak = Integer.parseInt(tokens[2]);
                        this.traceData.bases++;
                        confidenceList.add(confidence);
                        peakList.add(peak);
                    } catch (NumberFormatException e) {
                        throw new IOException("Invalid phd file: illegal number format in line: " + line);
                    }
                    this.traceData.sequence.append(ch);
                }
            }
            byte[] confidence = new byte[confidenceList.size()];
            this.traceData.peaks = new int[confidenceList.size()];
            int i = 0;
            try {
                Iterator iterator = confidenceList.iterator();
                Object next;
                for (; iterator.hasNext(); confidence[(i++)] = ((byte) ((Byte) next).byteValue())) {
                    next = iterator.next();
                }
            } catch (NumberFormatException e) {
                throw e;
            }
            i = 0;
            try {
                Iterator iterator = peakList.iterator();
                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    this.traceData.peaks[(i++)] = ((Integer) next).intValue();
                }
            } catch (NumberFormatException e) {
                throw e;
            }

            // Confidence must be set before toString() runs, because toString() computes trim
            // bounds from it. The resulting text is kept in traceData.toString.
            this.qualityScores.setConfidence(confidence);
            this.qualityScores.checkConfidence();
            this.traceData.toString = toString();
            result = new ClcPair(this.traceData, this.qualityScores);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // closing failures are ignored
                }
            }
        }
        return result;
    }

    /**
     * Trim start and end come from TrimQualityTools.trim, applied to the stored confidence and the
     * reverse flag. They are followed by the version, samples, comments, sequence and base count.
     */
    @Override
    public String toString() {
        try {
            if (this.traceData == null) {
                return "PhdTrace[nothing read]";
            }
        } catch (NumberFormatException e) {
            throw e;
        }
        ClcPair trim = TrimQualityTools.trim(this.qualityScores.getConfidence(), this.qualityScores.isReverse());
        int start = trim.firstInt;
        int end = trim.secondInt;
        StringBuilder b = new StringBuilder().append("PhdTrace[\n").append("  trim start = ").append(start).append("\n").append("  trim end = ").append(end).append("\n").append("  version = ").append(this.traceData.version).append("\n").append("  samples = ").append(this.traceData.samples).append("\n").append("  comments = ").append(this.traceData.comments).append("\n").append("  sequence = ").append(this.traceData.sequence).append("\n").append("  nr of bases = ").append(this.traceData.bases).append("\n").append("]");
        return b.toString();
    }
}
