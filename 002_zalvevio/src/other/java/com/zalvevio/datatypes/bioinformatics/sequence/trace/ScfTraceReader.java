/*
 * Parses a binary SCF trace file into trace data and quality scores. read() loads the whole file
 * into one byte array, checks its length and signature, and reads header values at fixed offsets.
 * Before indexing the comment, base and sample sections, it range-checks each against the file
 * length with checkRange. It then decodes peaks, confidences, base letters and four channel sample
 * arrays, using one of two layouts chosen by the version digit: consecutive sections for version 3
 * and above, interleaved records below. Header values stay in fields for toString().
 */
package com.zalvevio.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.api.free.datatypes.ClcPair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

import static com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataReaderTools.b2c;
import static com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataReaderTools.b2i;
import static com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataReaderTools.bytesToInt16Hi;
import static com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataReaderTools.bytesToInt16HiSigned;
import static com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataReaderTools.bytesToInt32Hi;

final class ScfTraceReader {
    /**
     * Header values kept after read() so toString() can list them; offsets and sizes are byte
     * positions and lengths within the file.
     */
    private int magic;
    private int samplesOffset;
    private int basesLeftClip;
    private int basesRightClip;
    private int basesOffset;
    private int commentsOffset;
    private int commentsSize;
    private int privateSize;
    private int privateOffset;
    private int sampleSize;
    private int verId;
    private int codeSet;
    private final File f;
    private TraceDataImpl traceData;
    private QualityScores qualityScores;

    public ScfTraceReader( File file) {
        this.f = file;
    }

    public ScfTraceReader( String filename) {
        this( new File(filename) );
    }

