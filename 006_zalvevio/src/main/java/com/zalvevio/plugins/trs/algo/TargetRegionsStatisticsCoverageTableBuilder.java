/*
 * Turns per-amplicon coverage into rows of a per-position coverage table, one row per reference
 * position. Each row holds the mapping name, the 1-based reference position, the amplicon name and
 * region, the position within the amplicon, the reference base and the coverage, in the order of
 * COLUMN_NAMES. Rows go into an IoListBuffer as amplicons are added. flush then hands every row,
 * in insertion order, to a consumer, and cleanup releases the buffer. All calls to
 * addAmpliconSummary share the symbol iterator given at construction.
 */
package com.zalvevio.plugins.trs.algo;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.genomics.base.algo.trs.TargetRegionsStatisticsColumnNames;

import java.io.Serializable;
import java.util.function.Consumer;

public class TargetRegionsStatisticsCoverageTableBuilder implements Cleanupable {

    private static final Alphabet ALPHABET = AlphabetTools.getDnaAlphabet();
    private final String mainSequenceName;
    private final BulkByteIterator symbolSourceIterator;
    /**
     * Each row is a Serializable array laid out like COLUMN_NAMES, and the buffer is read back
     * only in flush.
     */
    private final IoListBuffer<Serializable[]> rows;

    public static final String[] COLUMN_NAMES = {
        TargetRegionsStatisticsColumnNames.MAPPING.getName(),
        TargetRegionsStatisticsColumnNames.REFERENCE_POSITION.getName(),
        TargetRegionsStatisticsColumnNames.NAME.getName(),
        TargetRegionsStatisticsColumnNames.REGION.getName(),
        TargetRegionsStatisticsColumnNames.TARGET_POSITION.getName(),
        TargetRegionsStatisticsColumnNames.REFERENCE_BASE.getName(),
        TargetRegionsStatisticsColumnNames.COVERAGE.getName(),
    };

    /**
     * @param symbolSourceIterator should start at 0
     */
    public TargetRegionsStatisticsCoverageTableBuilder(String mainSequenceName, BulkByteIterator symbolSourceIterator) {
        this.mainSequenceName = mainSequenceName;
        this.symbolSourceIterator = symbolSourceIterator;
        rows = new IoListBuffer<>(new DefaultIoList<>(), 10000);
    }

    private static char getChar(final byte symbol) {
        // A negative symbol byte prints as a dash, and any other byte is used as an index into the
        // DNA alphabet.
        return (symbol < 0) ? '-' : ALPHABET.getSymbol(symbol).getCharName();
    }

    public void addAmpliconSummary(AmpliconSummary as) throws InterruptedException {

        IntegerIterator coverageIt = as.getMainCoverageIterator();
        IntegerIterator mainPosIt = as.getMainPositionIterator();
        ByteIterator mainSymbolsIt = as.getMainSymbolIterator(symbolSourceIterator);
        // Minus-strand amplicons number their positions from the far end. With length 3, the rows
        // get target positions 3, 2, 1, while a plus-strand amplicon of the same length gets 1, 2,
        // 3.
        int ampliconPos = (as.getRegion().getStrand() == Region.Strand.MINUS) ? as.getAmpliconLength() : 1;
        // The loop stops as soon as any one of the three iterators runs out, and the check below
        // turns an unequal length into an error.
        while (coverageIt.hasNext() && mainPosIt.hasNext() && mainSymbolsIt.hasNext()) {
            int mainPos = mainPosIt.next() + 1; // convert to 1-based position
            int covPos = coverageIt.next();
            rows.add(new Serializable[]{
                mainSequenceName,
                mainPos,
                as.getAmpliconName(),
                as.getAmpliconRegion(),
                ampliconPos,
                getChar(mainSymbolsIt.next()),
                covPos,});
            if (as.getRegion().getStrand() == Region.Strand.MINUS) {
                ampliconPos--;
            } else {
                ampliconPos++;
            }
        }
        // Leftover coverage or position entries, or a shared symbol iterator that is not at the
        // region's last position, means the sources disagreed in length. Rows already added for
        // this amplicon stay in the buffer when the exception is thrown.
        if ((coverageIt.hasNext() || mainPosIt.hasNext())
                || (symbolSourceIterator.getPosition() != as.getRegion().getLastPos().getMax())) {
            throw new IllegalStateException(as.getAmpliconName()
                    + " has wrong length, in coverage or bases.");
        }
    }

    public void flush(Consumer<Serializable[]> coverageTableBuilder) {
        // The buffer is flushed before the list is read, so rows still held in the buffer are
        // included.
        rows.flush();
        for (Serializable[] row : rows.getList()) {
            coverageTableBuilder.accept(row);
        }
    }

    @Override
    public void cleanup() {
        rows.cleanup();
    }
}
