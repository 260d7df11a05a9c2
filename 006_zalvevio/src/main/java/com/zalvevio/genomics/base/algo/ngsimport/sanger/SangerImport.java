/*
 * Reads Sanger trace files through the shared trace-data factory and turns each trace into a DNA
 * read, with ambiguous symbols rewritten as 'N'. One entry point streams a single trace into a
 * SequenceConsumer, with the name and quality scores optional. The other loads two traces and adds
 * both as separate sequences to a SequenceListBuilder, the first before the second. Both rely on
 * the loader returning a trace/quality pair, and a null result adds nothing.
 */
package com.zalvevio.genomics.base.algo.ngsimport.sanger;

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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SangerImport {
	/**
	 * Both factories are fetched once from the FactoryManager singleton when the class loads, and
	 * every instance shares them.
	 */
	public static final SequenceFactory FACTORY = FactoryManager.getInstance().getSequenceFactory();
	public static final TraceDataFactory TRACE_FACTORY = FactoryManager.getInstance().getTraceDataFactory();

	/**
	 * Get the sequence from an input file and pass it to the sequence consumer.
	 * @throws java.io.IOException
	 */
	public void getSequences2(InputStream stream, File file, String name, SequenceConsumer consumer, boolean isDiscardNames, boolean isDiscardQuals) throws IOException {
		String fileName = file.getAbsolutePath();
		// The absolute path goes to the loader with the stream. A null pair means the consumer
		// receives nothing, not even the start call.
		Pair<TraceData,QualityScores> traceQualityPair = TRACE_FACTORY.loadFile(stream, fileName);
		if ( traceQualityPair != null ) {
			// startConsumingSequence has to come before the name, symbols and annotation calls
			// below, which all describe this one sequence.
			consumer.startConsumingSequence();
			TraceData trace = traceQualityPair.left();
			QualityScores qualityData = traceQualityPair.right();
			String sequenceString = trace.getSequence();
			// Replace (in the "raw" sequence) the unidentified nucleotides signs with 'N' 
			sequenceString = sequenceString.replace('-', 'N');
			// Together with the lines around it, every '-', '|' and ':' becomes 'N', so "AC-G|T:"
			// ends up as "ACNGNTN". All other characters pass through unchanged.
			sequenceString = sequenceString.replace('|', 'N');
			sequenceString = sequenceString.replace(':', 'N');
			if ( ! isDiscardNames ) {
				consumer.consumeName( name ); 
			}
			consumer.consumeSymbols( sequenceString );
			// Quality scores are attached under the key "qualityscores" after the symbols, and are
			// skipped entirely when discarding is requested.
			if ( ! isDiscardQuals ) {
				consumer.consumeAnnotation( "qualityscores", qualityData);
			}
		}
	}

	/**
	 * Get the sequences from a left/right (R1/R2) pair of input files, and put them into the sequence list builder.
	 * @throws java.io.IOException
	 */
	public void getSequences2(InputStream stream1, File file1, String name1, SequenceListBuilder seqListBuilder, InputStream stream2, File file2, String name2, boolean isDiscardQuals) throws IOException { 
		BasicSequence bs;
		String fileName1 = file1.getAbsolutePath();
		Pair<TraceData,QualityScores> traceQualityPair1 = TRACE_FACTORY.loadFile(stream1, fileName1);
		String fileName2 = file2.getAbsolutePath();
		Pair<TraceData,QualityScores> traceQualityPair2 = TRACE_FACTORY.loadFile(stream2, fileName2);
		// Both traces are loaded before either is checked. If either loader result is null,
		// neither sequence is added, so the builder never receives only one mate.
		if ( traceQualityPair1 != null &&  traceQualityPair2 != null) {
			TraceData trace = traceQualityPair1.left();
			QualityScores qualityData = traceQualityPair1.right();
			String sequenceString = trace.getSequence();
			// Replace (in the "raw" sequence) the unidentified nucleotides signs with 'N' 
			sequenceString = sequenceString.replace('-', 'N');
			sequenceString = sequenceString.replace('|', 'N');
			sequenceString = sequenceString.replace(':', 'N');
			// name1 is used exactly as given, because the caller decides whether it is the file
			// stem or a placeholder.
			bs = FACTORY.createBasicSequence(name1, sequenceString, AlphabetTools.DNATYPE);
			if ( ! isDiscardQuals ) {
				bs.addAnnotation( "qualityscores", qualityData);
			}
			// The first file's sequence is added before the second file's, so within each call R1
			// precedes R2.
			seqListBuilder.addSequence( bs );
			trace = traceQualityPair2.left();
			qualityData = traceQualityPair2.right();
			sequenceString = trace.getSequence();
			// Replace (in the "raw" sequence) the unidentified nucleotides signs with 'N' 
			sequenceString = sequenceString.replace('-', 'N');
			sequenceString = sequenceString.replace('|', 'N');
			sequenceString = sequenceString.replace(':', 'N');
			// The second trace goes through the same 'N' replacement and optional quality
			// annotation as the first.
			bs = FACTORY.createBasicSequence(name2, sequenceString, AlphabetTools.DNATYPE);
			if ( ! isDiscardQuals ) {
				bs.addAnnotation( "qualityscores", qualityData);
			}
			seqListBuilder.addSequence( bs );
		}
	}
}
