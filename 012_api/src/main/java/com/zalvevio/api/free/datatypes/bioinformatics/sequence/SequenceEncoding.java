/*
 * Classifies nucleotide reads as base space or color space, either from one sequence string or by
 * sampling reads files. A string is color space if it is one base letter followed only by digits
 * 0-3 and dots. It is base space if it holds only IUPAC nucleotide codes, dots and dashes, and the
 * color-space test runs first. For files, the first usable read of each recognised file is
 * classified: agreeing files keep their encoding, disagreeing ones give MIXED, and an
 * unclassifiable read gives UNKNOWN.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Named;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;

public enum SequenceEncoding implements Named {

    BASESPACE("basespace"),
    COLORSPACE("colorspace"),
    MIXED("mixed"),
    UNKNOWN("unknown");

    private String name;

    SequenceEncoding(String name) {
        this.name = name;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    public final boolean is(SequenceEncoding enc) {
        return this.equals(enc);
    }

    public final boolean isColorspace() {
        return this.equals(COLORSPACE);
    }

    /**
     * The static variants classify the string with of(String) and then test the result.
     */
    public final static boolean isColorspace(final String sequence) {
        return of(sequence).isColorspace();
    }

    public final static boolean isBasespace(final String sequence) {
        return of(sequence).isBasespace();
    }

    public final boolean isBasespace() {
        return this.equals(BASESPACE);
    }

    public final boolean isMixed() {
        return this.equals(MIXED);
    }

    public final boolean isUnknown() {
        return this.equals(UNKNOWN);
    }

    /**
     * Both patterns are anchored; a color-space read looks like "T0123.2", a leading base followed
     * by color digits.
     */
    private static final String COLORSPACE_PATTERN = "^[ACTG][0123\\.]*$";
    private static final String BASESPACE_PATTERN = "^[ACTGURYSWKMBDHVN\\.-]*$";

    public final static SequenceEncoding of(final String nucleotides) {

        // A lone base such as "A" matches both patterns, so testing color space first makes it
        // COLORSPACE.
        if (nucleotides.matches(COLORSPACE_PATTERN)) {
            return COLORSPACE;
        } else if (nucleotides.matches(BASESPACE_PATTERN)) {
            return BASESPACE;
        } else {
            return UNKNOWN;
        }

    }

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "SequenceEncoding");

    /**
     * Determines the encoding of the reads files by inspecting the first
     * sequence line of each file; files not named as reads files are skipped.
     */
    public final static SequenceEncoding of(final List<File> files) {

        // This accepts names ending in .csfasta or .fastq, optionally followed by .zip or .gz;
        // e.g. reads.fastq.gz passes, reads.fa is skipped.
        final String fileExtensionPattern = "^.*\\.(csfasta|fastq)(\\.(zip|gz))?$";

        // enc stays UNKNOWN if no file is recognised or none yields a usable read.
        SequenceEncoding enc = UNKNOWN;

        for (File f : files) {

            String fname = f.getName();

            if (!fname.matches(fileExtensionPattern)) {
                LOGGER.info("File " + fname + " not recoqnized as reads file, skipping.");
                continue;
            }

            try (BufferedReader reader = FileUtil.getBufferedReader(f)) {

                String line = null;
                while ((line = reader.readLine()) != null) {

                    // A header is a line starting with @ in fastq or compressed files; the last
                    // term accepts a line starting with > in any recognised file.
                    if (
                            (fname.endsWith(".fastq") && line.startsWith("@"))
                            ||
                            (fname.endsWith(".csfasta") && line.startsWith(">"))
                            ||
                            ((fname.endsWith(".zip") || fname.endsWith(".gz")) && line.startsWith("@")) // assume fastq if compressed
                            ||
                            line.startsWith(">")) {

                        // The line after a header is taken as that read's sequence.
                        line = reader.readLine();

                        // Empty or one-character reads are passed over, and scanning resumes
                        // looking for the next header.
                        if (line == null || line.length() <= 1) {
                            continue;
                        }

                        // Only the first usable read per file counts: break moves to the next file
                        // once its encoding is set, while a clash with an earlier file returns
                        // MIXED at once.
                        if (line.matches(COLORSPACE_PATTERN)) {

                            if (enc.equals(BASESPACE)) {
                                return MIXED;
                            } else {
                                enc = COLORSPACE;
                            }
                            break;

                        } else if (line.matches(BASESPACE_PATTERN)) {

                            if (enc.equals(COLORSPACE)) {
                                return MIXED;
                            } else {
                                enc = BASESPACE;
                            }
                            break;

                        } else {
                            // A read matching neither pattern ends the whole scan as UNKNOWN,
                            // whatever earlier files gave.
                            return UNKNOWN;
                        }

                    }

                }

            } catch (IOException e) {
                // An unreadable file is logged and skipped, leaving enc as it was.
                LOGGER.warn("", e);
            }

        }

        return enc;
    }
}