    ClcPair read () throws FileNotFoundException, IOException {
        this.traceData = new TraceDataImpl( 3);
        this.qualityScores = new QualityScores();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(this.f);
            byte[] magicBuffer = new byte['\004'];
            // The array is sized from the file length, and all later parsing indexes this array,
            // directly or through bb.
            byte[] linBuffer = new byte[new Long(this.f.length()).intValue()];
            String filename = this.f.getAbsolutePath();
            fis.read(linBuffer);
            ByteBuffer bb = ByteBuffer.wrap(linBuffer);

            // Header values are 4-byte reads at offsets 0 through 52, so 56 bytes is the smallest
            // length that keeps every header read in bounds.
            if (linBuffer.length < 56) {
                throw new IOException("Invalid SCF format in readFile(" + filename + ")");
            }
            magicBuffer[0] = linBuffer[0];
            magicBuffer[1] = linBuffer[1];
            magicBuffer[2] = linBuffer[2];
            magicBuffer[3] = linBuffer[3];

            boolean magicDot = (magicBuffer[0] == 46) && (magicBuffer[1] == 115) && (magicBuffer[2] == 99) && (magicBuffer[3] == 102);
            if (!magicDot) {
                throw new IOException("Invalid SCF format in readFile(" + filename + ")");
            }
            this.magic = bytesToInt32Hi( linBuffer, 0);
            this.traceData.samples = bytesToInt32Hi( linBuffer, 4);
            this.samplesOffset = bytesToInt32Hi( linBuffer, 8);
            this.traceData.bases = bytesToInt32Hi( linBuffer, 12);
            this.basesLeftClip = bytesToInt32Hi( linBuffer, 16);
            this.basesRightClip = bytesToInt32Hi( linBuffer, 20);
            this.basesOffset = bytesToInt32Hi( linBuffer, 24);
            this.commentsSize = bytesToInt32Hi( linBuffer, 28);
            this.commentsOffset = bytesToInt32Hi( linBuffer, 32);
            // The version is the four raw bytes at offsets 36 to 39, taken as text. The comment
            // range is checked before copying, so a bad offset or size gives IOException instead
            // of an index error.
            this.traceData.version = new String(new byte[]{linBuffer[36], linBuffer[37], linBuffer[38], linBuffer[39]});
            checkRange(this.commentsOffset, this.commentsSize, linBuffer.length, filename);
            byte[] commentBuffer = new byte[this.commentsSize];
            for (int i = 0; i < this.commentsSize; i++) {
                commentBuffer[i] = linBuffer[(this.commentsOffset + i)];
            }
            this.traceData.comments = new String(commentBuffer);

            // Subtracting 48 turns the first version character into its digit value, so '3'
            // becomes 3; this number picks the layout below.
            this.verId = (linBuffer[36] - 48);
            this.sampleSize = bytesToInt32Hi( linBuffer, 40);
            this.codeSet = bytesToInt32Hi( linBuffer, 44);
            this.privateSize = bytesToInt32Hi( linBuffer, 48);
            this.privateOffset = bytesToInt32Hi( linBuffer, 52);
            // Negative counts are rejected here because they size the arrays allocated below.
            if (this.traceData.bases < 0 || this.traceData.samples < 0) {
                throw new IOException("Invalid SCF format in readFile(" + filename + ")");
            }
            if (this.verId >= 3) {
                if (this.traceData.bases > 0) {
                    // Version 3 stores 9 bytes per base: a 4-byte peak, four confidence bytes and
                    // one letter, so 100 bases need 900 bytes from basesOffset. Samples take 4
                    // channels times samples times 1 or 2 bytes.
                    checkRange(this.basesOffset, 9L * this.traceData.bases, linBuffer.length, filename);
                }
                if (this.traceData.samples > 0) {
                    checkRange(this.samplesOffset, 4L * this.traceData.samples * (this.sampleSize == 1 ? 1 : 2), linBuffer.length, filename);
                }
            } else {
                if (this.sampleSize < 1) {
                    throw new IOException("Invalid SCF format in readFile(" + filename + ")");
                }
                if (this.traceData.bases > 0) {
                    // Older versions use a 12-byte record per base, and the last record is read
                    // only up to its 9th byte, so 2 bases need 12 + 9 = 21 bytes.
                    checkRange(this.basesOffset, (this.traceData.bases - 1) * 12L + 9L, linBuffer.length, filename);
                }
                if (this.traceData.samples > 0) {
                    // Samples sit in rows of four values of sampleSize bytes, and the last row is
                    // read only to the end of its fourth value. For 10 samples of size 2 that is
                    // 9*8 + 6 + 2 = 80 bytes.
                    checkRange(this.samplesOffset, (this.traceData.samples - 1) * 4L * this.sampleSize + 3L * this.sampleSize + (this.sampleSize == 1 ? 1 : 2), linBuffer.length, filename);
                }
            }
            byte[] confidence = new byte[this.traceData.bases];
            this.traceData.peaks = new int[this.traceData.bases];
            this.traceData.data = new short[4][this.traceData.samples];
            int sequenceOffset;
            if (this.verId >= 3) {
                for (int i = 0; i < this.traceData.bases; i++) {
                    int peak = bytesToInt32Hi( linBuffer, this.basesOffset + i * 4);
                    this.traceData.peaks[i] = peak;
                }
                // Version 3 layout: all peaks first, then four confidence blocks of bases bytes
                // each (one per channel), then one letter per base.
                sequenceOffset = this.basesOffset + this.traceData.bases * 4;
                for (int i = 0; i < confidence.length; i++) {
                    int maxConf = 0;
                    for (int ch = 0; ch < 4; ch++) {
                        // A base's confidence is the highest of its four channel values after b2i,
                        // capped at 64, so values 10, 50, 80 and 20 give 64.
                        int j = b2i(bb.get(sequenceOffset + ch * this.traceData.bases + i));
                        if (j > maxConf) {
                            maxConf = j;
                        }
                    }
                    if (maxConf > 64) {
                        maxConf = 64;
                    }
                    confidence[i] = ((byte) maxConf);
                }
                sequenceOffset += 4 * confidence.length;
                for (int i = 0; i < this.traceData.bases; i++) {
                    char c = new String(new byte[]{linBuffer[sequenceOffset]}).charAt(0);
                    this.traceData.sequence.append(c);
                    sequenceOffset++;
                }
                // Deltas are channel-major, with samples values per channel. 8-bit values keep
                // their sign because Java bytes are signed, and 16-bit values are read with the
                // signed helper.
                int[] delta = new int[this.traceData.samples * 4];
                int i;
                if (this.sampleSize == 1) {
                    for (i = 0; i < this.traceData.samples * 4; i++) {
                        delta[i] = linBuffer[(i + this.samplesOffset)];
                    }
                } else {
                    for (i = 0; i < this.traceData.samples * 4; i++) {
                        delta[i] = bytesToInt16HiSigned( linBuffer, this.samplesOffset + i * 2);
                    }
                }

                // samples are stored as second-order differences; integrate twice per channel
                int dimension = delta.length / 4;
                int ch = 0;
                // For deltas 1, 1, 1 the first pass gives 1, 2, 3 and the second gives 1, 3, 6.
                // Both running sums restart at zero for each channel, so channels never mix.
                while (ch < 4) {
                    int val = 0;
                    for (i = ch * dimension; i < ch * dimension + dimension; i++) {
                        delta[i] += val;
                        val = delta[i];
                    }
                    val = 0;
                    for (i = ch * dimension; i < ch * dimension + dimension; i++) {
                        delta[i] += val;
                        val = delta[i];
                    }
                    ch++;
                }
                i = 0;
                int sample;
                // A single running index walks the channel-major deltas into data[ch] in order.
                // Min and max are tracked on the integrated int values, before the cast to short.
                for (ch = 0; ch < 4; ch++) {
                    for (int j = 0; j < this.traceData.samples; j++) {
                        sample = delta[i];
                        if (sample > this.traceData.maxSample) {
                            this.traceData.maxSample = sample;
                        }
                        if (sample < this.traceData.minSample) {
                            this.traceData.minSample = sample;
                        }
                        this.traceData.data[ch][j] = ((short) delta[(i++)]);
                    }
                }
            } else {
                // Older layout: the sequence buffer is replaced, and each base is a 12-byte record
                // holding the peak, four confidence bytes and, at byte 8, the letter. Here the
                // confidence maximum is not capped at 64.
                this.traceData.sequence = new StringBuffer();
                for (int i = 1; i <= this.traceData.bases; i++) {
                    sequenceOffset = this.basesOffset + (i - 1) * 12;
                    int peak = bytesToInt32Hi( linBuffer, sequenceOffset);
                    sequenceOffset += 4;
                    int maxConf = 0;
                    for (int ch = 0; ch < 4; ch++) {
                        int j = b2i(bb.get(sequenceOffset + ch));
                        if (j > maxConf) {
                            maxConf = j;
                        }
                    }
                    confidence[(i - 1)] = ((byte) maxConf);
                    this.traceData.peaks[(i - 1)] = peak;
                    sequenceOffset += 4;
                    char c = b2c(bb.get(sequenceOffset));
                    this.traceData.sequence.append(c);
                }
                // Samples are interleaved: each row holds one sample's four channel values in 4 *
                // sampleSize bytes, 8 when sampleSize is 2, so index advances by that much per
                // row.
                int digitStringOffset = 4 * this.sampleSize;
                int index = this.samplesOffset;
                int i = 0;
                while (i < this.traceData.samples) {
                    int ch = 0;
                    while (true) {
                        if (ch >= 4) {
                            break;
                        }
                        int sample;
                        // One-byte samples go through b2i. Any other size reads two bytes with
                        // bytesToInt16Hi, starting at ch * sampleSize within the row.
                        if (this.sampleSize == 1) {
                            sample = b2i(linBuffer[(index + ch)]);
                        } else {
                            sample = bytesToInt16Hi( linBuffer, index + ch * this.sampleSize);
                        }
                        this.traceData.data[ch][i] = ((short) sample);
                        if (sample > this.traceData.maxSample) {
                            this.traceData.maxSample = sample;
                        }
                        if (sample < this.traceData.minSample) {
                            this.traceData.minSample = sample;
                        }
                        ch++;
                    }
                    index += digitStringOffset;
                    i++;
                }
            }
            this.qualityScores.setConfidence(confidence);
            this.qualityScores.checkConfidence();
            // toString() runs last, so the stored summary sees every header field and the final
            // sequence.
            this.traceData.toString = toString();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (FileNotFoundException e) {
                throw e;
            }
        }
        return new ClcPair(this.traceData, this.qualityScores);
    }

    /**
     * Rejects a section unless it lies wholly inside the file. Long arithmetic keeps offset +
     * length from overflowing, so offset 100 with length 900 passes only if the file holds at
     * least 1000 bytes.
     */
    private static void checkRange(long offset, long length, int limit, String filename) throws IOException {
        if (offset < 0 || length < 0 || offset + length > limit) {
            throw new IOException("Invalid SCF format in readFile(" + filename + ")");
        }
    }

    /**
     * Reports the header values, comments and sequence, or a placeholder before any read; read()
     * stores this text in traceData.toString.
     */
    @Override
    public String toString() {
        if (this.traceData == null) {
            return "ScfTrace[nothing read]";
        }
        StringBuilder b = new StringBuilder().append("ScfTrace[\n").append("version = ").append(this.traceData.version).append("\n").append("samples = ").append(this.traceData.samples).append("\n").append("samplesOffset = ").append(this.samplesOffset).append("\n").append("bases = ").append(this.traceData.bases).append("\n").append("basesOffset = ").append(this.basesOffset).append("\n").append("commentsSize = ").append(this.commentsSize).append("\n").append("commentsOffset = ").append(this.commentsOffset).append("\n").append("sampleSize (1=8bit,2=16bit)= ").append(this.sampleSize).append("\n").append("privateSize = ").append(this.privateSize).append("\n").append("privateOffset = ").append(this.privateOffset).append("\n").append("verId = ").append(this.verId).append("\n").append("comments = ").append(this.traceData.comments).append("\n").append("sequence = ").append(this.traceData.sequence).append("\n").append("]");
        return b.toString();
    }
}
