/*
 * Parses an SFF (454 flowgram) binary stream one read at a time, giving subclasses the name,
 * bases, quality bytes and clip range of the current read. The constructor reads and checks the
 * common header at once, so a bad stream fails on construction rather than on first use.
 * Subclasses call readReadHeader once per read, which fills the protected read fields, and they
 * count finished reads in number_of_reads_done, which hasNext compares with the count from the
 * header. byteCounter is shared by both parsing methods: it tracks the stream position, finds the
 * index section and checks declared header lengths.
 */
package com.zalvevio.api.genomics.base.algo.assembly.ngsimport;

import com.zalvevio.api.base.io.InputStreamUtils;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

/**
 * Base class for SFF sequence iterators.
 */
public abstract class SFFAbstractSequenceIterator extends AbstractProgressMeasurable {

        
    static final String LINKER_KEY = "454-Linker sequence";
    static final String PRIMER_KEY = "454 seqeunce primer";
    
    static final String USE_CLIPPING_KEY = "Use clipping info";
    static final String ANONYMOUSE = "Use clipping info";    
    
    /**
     * Running count of bytes read, updated by hand after each field; bytes skipped by
     * skipPaddingBytes are not added to it.
     */
    private long byteCounter;
    
    protected int number_of_reads;
    protected int number_of_reads_done;
    
    /**
     * Position and size of the index section, taken from the common header; readReadHeader skips
     * that section when byteCounter reaches indexOffset.
     */
    private long indexOffset;
    private int indexLength;
    private final InputStream stream;

    private short flowsPerRead;
    
    /**
     * Fields of the current read, overwritten by each readReadHeader call; clipLeft is zero-based
     * and clipRight is an end bound counted in bases.
     */
    protected char[] readName;
    protected char[] readBases;
    protected byte[] readQualityScores;
    protected int clipLeft;
    protected int clipRight;
    
    
    protected final NGSSequenceFactory factory;

    
    public SFFAbstractSequenceIterator(final InputStream stream) {
        this(NGSSequenceFactory.create454Factory(false, false, true, null), stream);
    }

    /**
     * I/O failures and header length mismatches surface as the unchecked SequenceParseException; a
     * wrong magic number throws a plain RuntimeException from readHeader.
     */
    public SFFAbstractSequenceIterator(final NGSSequenceFactory factory, final InputStream stream) {
        this.stream = stream;
        this.factory = factory;
        
        try {
            readHeader();
        } catch (IOException e) {
            throw new SequenceStreamIterator.SequenceParseException(e);
        } catch (ParseException e) {
            throw new SequenceStreamIterator.SequenceParseException(e);
        }
    }

