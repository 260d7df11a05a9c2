package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;

import java.util.UUID;

/**
 * Holds the fixed thresholds, scoring values and defaults shared by the structural variant search.
 */
public final class StructuralVariantConstants {

    public static final int UNDO_THRESHOLD = 10000;
    //The total number of window in which the mappings are stored.
    public static final int WINDOWS = 100;

    /**
     * The number of initial windows before going to approach where a search for complex variations is started.
     */
    public static final int WINDOWS_SIZE = 1000;

    /**
     * The minimum number of reads before going to approach where a search for complex variations is started.
     */
    public static final int MIN_READ_WINDOWS_APPROACH = 1000000;

    /**
     * The maximum distance that a read can have to its pair when used to find a variant.
     */
    public static final int MAX_DISTANCE_BROKEN_PAIRS = 50000;

    /**
     * The minimum size of a consensus sequence that can be used for read mapping
     */
    public static final int MIN_LENGTH_CONSENSUS = 3;

    /**
     * The minimum size of a consensus sequence used to map agains it self.
     */
    public static final int MIN_LENGTH_CONSENSUS_SELF_MAP = 9;

    /**
     * The minimum size for a consensus sequence before getting involved in main search aproach to find variants.
     */
    public static final int MIN_LENGTH_CROSS_MAP = 15;

    /**
     * The number of sequence mappings included in one window.
     */
    public static final int MAIN_SEARCH_LENGTH = 200;

    /**
     * P is the cost of a continuing gap.
     */
    public static final int GAP_COST = 2;
    /**
     * D is the cost of a mismatch.
     */
    public static final int MIS_MATCH_COST = 1;
    /**
     * S is the reward for a match.
     */
    public static final int MATCH_SCORE = 1;

    /**
     * A score is calculated for each mapping. When mapping consensus sequences to each other, the best mapping is kept
     * for all consensus sequences. A threshold is then determined for the best score, and only mappings above that
     * threshold is accepted as real
     */
    public static final double SCORE_FRACTION_CROSS_MAPPING = 0.7;

    /**
     * Determines the size of a repeat that can pass the filter applied before finding cluster of reads with unaligned
     * ends.
     */
    public static final int MAX_REPEAT_LENGTH = 10;

    /**
     * Determines the maximum complexity of a sequence that can pass the filter applied before finding cluster of reads
     * with unaligned ends.
     */
    public static final int MAX_WORDSIZE_COMPLEXITY = 5;
    public static final int HASH_SIZE = 7;

    /**
     * Determines the maximum number of local hits that are investigated when mapping reads/sequence in a hash table.
     */
    public static final double TOP_HASH_HITS = 0.6;

    /**
     * Shorter sequences must score a larger fraction of the best score. Bounds are inclusive, so a
     * length of 20 gives 0.9, 21 to 30 give 0.8, and 31 or more give 0.7, the same as
     * SCORE_FRACTION_CROSS_MAPPING.
     */
    public static double getScoreFractionBreakPoints(int length) {
        if (length <= 20) {
            return 0.9;
        } else if (length <= 30) {
            return 0.8;
        } else {
            return 0.7;
        }
    }

    /**
     * Built once when the class is loaded. It calls FactoryManager, so the read group factory must
     * be available before this class is first used. The id is a random UUID, so it differs on
     * every run.
     */
    public static final ReadGroup DEFAULT_READGROUP = createReadGroup();

    /**
     * The threshold of ends that is in concordance value for a consensus sequence to be further investigated.
     */
    public static final int MIN_UNALIGNED_ENDS = 4;

    /**
     * This is the length used to extend ends during a search for clusters of reads to form a consensus sequence that
     * can be investigated for presence of inversions/deletions/duplications/tandemduplications and translocations.
     */
    public static final int MAX_EXTEND = 10;
    /**
     * This is the distance used to merge regions when the mainResult of finding others is investigated.
     */
    public static final int DISTANCE_TO_MERGE = 10;

    /**
     * The minimum size of a variant.
     */
    public static final int MIN_SIZE_VARIANT = 8;
    /**
     * Any feature larger than this size will not be separated into it's own contig.
     */
    public static final int MAX_SIZE_FEATURE = 100000;

    /**
     * Describes a paired read group with a distance of 180 to 250 and forward-reverse orientation,
     * under the sample name "default".
     */
    private static ReadGroup createReadGroup() {
        final ReadGroupBuilder rgBuilder = FactoryManager.getInstance().getReadGroupFactory().createReadGroupBuilder();
        rgBuilder.setMinDistance(180);
        rgBuilder.setMaxDistance(250);
        rgBuilder.setId(UUID.randomUUID().toString());
        rgBuilder.setSample("default");
        rgBuilder.setReadOrientation(PairedSequenceListTools.ReadOrientation.FORWARD_REVERSE);
        return rgBuilder.finish();
    }

    public static enum AlignMode {
        LEFT, RIGHT
    }

    /**
     * Alignment uses the LEFT mode unless another mode is given.
     */
    public static final AlignMode DEFAULT_ALIGNMODE = AlignMode.LEFT;
}
