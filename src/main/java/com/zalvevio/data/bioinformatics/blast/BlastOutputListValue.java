/*
 * Carries the saved fields of BlastOutputList; Java serialization writes them after those of
 * CLCObjectImplValue, and with serialVersionUID fixed at 1 a field whose type changes makes older
 * streams fail to read.
 */
package com.zalvevio.data.bioinformatics.blast;

import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;

/**
 * Saved state of BlastOutputList: its writeReplace fills these fields and its restoreState reads them back.
 */
public class BlastOutputListValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    /**
     * Declared as List, so whichever list class is stored here is recorded in the stream and
     * rebuilt on reading.
     */
    public List<Double> greatestBitScore;
    public List<String> greatestBitScoreAcc;
    public List<String> greatestBitScoreDesc;
    public List<Integer> greatestHitLength;
    public List<String> greatestHitLengthAcc;
    public List<String> greatestHitLengthDesc;
    public List<Double> greatestIdentityPercentage;
    public List<String> greatestIdentityPercentageAcc;
    public List<String> greatestIdentityPercentageDesc;
    public List<Double> greatestPositivePercentage;
    public List<String> greatestPositivePercentageAcc;
    public List<String> greatestPositivePercentageDesc;
    public List<Double> lowestEValue;
    public List<String> lowestEValueAcc;
    public List<String> lowestEValueDesc;
    public List<Integer> numHits;
    public List<String> querySequenceName;
    /**
     * Written after the lists; older streams lacking it read it as null.
     */
    public String uniqueId;
}
