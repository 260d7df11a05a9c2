package com.zalvevio.api.clc.algo.peakshape.dsp;

import com.zalvevio.api.base.util.sources.DoubleSource;

import java.util.Arrays;

/**
 * Fills fixed-size chunks with a window of the input plus left and right flanks, leaving zeros
 * wherever the input does not reach.
 */
public final class TrackCalculusUtils {

	public static final int CHUNK_SIZE = 1 << 16;
	
	public static final void fillComplexDataChunkIndex(int flankSizeL, int flankSizeR, int chunkIndex, int length, DSPChunk x, DoubleSource source) {
		fillComplexDataChunkIndex(flankSizeL, flankSizeR, chunkIndex, length, new DSPChunk[]{x}, new DoubleSource[]{source});
	}
	
	public static final void fillComplexDataChunkIndex(int flankSizeL, int flankSizeR, int chunkIndex, int length, DSPChunk x, DSPChunk y, DoubleSource sx, DoubleSource sy) {
		fillComplexDataChunkIndex(flankSizeL, flankSizeR, chunkIndex, length, new DSPChunk[]{x,y}, new DoubleSource[]{sx,sy});
		
	}
	
	public static final void fillComplexDataChunkIndex(int flankSizeL, int flankSizeR, int chunkIndex, int length,  DSPChunk[] data, DoubleSource[] sources) {
		
		// This is the number of positions each chunk contributes. With flanks of 100 on each side
		// it is 65336, so chunk 2 covers 130672 to 196008, clipped to length.
		final int chunkWidth = (CHUNK_SIZE - flankSizeL - flankSizeR);
		final int from = chunkWidth * chunkIndex, to = chunkWidth * (chunkIndex + 1);
		fillComplexDataChunk(flankSizeL, flankSizeR,	
				from	
				, to > length ? length : to, length, data, sources);
		
	}
	
	public static final void fillComplexDataChunk(int flankSizeL, int flankSizeR,
			
			int from, int to, // where we are in the input stream, and where to stop
			int length, // the last position to fill in, and the length of the input stream
			DSPChunk x, DoubleSource source) {
		fillComplexDataChunk(flankSizeL, flankSizeR, from, to, length, new DSPChunk[]{x}, new DoubleSource[]{source});
	}
	
	public static final void fillComplexDataChunk(int flankSizeL, int flankSizeR,
			
			int from, int to, // where we are in the input stream, and where to stop
			int length, // the last position to fill in, and the length of the input stream
			DSPChunk x, DSPChunk y, DoubleSource sx, DoubleSource sy) {
		fillComplexDataChunk(flankSizeL, flankSizeR, from, to, length, new DSPChunk[]{x,y}, new DoubleSource[]{sx,sy});
	}
	
	public static final void fillComplexDataChunk(int flankSizeL, int flankSizeR,
			int from, int to, // where we are in the input stream, and where to stop
			int length, // the last position to fill in, and the length of the input stream
			DSPChunk[] data, DoubleSource[] sources) {
		
		// The window is widened by the flanks, then clamped to [0, length), so the first and last
		// chunks get shorter reads.
		int trueFrom = from - flankSizeL, trueTo = to + flankSizeR;
		trueFrom = trueFrom < 0 ? 0 : trueFrom;
		trueTo = trueTo > length ? length : trueTo;
		
		// The offset is doubled because each complex point takes two slots. The real data then
		// starts at complex index flankSizeL + (trueFrom - from), which is 0 unless the window was
		// clamped at the stream start, where it is flankSizeL.
		final int offset = 2*(flankSizeL + (trueFrom - from));
		
		for (int i = 0; i < data.length; i++) {

			// The whole buffer is zeroed, so clamped flanks and the tail past trueTo read as zero.
			Arrays.fill(data[i].data, 0);
			sources[i].arrayCopy(trueFrom, data[i].data, offset, trueTo-trueFrom);
			ComplexAlgebra.arrayCopyToComplex(data[i].data, offset, data[i].data, offset, trueTo-trueFrom);
			data[i].dataType = DSPDataType.COMPLEX_VECTOR;

		}
		
	}
	
