package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.io.parser.FastaWriter;
import com.zalvevio.api.clc.util.DiskSpaceTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;

/**
 * Instances of this class can dump reads to a temporary FASTA file.
 */
public final class ReadsFastaDumper {
	/**
	 * Owns the temporary FASTA files and removes them when it is cleaned up.
	 */
	private final TemporaryObjectManager tom;
	private long dumpCount;
	/**
	 * Never reset, so this holds the longest read over every dump made by this instance.
	 */
	private int maxLength;
	/**
	 * Line length passed to FastaWriter for wrapping sequence data.
	 */
	private static final int FASTA_BLOCK_LENGTH = 1000;
	
	/**
	 * Constructs a reads fasta dumper.
	 * @param tom the temporary object manager that will remove all temporary data when deleted.
	 */
	public ReadsFastaDumper(TemporaryObjectManager tom) {
	    this.tom = tom;
	}
	
	/**
	 * Constructs a temporary FASTA file containing the first <code>readCount</code> reads from the specified
	 * <code>readObject</code>.
	 * @param readObject provider of the reads
	 * @param readVisitor the reads visitor, or <code>null</code> if no visitor should be used.
	 * @param readCount max. number of reads.
	 * @param activity to update progress of.
	 * @return a temporary file manager containing the FASTA file
	 * @throws InterruptedException if interrupted
	 * @throws AlgoException if unable to allocate a temporary FASTA file, or if unable to write FASTA file.
	 */
	public FileUtil.TemporaryFileManager dumpReads(BasicSequenceAccessible readObject, Target<BasicSequence> readVisitor, long readCount, 
                                                   Activity activity) throws InterruptedException, AlgoException {
		// Takes the trimming path only when the regular sequences define the trim feature type.
		return dumpReads(readObject.getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.REGULAR), readVisitor, readCount, 
                         SequenceTools.getFeatureTypes(SequenceType.REGULAR, readObject).contains(TrimTools.TRIM_FEATURE_TYPE), activity);
	}

    /**
     * Dump reads to a temporary FASTA file
     * @param it the iterator that provided the reads
     * @param readVisitor the read visitor to use (if any)
     * @param readCount max. number of reads.
     * @param trimAnnotationsPresent true, if there are trim annotations, false otherwise.
     * @param activity to update progress of.
     * @return a {@link FileUtil.TemporaryFileManager} for the generated file.
     * @throws InterruptedException if interrupted
     * @throws AlgoException if unable to write FASTA file.
     */
    public FileUtil.TemporaryFileManager dumpReads(Iterator<BasicSequence> it, Target<BasicSequence> readVisitor, long readCount,
                                                   boolean trimAnnotationsPresent, Activity activity) throws InterruptedException, AlgoException {
        FileUtil.TemporaryFileManager fastaDump = null;
        try {
            fastaDump = new FileUtil.TemporaryFileManager("reads", ".fa.gz");
            // Registered right after creation, so the file is cleaned up even if writing later
            // fails.
            tom.registerCleanupable(fastaDump);
            @SuppressWarnings("IOResourceOpenedButNotSafelyClosed")
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new GZIPFastOutputStream(new FileOutputStream(fastaDump.file))));
	            
	        // With a visitor, reads are taken through the wrapping iterator in both paths.
	        it = readVisitor != null ? IteratorTools.getVisitingIterator(it, readVisitor) : it;
	        
	        if (trimAnnotationsPresent) {
	        	dumpReadsTrimming(it, writer, readCount, activity);
	        } else {
	        	dumpReadsNoTrimming(it, writer, readCount, activity);
	        }
	        // Closing flushes the buffered and gzip-compressed data; the file is incomplete until
	        // this runs.
	        writer.close();
		} catch (IOException e) {
			// fastaDump is still null if creating the temporary file failed, so no file is passed
			// for the message.
			throw new AlgoException(DiskSpaceTools.getWriteFailedMessage(e, fastaDump != null ? fastaDump.file : null), e);
		}
		return fastaDump;
	}

    /**
     * Dumps all reads from the specified read provider to a temporary FASTA file.
     * @param readObject the read provider
     * @param readCount number of reads
     * @param activity to update progress of.
     * @return a temporary file manager for the FASTA file.
     * @throws AlgoException if unable to allocate temporary file, or if unable to write FASTA file
     * @throws InterruptedException if interrupted
     */
    FileUtil.TemporaryFileManager dumpReads(BasicSequenceAccessible readObject, long readCount, Activity activity) throws AlgoException, InterruptedException {
        return dumpReads(readObject, null, readCount, activity);
    }

    /**
     * Writes each read whole and sets dumpCount to the number written, replacing any earlier
     * value.
     */
    void dumpReadsNoTrimming(Iterator<BasicSequence> it, BufferedWriter writer, long readCount, Activity activity) throws IOException, InterruptedException {
        int done = 0;
        while (it.hasNext() && done < readCount) {
            final BasicSequence bs = it.next();
            if (maxLength < bs.getLength()) {
                maxLength = bs.getLength();
            }
            FastaWriter.writeFasta(bs, "", writer, FASTA_BLOCK_LENGTH);
            done++;
            // The mask is zero every 1024 reads, for example at 1024 and 2048, so progress updates
            // and stop checks run only that often.
            if ((done & 0x3ff) == 0) {
                activity.setProgress((double) done / readCount);
                activity.checkStop();
            }
        }
        activity.setProgress((double) done / readCount);
        this.dumpCount = done;
    }

	/**
	 * Dumps reads to a writer using trim annotations.
	 * @param it the iterator providing the reads.
	 * @param writer the target writer.
	 * @param readCount max. number of reads.
	 * @param activity the activity managing the progress and stop option.
	 * @throws IOException if writing to the writer fails.
	 * @throws InterruptedException if interrupted.
	 */
	void dumpReadsTrimming(Iterator<BasicSequence> it, BufferedWriter writer, long readCount, Activity activity) throws IOException, InterruptedException {
		// Here done counts reads taken from the iterator, including dropped ones. readCount limits
		// reads taken, not reads written.
		int done = 0;
		while (it.hasNext() && done < readCount) {
			BasicSequence rb = it.next();
			// Reads without trimming are written whole.
			SymbolSource read = TrimTools.isTrimmed(rb) ? asTrimmed(rb) : rb;
			if (read != null) {
				if (maxLength < read.getLength()) {
					maxLength = read.getLength();
				}
				FastaWriter.writeFasta(read, "", writer, FASTA_BLOCK_LENGTH);
				// Counts only reads actually written, adding to the current value.
				dumpCount ++;
			}
			done++;
            if ((done & 0x3ff) == 0) {
                activity.setProgress((double) done / readCount);
                activity.checkStop();
            }
		}	
		activity.setProgress((double) done / readCount);
	}

    /**
     * Returns the number of reads dumped to the FASTA file.
     * @return the number of reads dumped.
     */
	public long getDumpCount() {
		return dumpCount;
	}

    /**
     * Returns the length of the longest read dumped.
     * @return the length of the longest read.
     */
	public int getMaxReadLength() {
		return maxLength;
	}
    
    /**
     * Returns the good region of a trimmed read, or <code>null</code> if it is empty.
     */
    private static SymbolSource asTrimmed(BasicSequence bs) {
        Region goodRegion = TrimTools.getGoodRegion(bs);
        // Clamps the good region to the read bounds, 0 to length.
        int start = Math.max(0, goodRegion.getFirstPos().getMin());
        int end = Math.min(bs.getLength(), goodRegion.getLastPos().getMax());
        // An empty or inverted region gives null, so the caller skips the read.
        if (end <= start) {
            return null;
        }
        return SequenceTools.getSubSequence(bs, start, end);
    }

}
