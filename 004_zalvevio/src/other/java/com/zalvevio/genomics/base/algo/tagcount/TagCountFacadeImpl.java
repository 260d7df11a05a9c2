/*
 * Builds TagCounter instances from several sources: in-memory sequences, a FASTA file, existing
 * tag_count output as a file or string, and parallel arrays. Sequence inputs are written to a
 * temporary FASTA file, the native tag_count executable is run on it during counting, and its text
 * output is captured in a second temporary file that the counter reads back and deletes on
 * dispose. The static readers parse that text one whitespace-separated tag or count at a time into
 * DNA symbol indices and integers. The array-backed counter skips the native program and serves
 * tags directly through an iterator or a receiver callback.
 */
package com.zalvevio.genomics.base.algo.tagcount;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.NativeExecutables;
import com.zalvevio.api.base.util.primitive.bytes.ByteList;
import com.zalvevio.api.clc.io.parser.FastaWriter;
import com.zalvevio.api.clc.util.DiskSpaceTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.genomics.base.algo.assembly.PowerAssemblyTools;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountAlgoParametersInterpreter;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountFacade;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCounter;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountsIterator;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountsReceiver;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class TagCountFacadeImpl extends TagCountFacade {

    public static final int UNOBFUSCATED = 0;

    /**
     * Shared by the FASTA writing and parsing steps and by the array-backed counter to map between
     * tag characters and symbol indices.
     */
    private final static Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();

    public TagCounter createTagCounter(final ApplicationContext applicationContext, final AlgoParameters parameters, final SequenceList sequences, final Activity activity) throws InterruptedException, AlgoException {
        final Iterator<BasicSequence> iterator = sequences.asIoListofBasicSequences().iterator();
        // The FASTA file is written here, when the counter is created, not when countTags runs.
        final File fastaFile = writeFastaTempFile(iterator, sequences.size(), activity);

        return new ReaderTagCounter() {

            private File outputFile;

            @Override
            protected long prepareOutput(final Activity activity) throws InterruptedException, AlgoException {
                outputFile = runTagCountProgram(applicationContext, fastaFile, parameters, activity);
                // The input FASTA is deleted as soon as the output exists, to free disk space
                // before the output is read.
                fastaFile.delete();
                return outputFile.length();
            }

            @Override
            protected Reader openReader() throws IOException {
                return new FileReader(outputFile);
            }

            // Deleting both files here also covers a counter that is disposed without ever
            // counting, when outputFile is still null and the FASTA file still exists.
            @Override
            protected void onDispose() {
                if (outputFile != null) {
                    outputFile.delete();
                }
                if (fastaFile != null) {
                    fastaFile.delete();
                }
            }
        };
    }

    @Override
    public TagCounter createTagCounter(final ApplicationContext applicationContext, final AlgoParameters parameters, final Iterator<BasicSequence> iterator, final long numSequences, final Activity activity) throws InterruptedException, AlgoException {
        // Same flow as the SequenceList variant, except that the caller supplies the iterator and
        // the sequence count directly.
        final File fastaFile = writeFastaTempFile(iterator, numSequences, activity);

        return new ReaderTagCounter() {

            private File outputFile;

            @Override
            protected long prepareOutput(final Activity activity) throws InterruptedException, AlgoException {
                outputFile = runTagCountProgram(applicationContext, fastaFile, parameters, activity);
                fastaFile.delete();
                return outputFile.length();
            }

            @Override
            protected Reader openReader() throws IOException {
                return new FileReader(outputFile);
            }

            @Override
            protected void onDispose() {
                if (fastaFile != null) {
                    fastaFile.delete();
                }
                if (outputFile != null) {
                    outputFile.delete();
                }
            }
        };
    }

    /**
     * The FASTA file belongs to the caller and is never deleted; only the generated output file is
     * removed on dispose.
     */
    public TagCounter createTagCounter(final ApplicationContext applicationContext, final AlgoParameters parameters, final File fastaFile) {
        return new ReaderTagCounter() {

            private File outputFile;

            @Override
            protected long prepareOutput(final Activity activity) throws InterruptedException, AlgoException {
                outputFile = runTagCountProgram(applicationContext, fastaFile, parameters, activity);
                return outputFile.length();
            }

            @Override
            protected Reader openReader() throws IOException {
                return new FileReader(outputFile);
            }

            @Override
            protected void onDispose() {
                if (outputFile != null) {
                    outputFile.delete();
                }
            }
        };
    }

    /**
     * Reads output already produced by tag_count; the file is not deleted on dispose.
     */
    public TagCounter createTagCounter(final File tagCountOutput) {
        return new ReaderTagCounter() {
            @Override
            protected long prepareOutput(final Activity activity) throws InterruptedException, AlgoException {
                // No program runs, so counting only reports the size of the existing file.
                return tagCountOutput.length();
            }

            @Override
            protected Reader openReader() throws IOException {
                return new FileReader(tagCountOutput);
            }
        };
    }

    public TagCounter createTagCounter(final String tagCountsOutput) {
        return new ReaderTagCounter() {
            @Override
            protected long prepareOutput(final Activity activity) throws InterruptedException, AlgoException {
                // Reports the length in characters, not in bytes.
                return tagCountsOutput.length();
            }

            @Override
            protected Reader openReader() throws IOException {
                return new StringReader(tagCountsOutput);
            }
        };
    }

    /**
     * All three arrays must be the same length, and row i of inputIndices must hold exactly
     * counts[i] entries; for example counts {2} needs inputIndices {{a, b}}.
     */
    public TagCounter createTagCounter(final String[] tags, final int[] counts, final int[][] inputIndices) {
        if (tags.length != counts.length) {
            throw new IllegalArgumentException();
        }
        if (tags.length != inputIndices.length) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < counts.length; i++) {
            if (inputIndices[i].length != counts[i]) {
                throw new IllegalArgumentException("Invalid number of input indices in row " + i);
            }
        }

        return new BondRule() {

            @Override
            protected boolean countTagsImpl(Activity activity) throws InterruptedException, AlgoException {
                // Counting is already done by construction; the result only reports whether there
                // is at least one tag, so empty arrays give false.
                return 0 < tags.length;
            }

            @Override
            protected TagCountsIterator createIteratorImpl(Activity activity) {
                return new XLogPCalculator(tags, counts, inputIndices);
            }

            @Override
            protected void streamTagCountsImpl(TagCountsReceiver receiver, boolean withIndices, Activity activity) throws InterruptedException, AlgoException {
                // For each tag the receiver gets tag, then its input indices if requested, then
                // tagDone; allDone follows once after the last tag, and also when there are no
                // tags.
                for (int t = 0; t < tags.length; t++) {
                    receiver.tag(AlphabetTools.convertToBytes(tags[t], dnaAlphabet), counts[t]);
                    if (withIndices) {
                        for (int tagIndex : inputIndices[t]) {
                            receiver.inputIndex(tagIndex);
                        }
                    }
                    receiver.tagDone();
                }
                receiver.allDone();
            }
        };
    }

    /**
     * Walks the parallel arrays, starting before the first tag so that step must be called before
     * any getter.
     */
    private static final class XLogPCalculator implements TagCountsIterator {
        final String[] tags;
        final int[] counts;
        final int[][] inputIndices;

        /**
         * Position -1 means step has not yet been called; inputIndex is the cursor into the
         * current tag's row of inputIndices.
         */
        private int tagIndex = -1;
        private int inputIndex = 0;

        XLogPCalculator(final String[] tags, final int[] counts, final int[][] inputIndices) {
            this.tags = tags;
            this.counts = counts;
            this.inputIndices = inputIndices;
        }

        public byte[] getTag() {
            checkPosition();
            return AlphabetTools.convertToBytes(tags[tagIndex], dnaAlphabet);
        }

        public int getTagCount() {
            checkPosition();
            return counts[tagIndex];
        }

        public int nextInputIndex() throws InterruptedException, AlgoException {
            checkPosition();
            // Once every index in the current row has been returned, further calls throw until
            // step moves to the next tag.
            if (inputIndex == inputIndices[tagIndex].length) {
                throw new NoSuchElementException();
            }
            return inputIndices[tagIndex][inputIndex++];
        }

        public boolean step() throws InterruptedException, AlgoException {
            // With three tags, step returns true three times, moving to 0, 1 and 2, then false;
            // with no tags, tags.length - 1 is -1, so the first call already returns false.
            if (tagIndex == tags.length - 1) {
                return false;
            }
            tagIndex++;
            // Each new tag starts reading its input indices from the beginning.
            inputIndex = 0;
            return true;
        }

        private void checkPosition() {
            if (tagIndex < 0) {
                throw new IllegalStateException("next() has not been called yet");
            }
        }

        public void cleanup() {
        }
    }

    /**
     * Appends the symbol indices of one tag to dest and returns how many were added. Leading
     * whitespace is skipped, and the first whitespace after a symbol ends the tag and is consumed.
     * For example "  ACG 5" adds three indices and returns 3, leaving the reader before "5"; end
     * of input with nothing read returns 0.
     */
    static int readTagSymbols(final Reader reader, final int lineNumber, final ByteList dest) throws IOException, ParseException {
        final int N = dest.size();
        while (true) {
            final int c = reader.read();
            if (c < 0) {
                return dest.size() - N;
            }
            final char ch = (char) c;
            if (ch == ' ' || ch == '\n' || Character.isWhitespace(ch)) {
                // Nothing read yet, so this is leading whitespace rather than the end of a tag.
                if (dest.size() == N) {
                    continue;
                }
                return dest.size() - N;
            }
            // A negative index marks a character outside the DNA alphabet; the ParseException
            // offset is the size of dest at that point.
            final byte index = dnaAlphabet.getSymbolIndex(ch);
            if (index < 0) {
                throw new ParseException("Illegal symbol in tag on line " + lineNumber + ": " + ch, dest.size());
            }
            dest.add(index);
        }
    }

    /**
     * Reads one unsigned decimal integer, skipping leading whitespace and consuming the whitespace
     * that ends it. For "  12\n" the value becomes 1 and then 12, and 12 is returned at the
     * newline; reaching the end of input before any digit is a ParseException.
     */
    static int readTagCount(final Reader reader, final int lineNumber) throws IOException, ParseException {
        int val = 0;
        int numDigits = 0;

        while (true) {
            final int c = reader.read();
            if (c < 0) {
                if (numDigits == 0) {
                    throw new ParseException("Unexpected end of file at line " + lineNumber, 0);
                } else {
                    return val;
                }
            }
            final char ch = (char) c;
            if (ch == ' ' || ch == '\n' || Character.isWhitespace(ch)) {
                if (numDigits == 0) {
                    continue;
                } else {
                    return val;
                }
            }
            if ('0' <= ch && ch <= '9') {
                numDigits++;
                // Accumulates digits most significant first: for "305" the value goes 3, 30, 305.
                val = 10 * val + (ch - '0');
            } else {
                throw new ParseException("Illegal char in integer on line " + lineNumber + ": " + ch, numDigits);
            }
        }
    }

    /**
     * Writes the sequences with anonymous headers to a new temporary FASTA file and returns it;
     * the caller then owns the file and must delete it.
     */
    private static File writeFastaTempFile(final Iterator<BasicSequence> sequences, final long numSequences, final Activity activity) throws AlgoException {
        File file = null;
        OutputStream outputStream = null;
        try {
            file = File.createTempFile("clc", ".fasta");
            outputStream = new BufferedOutputStream(new FileOutputStream(file));

            // The sequence count is cast to int before it is passed to the writer.
            FastaWriter.writeFasta(sequences, outputStream, FastaWriter.HeaderType.ANONYMOUS, false, (int) numSequences, activity);

            outputStream.close();
            return file;
        } catch (IOException e) {
            // On failure the partial file is closed and deleted before the error is wrapped, so no
            // temporary file is left behind.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e2) {//NOPMD
                    // ignore
                }
            }
            if (file != null) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            throw new AlgoException(DiskSpaceTools.getWriteFailedMessage(e, file) + " from tag_count program", e);
        }
    }

    /**
     * Runs the native program with its output sent to a new temporary text file, which is returned
     * for the caller to read and delete.
     */
    private static File runTagCountProgram(final ApplicationContext applicationContext, final File fastaFile, final AlgoParameters parameters, final Activity activity) throws AlgoException, InterruptedException {
        try {
            final String[] cmds = buildCommand(applicationContext, fastaFile, parameters);
            final File file = File.createTempFile("clc", ".txt");
            final BufferedWriter out = new BufferedWriter(new FileWriter(file));

            // A non-null result is an error message from the run; the writer is closed first in
            // either case so its buffered output is flushed.
            final String error = PowerAssemblyTools.runCommand(cmds, activity, out);
            try {
                out.close();
                if (error != null) {
                    throw new AlgoException("tag_count program terminated prematurely: " + error);
                }
                return file;
            } catch (IOException e) {
                throw new AlgoException("tag_count program could not write to file: " + e.getMessage());
            }
        } catch (IOException e) {
            throw new AlgoException("tag_count program could not write to file: " + e.getMessage());
        }
    }

    /**
     * Produces the executable path, "-m" and the minimum count, an optional "-r", and the FASTA
     * path last; with a minimum of 2 and the reverse option set this gives exe, "-m", "2", "-r",
     * fasta.
     */
    private static String[] buildCommand(final ApplicationContext applicationContext, final File fastaFile, final AlgoParameters parameters) {
        final TagCountAlgoParametersInterpreter params = new TagCountAlgoParametersInterpreter(parameters);

        // Create command line options
        final List<String> commandList = new ArrayList<String>();

        File exeFile = NativeExecutables.getInstance().getExecutableFile("", "genomics-base", applicationContext, "tag_count");

        // Paths are passed through FileUtil.getShortPathName before they are added to the command
        // line.
        commandList.add(FileUtil.getShortPathName(exeFile.getAbsolutePath()));
        commandList.add("-m");
        commandList.add(Integer.toString(params.getMinimumTagCount()));
        if (params.getReverseIdenticalToForward()) {
            commandList.add("-r");
        }
        commandList.add(FileUtil.getShortPathName(fastaFile.getAbsolutePath()));

        return commandList.toArray(new String[commandList.size()]);
    }

}