	public static final void fillComplexDataChunk(int flankSizeL, int flankSizeR,
			int[] padL, int[] padR,
			int from, int to, // where we are in the input stream, and where to stop
			int length, // the last position to fill in, and the length of the input stream
			DSPChunk[] data, DoubleSource[] sources) {
		
		int trueFrom = from - flankSizeL, trueTo = to + flankSizeR;
		trueFrom = trueFrom < 0 ? 0 : trueFrom;
		trueTo = trueTo > length ? length : trueTo;
		
		final int offsetDst = flankSizeL;

		for (int i = 0; i < data.length; i++) {

			Arrays.fill(data[i].data, 0);
			// Data lands at flankSizeL + (trueFrom - from), which is 0 unless the window was
			// clamped at the start.
			sources[i].arrayCopy(trueFrom, data[i].data, offsetDst + (trueFrom - from), trueTo-trueFrom);
			// The whole chunk is converted, including the zero padding.
			ComplexAlgebra.arrayCopyToComplex(data[i].data, 0, data[i].data, 0, data[i].size());
			// Only the padL[i] flank points next to the data are kept, and the rest of the left
			// flank is zeroed. With flankSizeL 100 and padL 30, the first 70 complex points (140
			// slots) are cleared.
			Arrays.fill(data[i].data, 0, 2*(flankSizeL - padL[i]), 0);
			// The same trimming is applied to the right flank, keeping padR[i] points.
			Arrays.fill(data[i].data, data[i].data.length - 2*(flankSizeR - padR[i]), data[i].data.length, 0);
			data[i].dataType = DSPDataType.COMPLEX_VECTOR;

		}
		
	}
	
	
	public static final void fillDataChunk(int flankSizeL, int flankSizeR,
			
			int from, int to, // where we are in the input stream, and where to stop
			int length, // the last position to fill in, and the length of the input stream
			DSPChunk x, DoubleSource source) {
		fillDataChunk(flankSizeL, flankSizeR, from, to, length, new DSPChunk[]{x}, new DoubleSource[]{source});
	}
	
	public static final void fillDataChunk(int flankSizeL, int flankSizeR,
			
			int from, int to, // where we are in the input stream, and where to stop
			int length, // the last position to fill in, and the length of the input stream
			DSPChunk x, DSPChunk y, DoubleSource sx, DoubleSource sy) {
		fillDataChunk(flankSizeL, flankSizeR, from, to, length, new DSPChunk[]{x,y}, new DoubleSource[]{sx,sy});
		
	}
	
	public static final void fillDataChunk(int flankSizeL, int flankSizeR,
			
			int from, int to, // where we are in the input stream, and where to stop
			int length, // the last position to fill in, and the length of the input stream
			DSPChunk[] data, DoubleSource[] sources) {
		
		int trueFrom = from - flankSizeL, trueTo = to + flankSizeR;
		trueFrom = trueFrom < 0 ? 0 : trueFrom;
		trueTo = trueTo > length ? length : trueTo;
		
		// This is 0 in the usual case and flankSizeL when the window is clamped at the stream
		// start, which leaves a zero left flank.
		final int offset = flankSizeL;
		
		for (int i = 0; i < data.length; i++) {

			// Zeroing the whole chunk is what makes clamped flanks and the tail read as zero.
			Arrays.fill(data[i].data, 0);
			sources[i].arrayCopy(trueFrom, data[i].data, offset + (trueFrom - from), trueTo-trueFrom);
			data[i].dataType = DSPDataType.REAL_VECTOR;

		}
		
	}
	
	public static final void fillDataChunk(int flankSizeL, int flankSizeR,
			int[] padL, int[] padR,
			int from, int to, // where we are in the input stream, and where to stop
			int length, // the last position to fill in, and the length of the input stream
			DSPChunk[] data, DoubleSource[] sources) {
		
		int trueFrom = from - flankSizeL, trueTo = to + flankSizeR;
		trueFrom = trueFrom < 0 ? 0 : trueFrom;
		trueTo = trueTo > length ? length : trueTo;
	
		for (int i = 0; i < data.length; i++) {

			Arrays.fill(data[i].data, 0);
			sources[i].arrayCopy(trueFrom, data[i].data, flankSizeL + (trueFrom - from), trueTo-trueFrom);
			// Only padL[i] left flank points next to the data survive. With flankSizeL 100 and
			// padL 30, slots 0 to 69 are cleared.
			Arrays.fill(data[i].data, 0, flankSizeL - padL[i], 0);
			// Only padR[i] right flank points next to the data survive.
			Arrays.fill(data[i].data, data[i].data.length - flankSizeR + padR[i], data[i].data.length, 0);
			data[i].dataType = DSPDataType.REAL_VECTOR;

		}
		
	}
}
