package com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 *
 * An interface for objects able to create TraceData.
 *
 * @see TraceData
 */
public interface TraceDataFactory {

	/**
	 *
	 * Load a trace data and quality score file.
	 *
	 * @param inputStream A file containing trace and quality data.
	 * @return A pair of two objects, first the TraceData, second the QualityScores.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public Pair<TraceData, QualityScores> loadFile(final InputStream inputStream, final String relativePath) throws FileNotFoundException, IOException;


	/**
	 *
	 * Create TraceData directly.
	 *
	 * @param sequence Sequence. TraceData will be valid for this sequence.
	 * @param samples Samples for the four lanes.
	 * samples[laneNumber][peakNumber] gives the value for a lane at a specific peak.
	 *
	 * @param sequencePositionToPeakNumber From sequence position to peakNumber.
	 * @param reverse If true, this instance will be reverse.
	 * @param complemented If true, this instance will be complemented.
	 * @return A TraceData instance for the input.
	 */
	public TraceData createTraceData(final CharSequence sequence, final short[][] samples, final int[] sequencePositionToPeakNumber, final boolean reverse, final boolean complemented);
}
