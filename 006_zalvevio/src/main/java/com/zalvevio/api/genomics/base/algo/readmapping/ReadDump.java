/*
 * Pairs a read sequence source with the temporary file it was dumped to and hands both to the read
 * mapper: the file path and pairing settings go onto the mapper command line, while iteration
 * rereads the source as read descriptors. Pairing, distances, orientation and trimming are read
 * from the source once, in the constructor. setPairedDistance later overrides the distances for
 * both the command line and iteration. cleanup cleans up the dump file, which the
 * FastaReadFileDescription view leaves untouched.
 */
package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideBasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.api.genomics.base.pairdist.FastaReadFileDescription;

import java.io.File;
import java.util.Iterator;

public final class ReadDump implements Cleanupable,
        Iterable<MatchCasBuilder.ReadDescriptor> {

    private final FileUtil.TemporaryFileManager dump;
    private final NucleotideBasicSequenceAccessible source;
    private final long readCount;
    private final int maxReadLength;
    private final boolean isPaired;
    /**
     * True when the source carries the trim feature type; only then does iterator drop reads
     * trimmed away completely.
     */
    private final boolean isTrimmed;
    /**
     * null for unpaired sources.
     */
    private final PairedSequenceListTools.ReadOrientation readOrientation;

    /**
     * Set by setPairedDistance; switches iterator to the override iterator using the stored
     * distances.
     */
    private boolean pairedDistOverwritten;
    /**
     * -1 for unpaired sources; otherwise taken from the source until setPairedDistance replaces
     * it.
     */
    private int minPairedDist;
    private int maxPairedDist;

    public ReadDump(NucleotideBasicSequenceAccessible source, long readCount, int maxReadLength,
                    FileUtil.TemporaryFileManager dump) {
        this.source = source;
        this.isTrimmed = SequenceTools.getFeatureTypes(SequenceType.REGULAR, source)
                .contains(TrimTools.TRIM_FEATURE_TYPE);
        this.readCount = readCount;
        this.maxReadLength = maxReadLength;
        this.dump = dump;
        this.isPaired = PairedSequenceListTools.isValidPairedSequenceList(source);
        if (isPaired) {
            this.minPairedDist = PairedSequenceListTools.getMinDistance(source);
            this.maxPairedDist = PairedSequenceListTools.getMaxDistance(source);
            this.readOrientation =
                    PairedSequenceListTools.getReadOrientation(source);
        } else {
            this.minPairedDist = -1;
            this.maxPairedDist = -1;
            this.readOrientation = null;
        }
    }

    /**
     * Needs paired data and at least one read; a paired source with readCount 0 gives false.
     */
    public boolean canEstimatePairedDistances() {
        return isPaired && readCount > 0;
    }

    public NucleotideBasicSequenceAccessible getSource() {
        return source;
    }

    /**
     * The new values take effect for both appendToCommandLine and iterator from then on.
     */
    public void setPairedDistance(int min, int max) {
        this.minPairedDist = min;
        this.maxPairedDist = max;
        this.pairedDistOverwritten = true;
    }

    /**
     * The view's cleanup does nothing, so the dump file stays owned by this ReadDump and is
     * cleaned up only by its own cleanup.
     */
    public FastaReadFileDescription asFastaReadFileDescription() {
        return new FastaReadFileDescription() {
            @Override
            public void cleanup() {

            }

            @Override
            public File getFile() {
                return dump.file;
            }

            @Override
            public PairedSequenceListTools.ReadOrientation getReadOrientation() {
                return readOrientation;
            }

            @Override
            public long getReadCount() {
                return readCount;
            }
        };
    }

    public void appendToCommandLine(ReadMapperCommandLine cmd) {
        // Paired dumps add orientation and distance range; single dumps add only the file.
        if (isPaired) {
            cmd.addPairedReads(dump.file, readOrientation, minPairedDist, maxPairedDist,
                    getReadPlatformType());
        } else {
            cmd.addSingleReads(dump.file, getReadPlatformType());
        }
    }

    /**
     * Every dump is reported as NORMAL.
     */
    private ReadMapperCommandLine.ReadPlatformType getReadPlatformType() {
        return ReadMapperCommandLine.ReadPlatformType.NORMAL;
    }

    public boolean isPaired() {
        return isPaired;
    }

    public int getMaxReadLength() {
        return maxReadLength;
    }

    public long getReadCount() {
        return readCount;
    }

    public int getMinPairedDist() {
        return minPairedDist;
    }

    public int getMaxPairedDist() {
        return maxPairedDist;
    }

    @Override
    public Iterator<MatchCasBuilder.ReadDescriptor> iterator() {
        Iterator<MatchCasBuilder.ReadDescriptor> allReads;
        if (pairedDistOverwritten) {
            allReads = MatchCasBuilder.ReadDescriptor.getPairedDistanceOverrideIterator(source,
                    minPairedDist, maxPairedDist, readOrientation);
        } else {
            allReads = MatchCasBuilder.ReadDescriptor.getIterator(source, readOrientation);
        }
        // Untrimmed sources return descriptors unfiltered; otherwise reads trimmed away completely
        // are skipped, so fewer than readCount descriptors can come out.
        if (!isTrimmed) {
            return allReads;
        }
        return IteratorTools.getFilteredIterator(allReads,
                new Filter<MatchCasBuilder.ReadDescriptor>() {
                    @Override
                    public boolean doesInclude(MatchCasBuilder.ReadDescriptor rd) {
                        BasicSequence bs = rd.read;
                        return !TrimTools.isCompletelyTrimmedAway(bs);
                    }
                });
    }

    @Override
    public String toString() {
        return "ReadDump[" + dump.file + ", paired: " + isPaired + ", " + readCount + "]";
    }

    @Override
    public void cleanup() {
        dump.cleanup();
    }
}
