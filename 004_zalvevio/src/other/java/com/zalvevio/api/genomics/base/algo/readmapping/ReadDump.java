/*
 * Holds a temporary dump file of reads together with its source sequence collection, the caller's
 * read count and the maximum read length. The constructor checks whether the source is a valid
 * paired list, taking its distance bounds and orientation if so, and whether its reads carry trim
 * features. The mapper is fed in two ways: appendToCommandLine adds the dump file as paired or
 * single reads, and iteration yields read descriptors from the source. Iteration uses overridden
 * pair distances once setPairedDistance has been called and drops reads that are trimmed away
 * completely. Only cleanup releases the dump file.
 */
package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideBasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.api.genomics.base.pairdist.FastaReadFileDescription;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

/**
 * A handle to a read dump.
 */
public final class ReadDump implements Cleanupable, Iterable<MatchCasBuilder.ReadDescriptor> {

  /** Dump file and manager */
  private final FileUtil.TemporaryFileManager dump;
  /** Source, full original sequence list */
  private final NucleotideBasicSequenceAccessible source;
  /**
   * Given by the caller and not recomputed from the source.
   */
  private final long readCount;
  /** Maximum read length of source */
  private final int maxReadLength;
  /** Source turned out to be valid paired sequence list */
  private final boolean isPaired;
  /** The reads in the sequence list carry trim features. */
  private final boolean isTrimmed;

  /**
   * Null when the source is not a valid paired list.
   */
  private final PairedSequenceListTools.ReadOrientation readOrientation;
  // Can be overwritten through setPairedDistance
  private boolean pairedDistOverwritten;
  /**
   * Both bounds are -1 for unpaired sources until setPairedDistance replaces them.
   */
  private int minPairedDist;
  private int maxPairedDist;

  public ReadDump( NucleotideBasicSequenceAccessible source, long readCount, int maxReadLength, FileUtil.TemporaryFileManager dump) {
    this.source = source;
    // Trim state is decided once from the source's feature types and later switches on read
    // filtering during iteration.
    Set<String> features = SequenceTools.getFeatureTypes(SequenceType.REGULAR, source);
    this.isTrimmed = features.contains(TrimTools.TRIM_FEATURE_TYPE);
    this.readCount = readCount;
    this.maxReadLength = maxReadLength;
    this.dump = dump;

    this.isPaired = PairedSequenceListTools.isValidPairedSequenceList( source);
    if( isPaired) {
      this.minPairedDist = PairedSequenceListTools.getMinDistance( source);
      this.maxPairedDist = PairedSequenceListTools.getMaxDistance( source);
      this.readOrientation = PairedSequenceListTools.getReadOrientation( source);
    } else {
      this.minPairedDist = -1;
      this.maxPairedDist = -1;
      this.readOrientation = null;
    }
  }

  /**
   * Needs paired reads and at least one read.
   */
  public boolean canEstimatePairedDistances() {
    return isPaired && readCount > 0;
  }

  public NucleotideBasicSequenceAccessible getSource() {
    return source;
  }

  /**
   * Also sets the flag that makes iterator() use the override iterator; this does not change
   * isPaired or the orientation.
   */
  public void setPairedDistance( int minPairedDist, int maxPairedDist) {
    this.minPairedDist = minPairedDist;
    this.maxPairedDist = maxPairedDist;
    this.pairedDistOverwritten = true;
  }

  /**
   * The description's own cleanup does nothing, so the dump file stays owned by this object.
   */
  public FastaReadFileDescription asFastaReadFileDescription() {
    return new FastaReadFileDescription() {
      @Override
      public void cleanup() {
        // nothing to clean up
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

  /**
   * Paired reads are always added as the normal platform; only single reads can be marked as
   * PacBio.
   */
  public void appendToCommandLine( ReadMapperCommandLine commandLine) {
    if (isPaired) {
      commandLine.addPairedReads( dump.file, readOrientation, minPairedDist, maxPairedDist, ReadMapperCommandLine.ReadPlatformType.NORMAL);
    } else {
      commandLine.addSingleReads(dump.file, getReadPlatformType());
    }
  }

  /**
   * Only SequenceList sources carry a read group; anything else, or a missing group, counts as the
   * normal platform.
   */
  private ReadMapperCommandLine.ReadPlatformType getReadPlatformType() {
    if (source instanceof SequenceList) {
      ReadGroup readGroup = ((SequenceList)source).getReadGroup();
      if (readGroup != null && readGroup.getPlatform() == ReadGroupPlatform.PACBIO) {
        return ReadMapperCommandLine.ReadPlatformType.PACBIO;
      }
    }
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
    Iterator<MatchCasBuilder.ReadDescriptor> iterator;

    // A new iterator is built on each call, so the dump can be iterated more than once.
    if( pairedDistOverwritten) {
      iterator = MatchCasBuilder.ReadDescriptor.getPairedDistanceOverrideIterator( source, minPairedDist, maxPairedDist, readOrientation);
    } else {
      iterator = MatchCasBuilder.ReadDescriptor.getIterator( source, readOrientation);
    }

    // The per-read filter is added only when trim features exist, leaving untrimmed sources
    // unfiltered.
    if (isTrimmed) {
      iterator = IteratorTools.getFilteredIterator(iterator, new Filter<MatchCasBuilder.ReadDescriptor>() {
        @Override
        public boolean doesInclude( MatchCasBuilder.ReadDescriptor descriptor) {
          return !TrimTools.isCompletelyTrimmedAway( descriptor.read);
        }
      });
    }
    return iterator;
  }

  @Override
  public String toString() {
    return "ReadDump[" + dump.file + ", paired: " + isPaired + ", " + readCount + "]";
  }

  @Override
  public void cleanup() {
    // Releases the dump through its temporary file manager.
    dump.cleanup();
  }
}