    /**
     * False from the start when the header declares zero or a negative read count.
     */
    public boolean hasNext() {
        return number_of_reads_done < number_of_reads;
    }


    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * A null stream is ignored; an IOException on close is rethrown as an unchecked
     * RuntimeException.
     */
    public void close() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            throw new RuntimeException();
        }
    }

    private void readHeader() throws IOException, ParseException {
        byteCounter = 0;
        
        // Every multi-byte field is read big-endian in file order, so the order of reads here must
        // follow the SFF header layout exactly.
        String magicNumber = InputStreamUtils.readString(stream, 4);
        
        if (!magicNumber.equals(".sff")) {
            throw new RuntimeException("Not an valid 454 Flowgram file (.sff)");
        }

        InputStreamUtils.skipBytes(stream, 4);
        
        indexOffset = InputStreamUtils.BIG_ENDIAN.readEightByteLong(stream);
        indexLength = InputStreamUtils.BIG_ENDIAN.readFourByteInt(stream);
        
        number_of_reads = InputStreamUtils.BIG_ENDIAN.readFourByteInt(stream);
        
        short headerLength = InputStreamUtils.BIG_ENDIAN.readTwoByteShort(stream);
        short keyLength = InputStreamUtils.BIG_ENDIAN.readTwoByteShort(stream);
        flowsPerRead = InputStreamUtils.BIG_ENDIAN.readTwoByteShort(stream);
        InputStreamUtils.skipBytes(stream, 1);

        // 31 is the sum of the fixed fields read so far: 4+4+8+4+4+2+2+2+1.
        byteCounter += 31;

        // Only the lengths of the flow and key sections matter here; they are skipped at one byte
        // per entry.
        InputStreamUtils.skipBytes(stream, flowsPerRead);
        byteCounter += flowsPerRead;
        InputStreamUtils.skipBytes(stream, keyLength);
        byteCounter += keyLength;

        skipPaddingBytes(byteCounter, stream);
        
        // The declared header length must equal the counted bytes, otherwise parsing stops before
        // any read is touched.
        if (headerLength != byteCounter) {
            throw new ParseException(
                "Common header is corrupt. The given header length ("
                    + headerLength    + " bytes) does not match the actual size (" + byteCounter + " bytes).", 0);
        }
    }

    protected void readReadHeader() {
        try {
            // The index section can sit between reads; when the counter reaches its offset, its
            // bytes are skipped before the next read header.
            if (indexOffset == byteCounter) {
                stream.skip(indexLength);
                byteCounter += indexLength;
            }

            long byteCounterReadHeaderStart = byteCounter;
            short readHeaderLength = InputStreamUtils.BIG_ENDIAN.readTwoByteShort(stream);
            short nameLength = InputStreamUtils.BIG_ENDIAN.readTwoByteShort(stream);
            int numberOfBases = InputStreamUtils.BIG_ENDIAN.readFourByteInt(stream);
            int clipQualLeft = InputStreamUtils.BIG_ENDIAN.readTwoByteShort(stream);
            int clipQualRight = InputStreamUtils.BIG_ENDIAN.readTwoByteShort(stream);
            int clipAdapterLeft = InputStreamUtils.BIG_ENDIAN.readTwoByteShort(stream);
            int clipAdapterRight = InputStreamUtils.BIG_ENDIAN.readTwoByteShort(stream);
            
            // Lengths are read as signed values, so a length past the positive range shows up
            // negative and is rejected here instead of reaching readString.
            if (nameLength < 0) {
                throw new SequenceStreamIterator.SequenceParseException(
                    "Read header is corrupt. Invalid name length (" + nameLength + ").");
            }
            if (numberOfBases < 0) {
                throw new SequenceStreamIterator.SequenceParseException(
                    "Read header is corrupt. Invalid number of bases (" + numberOfBases + ").");
            }
            
            // Left clip takes the larger of the two one-based clips and turns it zero-based, e.g.
            // quality 5 and adapter 0 give 4; both 0 give 0. A right clip of 0 means the full
            // length, so with 100 bases, quality 0 and adapter 80, clipRight is 80.
            clipLeft = Math.max(1, Math.max(clipQualLeft, clipAdapterLeft)) - 1;
            clipQualRight = clipQualRight == 0 ? numberOfBases : clipQualRight;
            clipAdapterRight = clipAdapterRight == 0 ? numberOfBases : clipAdapterRight;
            clipRight = Math.min(clipAdapterRight, clipQualRight); 
            
            // 16 is the fixed part of a read header: 2+2+4+2+2+2+2.
            byteCounter += 16;
            
            readName = InputStreamUtils.readString(stream, nameLength).toCharArray();
            byteCounter += nameLength;
            skipPaddingBytes(nameLength, stream);
            
            if (readHeaderLength != byteCounter - byteCounterReadHeaderStart) {
                throw new SequenceStreamIterator.SequenceParseException(
                    "Read header of sequence " + new String(readName)
                        + " is corrupt. The given header length ("
                        + readHeaderLength
                        + " bytes) does not match the actual size ("
                        + (byteCounter - byteCounterReadHeaderStart)
                        + " bytes).");
            }

            long byteCounterBeforeDataSection = byteCounter;
            
            // Two bytes per flow plus one byte per base come before the bases and are skipped; 400
            // flows and 100 bases skip 900 bytes.
            int skip = flowsPerRead * 2;
            skip += numberOfBases;
            
            InputStreamUtils.skipBytes(stream, skip);
            byteCounter += skip;

            readBases = InputStreamUtils.readString(stream, numberOfBases).toCharArray();
            byteCounter += numberOfBases;

            // One quality byte per base, so readBases and readQualityScores have the same length.
            readQualityScores = InputStreamUtils.readBytes(stream, numberOfBases);
            byteCounter += numberOfBases;

            skipPaddingBytes(byteCounter - byteCounterBeforeDataSection, stream);
        } catch (IOException e) {
            throw new SequenceStreamIterator.SequenceParseException(e);
        }
    }

    /*
     * header and data sections have multiple of 8 bytes length
     */
    private static void skipPaddingBytes(long byteCounter, InputStream stream) throws IOException {
        // For 435 counted bytes, 435 % 8 is 3, so 5 padding bytes are skipped; an exact multiple
        // of 8 gives 8, which the range check turns into no skip.
        int numPb = 8 - ((int) byteCounter) % 8;
        if (numPb > 0 && numPb < 8) {
            InputStreamUtils.skipBytes(stream, numPb);
        }
    }
}
