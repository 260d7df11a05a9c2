package com.zalvevio.api.main.base.data.experiment.smallrna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;

/**
 * Small RNA sample reads keep their trim as one long (good start in the low, good end in the high 32 bits): the
 * small RNA is cut out of the read from it, reversed bounds giving the other strand.
 */
class SmallRnaSampleTrimToolsTest {

    private Sequence read;

    @BeforeEach
    void setUp() {
        FactoryManager.setInstance(new FactoryManagerImpl());
        read = FactoryManager.getInstance().getSequenceFactory().createSequence("r", "TTTACGTAGCAAAA", AlphabetTools.DNATYPE);
    }

    @Test
    void goodRegionIsCutOut() {
        long trim = SmallRnaSampleTrimTools.encodeBounds(3, 10);
        assertEquals((10L << 32) | 3, trim);
        assertEquals("ACGTAGC", SmallRnaSampleTrimTools.extractGoodRegion(read, trim).getString());
        // end before start: the reverse complement of positions 3..9
        long reversed = SmallRnaSampleTrimTools.encodeBounds(10, 3);
        assertEquals("GCTACGT", SmallRnaSampleTrimTools.extractGoodRegion(read, reversed).getString());
        // mirrored onto the other strand of the 14 long read: 14-3=11, 14-10=4
        assertEquals(SmallRnaSampleTrimTools.encodeBounds(11, 4), SmallRnaSampleTrimTools.getReversedEncoding(trim, 14));
    }

    @Test
    void wholeReadAndNothing() {
        assertEquals("TTTACGTAGCAAAA",
                SmallRnaSampleTrimTools.extractGoodRegion(read, SmallRnaSampleTrimTools.getAllGoodEncoding(14)).getString());
        assertNull(SmallRnaSampleTrimTools.extractGoodRegion(read, SmallRnaSampleTrimTools.ALL_BAD));
        assertNull(SmallRnaSampleTrimTools.decodeBounds(SmallRnaSampleTrimTools.ALL_BAD));
    }

    /** The trimmed-away ends become Trim annotations: 0..2 and 10..13. */
    @Test
    void trimmedEndsAreAnnotated() {
        SmallRnaSampleTrimTools.annotateBadRegion(read, SmallRnaSampleTrimTools.encodeBounds(3, 10));
        List<Feature> features = read.getFeatures();
        assertEquals(2, features.size());
        // a region's end is exclusive
        assertEquals(new Region(0, 3).toString(), features.get(0).getRegion().toString());
        assertEquals(new Region(10, 14).toString(), features.get(1).getRegion().toString());
        assertEquals("Trim", features.get(0).getName());
    }
}
