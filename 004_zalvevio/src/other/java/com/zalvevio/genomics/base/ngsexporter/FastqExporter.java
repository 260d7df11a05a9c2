/*
 * Writes nucleotide sequences, sequence lists, small RNA samples and assembly cluster sources as
 * FASTQ records. doExport sends each input object to a helper that walks its reads and passes each
 * one to writeFastqRecord, which writes the four-line record or records a warning. getParameters
 * must run before doExport for the parameter checks and for paired two-file output to take effect.
 * Paired output also needs the export context taken from doExport's state map, which opens the
 * second "R2.fastq" stream. Warnings are instance state that each doExport call clears and
 * getWarnings copies out.
 */
package com.zalvevio.genomics.base.ngsexporter;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideBasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;
import com.zalvevio.base.algo.ExportAlgoContext;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FastqExporter extends ExportPlugin implements WarningAble {

    /**
     * 512*1024 = 524288 bases; a longer read is skipped with a warning and makes the export report
     * failure.
     */
    private final static int MAX_READ_LENGTH = 512*1024;

    public static final String PLUGIN_GROUP = "genomics";

    /**
     * Set only by getParameters; while it is null, checkParameters passes everything and paired
     * two-file output stays off.
     */
    private FastqExportParameters exportParameters;
    /**
     * Read from the state map under "export_algo_state"; when a later call passes a null map, the
     * value from an earlier call remains.
     */
    private ExportAlgoContext exportState;

    /**
     * Filled by writeFastqRecord, cleared at the start of each doExport, and returned as a copy by
     * getWarnings.
     */
    private final List<String> warnings = new ArrayList<>();

    public static FastqExporter create() {
        return new FastqExporter();
    }

    @Override
    public boolean canExport(Class<?>[] exportableTypes) {
        // A null or empty type array is rejected; otherwise every type must match one of the four
        // accepted families, or the answer is false.
        if (Null.isEmpty(exportableTypes)) {
            return false;
        }

        for (Class<?> clazz : exportableTypes) {
            if (!NucleotideSequence.class.isAssignableFrom(clazz)
                    && !NucleotideSequenceList.class.isAssignableFrom(clazz)
                    && !SmallRnaSample.class.isAssignableFrom(clazz)
                    && !AssemblySequenceClusterSource.class.isAssignableFrom(clazz)
                    ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ChannelDescription<NucleotideBasicSequenceAccessible> canExport() {
        return new ChannelDescription("Sequences", "Sequences", NucleotideBasicSequenceAccessible.class,
                "input-elements");
    }

    @Override
    public ExportAlgoParameters getParameters(AlgoParameters params) {
        // The built parameters are kept so that later doExport calls can validate and consult
        // them.
        exportParameters = new FastqExportParameters(params);
        return exportParameters;
    }

    protected ClcFileFilter createFileFilter() {
        // The mate file opened for paired export is named "R2.fastq", alongside the first
        // extension listed here.
        return new ClcFileFilter(new String[]{"R1.fastq", "fastq", "fq"}, "FASTQ (.fastq)");
    }

    @Override
    public boolean doExport(ClcObject[] objs, BufferedOutputStream os, Map<String, Object> state, Activity activity) throws IOException, PersistenceException, InterruptedException, ExportException {
        // Runs before the null check, so a conflicting parameter combination fails even when no
        // objects are given.
        checkParameters();

        if (objs == null) {
            return false;
        }
        warnings.clear();
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));

        if (state != null) {
            exportState = (ExportAlgoContext) state.get("export_algo_state");
        }
        boolean success = true;
        int counter = 0;
        // Each object's child activity gets the double just below 1/n, e.g. four objects give
        // slightly under 0.25 each, so the shares cannot sum above 1 through rounding.
        double nextDown = Math.nextDown(1.0/objs.length);
        for (ClcObject obj : objs) {
            activity.setProgress(counter, objs.length);
            Activity subAct = activity.getChildActivity(nextDown);
            subAct.checkStop();
            counter++;
            // These instanceof checks are independent, so an object matching several types is
            // written once for each matching branch.
            if (obj instanceof NucleotideSequenceList) {
                success &= exportSequenceList((NucleotideSequenceList) obj, bw, subAct);
            }
            if (obj instanceof NucleotideSequence) {
                success &= writeFastqRecord((BasicSequence) obj, bw);
            }
            if (obj instanceof AssemblySequenceClusterSource) {
                success &= exportClusterSource((AssemblySequenceClusterSource) obj, bw, subAct);
            }

            if (obj instanceof SmallRnaSample) {
                // Small RNA samples supply no count, so no progress is reported inside them.
                success &= exportSequences(((SmallRnaSample) obj).getSmallRnas(), Optional.empty(), bw, subAct);
            }

        }
        // Closing the writer also closes the stream it wraps, so callers get the stream back
        // closed.
        bw.close();
        return success;
    }

    /**
     * Two-file paired export conflicts with one-file output and with ZIP compression; either
     * combination throws with the parameters' own message. Nothing is checked when parameters are
     * unset or the two-file option is off.
     */
    private void checkParameters() throws ExportException {
        if (exportParameters == null) {
            return;
        }
        if (!exportParameters.exportPairedReadsAsTwoFilesKey.get()) {
            return;
        }
        if (exportParameters.oneFile.get()) {
            throw new ExportException(exportParameters.warningWhenTwoFilesKeyAndOneFileKeyAreSelected());
        }
        if (exportParameters.compression.get().equals(ExportAlgoParameters.Compression.ZIP)) {
            throw new ExportException(exportParameters.warningWhenTwoFilesKeyAndZipKeyAreSelected());
        }
    }

    private boolean shouldExportPairedFiles(NucleotideSequenceList list) {
        // All five conditions must hold; a zipped export, missing parameters or a non-paired list
        // falls back to the single stream.
        return exportState != null
                && !exportState.isZipped()
                && exportParameters != null
                && exportParameters.exportPairedReadsAsTwoFilesKey.get()
                && PairedSequenceListTools.isPairedSequenceList(list);
    }

    @Override
    public String getName() {
        return "Fastq";
    }

    public String getDescription() {
        return "Export sequences and sequence lists in fastq format";
    }

    @Override
    public double getVersion() {
        return 1.2;
    }

    @Override
    public String getClassKey() {
        return "fastq";
    }

    private boolean exportSequenceList(NucleotideSequenceList list, final BufferedWriter bw, Activity activity) throws PersistenceException, IOException, InterruptedException {
        boolean ok;
        // For paired lists, first mates go to bw and second mates go to a new "R2.fastq" stream
        // from the export context, which is flushed afterwards so its buffered records reach that
        // stream.
        if (shouldExportPairedFiles(list)) {
            BufferedWriter writerPair = new BufferedWriter(new OutputStreamWriter(exportState.openStream("R2.fastq")));
            ok = exportPairedSequences(
                    list.asIoListofBasicSequences().iterator(),
                    Optional.of(list.size()),
                    bw,
                    writerPair,
                    activity);
            writerPair.flush();
        } else {
            ok = exportSequences(list.asIoListofBasicSequences().iterator(), Optional.of(list.size()), bw, activity);
        }
        return ok;
    }

    private boolean exportSequences(Iterator<BasicSequence> sequences, Optional<Integer> size, final BufferedWriter bw, Activity activity) throws IOException, InterruptedException {
        boolean ok = true;
        long counter = 0;
        while (sequences.hasNext()) {
            BasicSequence seq = sequences.next();
            activity.checkStop();
            // Zero-length reads are skipped but still counted, so progress matches the list size.
            if (seq.getLength() > 0) {
                ok &= writeFastqRecord(seq, bw);
            }
            counter++;
            reportProgress(counter, size, activity);
        }
        return ok;
    }

    private boolean exportPairedSequences(Iterator<BasicSequence> sequences, Optional<Integer> size, final BufferedWriter bw, BufferedWriter bwPair, Activity activity) throws IOException, InterruptedException {
        boolean ok = true;
        long counter = 0;
        while (sequences.hasNext()) {
            BasicSequence seq = sequences.next();
            // Reads are taken two at a time, as first mate and second mate.
            BasicSequence pair = sequences.next();

            activity.checkStop();

            // A pair is written only when both mates are non-empty, so the two files stay in step
            // record by record.
            if (seq.getLength() > 0 && pair.getLength() > 0) {
                ok &= writeFastqRecord(seq, bw) & writeFastqRecord(pair, bwPair);
            }
            // The counter moves by two, so it is always even and still lands on the multiples of
            // 100000 that reportProgress checks.
            counter = counter + 2;
            reportProgress(counter, size, activity);
        }
        return ok;
    }

    private void reportProgress(long counter, Optional<Integer> size, Activity activity) {
        // Reports every 100000 reads, and only when the size is known and not yet reached. For
        // example, 200000 of 1000000 reads sets 20 percent.
        if (counter % 100000 == 0) {
            if (size.isPresent()) {
                if (counter < size.get()) {
                    activity.setProgress(counter, size.get());
                }
            }
        }
    }

    /**
     * Each cluster's alignments are turned into reads by AlignmentIterator and flattened into one
     * stream; the total is unknown, so no progress is reported.
     */
    private boolean exportClusterSource(AssemblySequenceClusterSource object, final BufferedWriter bw, Activity subAct) throws IOException, InterruptedException {
        // Export the reads of all clusters as fastq.
        return exportSequences(Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(object.getClusters().iterator(), new Mapper<AssemblySequenceCluster, Iterator<BasicSequence>>() {
            @Override
            public Iterator<BasicSequence> getMappingOf(AssemblySequenceCluster anObject) {
                return new AlignmentIterator(anObject);
            }
        })), Optional.empty(), bw, subAct);
    }

    private boolean writeFastqRecord(BasicSequence seq, final BufferedWriter bw) throws IOException {
        if (seq.getLength() > MAX_READ_LENGTH) {
            warnings.add(seq.getName() + " is too long to export. (maximum length = " + MAX_READ_LENGTH + " bp.)");
            return false;
        }
        // A reversed sequence is replaced by a clone in its original orientation before letters
        // and scores are read, so the record keeps the read's own direction.
        if (ReverseTools.isReversed(seq)) {
            seq = ReverseTools.createCloneOfOriginal(seq);
        }
        char[] letters = seq.getString().toCharArray();

        char[] scores = null;
        if (TraceDataTools.hasQualityScores(seq)) {
            TraceDataTools.getAllQualityScores(seq);
            byte[] allQualityScores = TraceDataTools.getAllQualityScores(seq);
            // When the score count differs from the letter count, the scores are ignored and the
            // read falls back to the lowest quality.
            if (allQualityScores.length == letters.length) {// only use quality scores that match the sequence length
                scores = new char[allQualityScores.length];
                for (int i = 0; i < allQualityScores.length; i++) {
                    // Phred+33 encoding: a score of 0 becomes '!' and a score of 30 becomes '?'.
                    scores[i] = (char) ((allQualityScores[i]) + 33);// add 33 to get the char representations of the probabilities
                }
            }
        }
        if (scores == null) {// no usable quality scores
            scores = new char[seq.getLength()];
            // '!' is the character for score 0 in the +33 encoding.
            Arrays.fill(scores, '!');// fill with the lowest quality score
        }

        // Record layout: '@' and the name, the bases, a lone '+', then the quality line, each
        // ended by the platform line separator.
        bw.write('@');
        bw.write(seq.getName());
        bw.write(Platform.getLineSeparator());
        bw.write(letters);
        bw.write(Platform.getLineSeparator());
        bw.write('+');
        bw.write(Platform.getLineSeparator());
        bw.write(scores);
        bw.write(Platform.getLineSeparator());

        return true;
    }

    @Override
    public List<String> getWarnings() {
        // Returns a read-only snapshot, so later exports clearing the list do not change what the
        // caller holds.
        return Collections.unmodifiableList(new ArrayList<>(warnings));
    }

    /**
     * Yields one read per plain alignment and two per paired-end alignment, left mate first,
     * holding the right mate in pendingSequence until the next call.
     */
    private static class AlignmentIterator implements Iterator<BasicSequence> {

        Iterator<ScatteredLocalAlignment> alignments;
        BasicSequence pendingSequence = null;

        public AlignmentIterator(AssemblySequenceCluster anObject) {
            this.alignments = anObject.getMatches().iterator();
        }

        @Override
        public boolean hasNext() {
            // Stays true while a right mate is pending, even after the alignments are exhausted.
            return pendingSequence != null || alignments.hasNext();
        }

        @Override
        public BasicSequence next() {

            // A pending right mate is returned and cleared before the next alignment is consumed.
            if (pendingSequence != null) {
                BasicSequence ans = pendingSequence;
                pendingSequence = null;
                return ans;
            }

            ScatteredLocalAlignment next = alignments.next();
            if (next instanceof PairedEndLocalAlignment) {
                PairedEndLocalAlignment pair = (PairedEndLocalAlignment) next;
                pendingSequence = pair.getRightSequence();
                return pair.getLeftSequence();
            }
            return next.getBasicSequence();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
