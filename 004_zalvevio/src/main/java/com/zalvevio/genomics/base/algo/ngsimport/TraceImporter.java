/*
 * Reads a trace file through the shared trace-data factory, which returns the trace together with
 * its quality scores, and turns its bases into a DNA string. Each '-', '|' or ':' in that string
 * becomes 'N'. consumeTrace streams one such sequence into a SequenceConsumer. addTracePair builds
 * two sequences and appends them to a list builder. When the loader returns null, nothing is
 * emitted.
 */
package com.zalvevio.genomics.base.algo.ngsimport;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;

public class TraceImporter {

    /**
     * Factories are fetched once from the FactoryManager singleton when the class loads and are
     * shared by every instance.
     */
    public static final SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
    public static final TraceDataFactory traceDataFactory = FactoryManager.getInstance().getTraceDataFactory();

    /**
     * The stream supplies the data, and the file is used only for the absolute path handed to the
     * loader. The consumer is called in a fixed order: startConsumingSequence first, then the
     * optional name, the symbols and the optional quality annotation. If loading yields null, the
     * consumer receives no calls at all.
     */
    public void consumeTrace(BufferedInputStream fastaFileStream, File fastaFile, String seqName, SequenceConsumer seqCons, boolean omitName, boolean omitQualities) throws IOException{
        final String absolutePath = fastaFile.getAbsolutePath();
        final Pair<TraceData, QualityScores> traceDataWithQualities = traceDataFactory.loadFile(fastaFileStream, absolutePath);
        if(traceDataWithQualities != null){
            seqCons.startConsumingSequence();
            final TraceData trace = traceDataWithQualities.left();
            final QualityScores quals = traceDataWithQualities.right();
            // Each replacement swaps one character for one, so the length is unchanged; for
            // example "AC-G|T" becomes "ACNGNT" and every base keeps its index.
            String sequenceWithNs = trace.getSequence().replace('-', 'N').replace('|', 'N').replace(':','N');
            if (!omitName){
                seqCons.consumeName(seqName);
            }
            seqCons.consumeSymbols(sequenceWithNs);
            if (!omitQualities){
                // The same "qualityscores" key is used for the annotation in both methods.
                seqCons.consumeAnnotation("qualityscores", quals);
            }
        }
    }

    /**
     * Both files are loaded before anything is added, so if either load returns null neither
     * sequence reaches the builder. Otherwise the first sequence is added before the second.
     */
    public void addTracePair(BufferedInputStream fastaFileStream1, File fastaFile1, String seqName1, SequenceListBuilder seqBuilder, BufferedInputStream fastaFileStream2, File fastaFile2, String seqName2, boolean omitQualities) throws IOException{
        final String absolutePath = fastaFile1.getAbsolutePath();
        final Pair<TraceData, QualityScores> traceDataWithQualities1 = traceDataFactory.loadFile(fastaFileStream1, absolutePath);
        final String absolutePath2 = fastaFile2.getAbsolutePath();
        final Pair<TraceData, QualityScores> traceDataWithQualities2 = traceDataFactory.loadFile(fastaFileStream2, absolutePath2);
        if (traceDataWithQualities1 == null || traceDataWithQualities2 == null){
            return;
        }

        final TraceData trace1 = traceDataWithQualities1.left();
        final QualityScores quals1 = traceDataWithQualities1.right();
        String sequenceWithNs1 = trace1.getSequence().replace('-', 'N').replace('|', 'N').replace(':','N');
        // The sequence gets the DNA alphabet type, which matches the 'N' used for the replaced
        // characters.
        final BasicSequence sequence1 = sequenceFactory.createBasicSequence(seqName1, sequenceWithNs1, AlphabetTools.DNATYPE);
        if (!omitQualities){
            sequence1.addAnnotation("qualityscores", quals1);
        }
        seqBuilder.addSequence(sequence1);

        final TraceData trace2 = traceDataWithQualities2.left();
        final QualityScores quals2 = traceDataWithQualities2.right();
        String sequenceWithNs2 = trace2.getSequence().replace('-', 'N').replace('|', 'N').replace(':','N');
        final BasicSequence sequence2 = sequenceFactory.createBasicSequence(seqName2, sequenceWithNs2, AlphabetTools.DNATYPE);
        if (!omitQualities){
            sequence2.addAnnotation("qualityscores", quals2);
        }
        seqBuilder.addSequence(sequence2);
    }
}
