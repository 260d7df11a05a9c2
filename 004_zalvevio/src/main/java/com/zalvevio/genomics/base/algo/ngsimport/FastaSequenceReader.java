/*
 * Parses FASTA text into sequences and appends them to a sequence list builder, either from one
 * reader or from two readers read in lockstep as read pairs. Both entry points loop over
 * readRecord, which fills a single reused sequence builder with one record and reports whether the
 * input is exhausted. After each call the record is finished and added to the output. A running
 * character count shared across records drives periodic progress updates and stop checks against
 * the caller's estimated length.
 */
package com.zalvevio.genomics.base.algo.ngsimport;

import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.io.parser.LookAheadBufferedReader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;

/**
 * Reads fasta records into a sequence list builder, either from one input or as pairs from two inputs.
 */
public class FastaSequenceReader {

    /**
     * This length is added to each line's length when counting input size, because readLine drops
     * the separator; e.g. "ACGT" counts as 6 with a two-character separator.
     */
    private final static int lineSeparatorLength = Platform.getLineSeparator().length();

    public void readSingleEnd(Reader input,
                              SequenceListBuilder output,
                              Activity activity,
                              long estimatedLength,
                              boolean ignoreName) throws IOException, InterruptedException {
        // A running count of characters read, passed into readRecord as a mutable holder so that
        // it grows across records.
        SingleLong totalLength = new SingleLong(0);
        int estimateCounter = 0;
        boolean fileIsDone = false;
        LookAheadBufferedReader inputReader = new LookAheadBufferedReader(input);
        SequenceBuilder builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();

        while (!fileIsDone) {
            // At least one record is read and added even when the input is empty, because the done
            // flag is only checked after the first pass.
            fileIsDone = readRecord(inputReader, builder, totalLength, ignoreName);
            output.addSequence(builder.finishBasic());

            // The counter is tested before it is incremented, so the stop check and progress
            // update run on every 1,002nd record.
            if (estimateCounter++ > 1000) {
                estimateCounter = 0;
                activity.checkStop();
                // Progress is characters read divided by the caller's estimate, e.g. 250,000 of
                // 1,000,000 gives 0.25; after the loop it is set to 1 however close the estimate
                // was.
                activity.setProgress((double) totalLength.n / (double) estimatedLength);
            }
        }
        activity.setProgress(1);
    }

    public void readPaired(BufferedReader forward,
                           BufferedReader reverse,
                           SequenceListBuilder output,
                           Activity activity,
                           long estimatedLength,
                           boolean ignoreName) throws IOException, InterruptedException, ParseException {
        SingleLong totalLength = new SingleLong(0);
        int estimateCounter = 0;
        boolean forwardDone = false;
        boolean reverseDone = false;
        LookAheadBufferedReader inputReader = new LookAheadBufferedReader(forward);
        LookAheadBufferedReader reverseReader = new LookAheadBufferedReader(reverse);
        SequenceBuilder builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();

        // Forward and reverse records are read alternately, so each pair is added as two
        // consecutive sequences, forward first; the loop stops as soon as either input runs out.
        while (!forwardDone && !reverseDone) {
            // read forward
            forwardDone = readRecord(inputReader, builder, totalLength, ignoreName);
            output.addSequence(builder.finishBasic());
            // read reverse
            reverseDone = readRecord(reverseReader, builder, totalLength, ignoreName);
            output.addSequence(builder.finishBasic());

            // The counter is tested before it is incremented, so checks run every 502nd pair; both
            // inputs add to totalLength, so estimatedLength is measured against their combined
            // size.
            if (estimateCounter++ > 500) {
                estimateCounter = 0;
                activity.checkStop();
                activity.setProgress((double) totalLength.n / (double) estimatedLength);
            }
        }
        activity.setProgress(1);
        // If one input finished before the other, the two files held different numbers of records
        // and a ParseException is thrown.
        if (forwardDone != reverseDone) {
            throw new ParseException("Files don't contain same number of reads.", -1);
        }
        forward.close();
        reverse.close();
    }

    private boolean readRecord(LookAheadBufferedReader input,
                               SequenceBuilder builder,
                               SingleLong totalLength,
                               boolean ignoreName) throws IOException {
        boolean fileIsDone;
        // Lines are read until the look-ahead line starts a new header or the input ends, so the
        // next header is left unread for the following call.
        boolean atEndOfRecord = false;
        while (!atEndOfRecord) {
            String currentLine = input.readLine();
            if (currentLine != null) {
                totalLength.n += currentLine.length() + lineSeparatorLength;
            }
            // Null and empty lines add no data but still reach the end-of-record check. A data
            // line is trimmed and has '.' and '-' turned into 'N' before it is added, e.g. "AC.-G
            // " becomes "ACNNG".
            if ((currentLine != null) && (currentLine.length() > 0)) {
                char firstChar = currentLine.charAt(0);
                // Comment lines and header lines go straight on to the next line without the
                // end-of-record check below.
                if ((firstChar == '!') || (firstChar == '#') || (firstChar == ',')) {
                    // Skip comment lines
                    continue;
                }
                // Fasta header line
                else if (currentLine.startsWith(">")) {
                    // With ignoreName set, the builder's name is left as it is.
                    if (!ignoreName) {
                        builder.setName(NgsImportHelper.parseFastaName(currentLine));
                    }
                    continue;
                } else {
                    // add a line of data, stripping surrounding white space and turning '.' and '-' into 'N'
                    builder.addSequenceData(currentLine.trim().replace('.', 'N').replace('-', 'N'));
                }
            }
            // end of record handling
            // A record ends when the next line is a fasta header (starts with '>') or at the end of the input
            String nextLine = input.getLookAheadLine();
            // A null look-ahead means the input is exhausted, and a line starting with '>' means a
            // new record begins; both close the current record.
            if ((nextLine == null) || nextLine.startsWith(">")) {
                atEndOfRecord = true;
            }
        }
        // The input counts as done when nothing remains after this record, that is, when the
        // record ran to the end of the input rather than stopping before another header.
        fileIsDone = input.getLookAheadLine() == null;
        return fileIsDone;
    }
}
