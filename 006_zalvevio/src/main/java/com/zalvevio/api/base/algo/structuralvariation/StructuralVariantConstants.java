/*
 * Shared tuning constants for structural-variant detection. It also provides a score-fraction
 * threshold chosen by unaligned-end length, plus a default paired read group built once when the
 * class is initialized.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;

import java.util.UUID;

public final class StructuralVariantConstants {

    public static final int UNDO_THRESHOLD = 10000;
    public static final double MAX_PERCENT_FOR_REMOVED_LONG_READS = 0.25;
    public static final int MAX_READ_LENGTH = 5000;
	public static final int WINDOWS = 100;
	public static final int WINDOWS_SIZE = 1000;
	public static final int MIN_READ_WINDOWS_APPROACH = 1000000;
	public static final int MAX_DISTANCE_BROKEN_PAIRS = 50000;
	public static final int MIN_LENGTH_CONSENSUS = 3;
	public static final int MIN_LENGTH_CONSENSUS_SELF_MAP = 9;
	public static final int MIN_LENGTH_CROSS_MAP = 15;
	public static final int MAIN_SEARCH_LENGTH = 200;
	public static final int GAP_COST = 2;
	public static final int MIS_MATCH_COST = 1;
	public static final int MATCH_SCORE = 1;
	public static final double SCORE_FRACTION_CROSS_MAPPING = 0.70;
	public static final int MAX_REPEAT_LENGTH = 10;
	public static final int MAX_WORDSIZE_COMPLEXITY = 5;
	public static final int HASH_SIZE = 7;
	public static final double TOP_HASH_HITS = 0.6;
     
    public enum AlignMode {LEFT,RIGHT}

    /**
     * The required fraction falls as the consensus grows. A length of 20 or less gives 0.9, 21 to
     * 30 gives 0.8, and longer gives 0.7, so 25 maps to 0.8 and 31 maps to 0.7.
     */
    public static double getScoreFractionBreakPoints(int unalignedEndConsensusLength) {
        if(unalignedEndConsensusLength <= 20) {
            return 0.9;
        }else if(unalignedEndConsensusLength <= 30) {
            return 0.8;
        }
        return 0.7;
    }

    /**
     * Built during class initialization, so FactoryManager must already be usable when this class
     * is first touched.
     */
    public static final ReadGroup DEFAULT_READGROUP = createReadGroup();
    public static final int MIN_UNALIGNED_ENDS = 4;
    public static final int MAX_EXTEND = 10;
    public static final int DISTANCE_TO_MERGE = 10;
    public static final int MIN_SIZE_VARIANT = 8;
    public static final int MAX_SIZE_FEATURE = 100000;
    public static final AlignMode DEFAULT_ALIGNMODE = AlignMode.LEFT;
     
    /**
     * Sets the pair distance range to 180 to 250 with forward-reverse orientation and sample
     * "default". The id is a fresh random UUID, so it differs from one JVM run to the next.
     */
    private static ReadGroup createReadGroup() {
        ReadGroupBuilder builder = FactoryManager.getInstance().getReadGroupFactory().createReadGroupBuilder();
        builder.setMinDistance(180);
        builder.setMaxDistance(250);
        builder.setId(UUID.randomUUID().toString());
        builder.setSample("default");
        builder.setReadOrientation(PairedSequenceListTools.ReadOrientation.FORWARD_REVERSE);
        return builder.finish();
    } 
}
