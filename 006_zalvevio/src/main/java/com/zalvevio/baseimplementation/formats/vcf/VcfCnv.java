package com.zalvevio.baseimplementation.formats.vcf;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.Locale;

/**
 * One CNV feature written as a symbolic "<CNV>" VCF record. All fields are computed once in the
 * constructor.
 */
public class VcfCnv {

    public static final String FOLD_CHANGE = "Fold-change (adjusted)";
    public static final double ASSUMED_SAMPLE_PURITY_PERCENT = 100.0;

    private Chromosome chromosome;
    private int startPosition;
    private Symbol symbol;
    private double foldChange;
    private double copyNumber;
    private int endPostion;
    private int length;

    public VcfCnv(Chromosome chromosome, Feature feature, SymbolSource reference) throws AlgoException {
        this.chromosome = chromosome;

        Region region = feature.getRegion();
        // CNVs are represented with reference position of first position in region of feature.
        // VCF positions are 1-based, while our regions are 0-based. Thus we add 1 to the start position.
        startPosition = region.getFirstPos().getMin() + 1;

        // startPosition is already 1-based, so reading the symbol before it gives the region's
        // first base. A reference of length 1 makes this throw IllegalArgumentException.
        symbol = getAnchorSymbol(reference, startPosition);

        // Exactly one fold-change value must be present, or AlgoException is thrown. A non-Double
        // value throws ClassCastException, and a value of 0 makes the next line throw
        // IllegalArgumentException.
        foldChange = getAnnotation(feature, FOLD_CHANGE, Double.class);
        copyNumber = calculateCopyNumberAssumingCancerPercentage(foldChange, ASSUMED_SAMPLE_PURITY_PERCENT);
        // END position is the highest position of the CNV. Since our regions are 0-based, add 1.
        endPostion = region.getLastPos().getMax() + 1;
        // SVLEN is the region size, taken directly rather than from END minus POS.
        length = region.getSize();
    }

    /**
     * Requires exactly one value under the key. A missing value and several values both raise the
     * same AlgoException.
     */
    static <T> T getAnnotation(Feature feature, String key, Class<T> clazz) throws AlgoException {
        Object[] objs = feature.getAnnotation(key);
        if (objs == null || objs.length != 1) {
            throw new AlgoException("Expected " + key + " annotation is missing");
        }

        return clazz.cast(objs[0]);
    }

    public VcfDataLine getVcfDataLine() {
        StringBuilder builder = new StringBuilder();
        builder.append(chromosome.getName());
        builder.append('\t');
        builder.append(Integer.toString(startPosition));
        builder.append('\t');
        builder.append(".");
        builder.append('\t');
        builder.append(symbol.getCharName());
        // using a dot '.' to indicate missing qual type. Also added filter, info, and also format for genotypes.
        builder.append('\t');

        // Locale.US keeps "." as the decimal separator whatever the default locale is. A NaN copy
        // number prints as "NaN".
        String foldChangeStr = String.format(Locale.US, "%.2f", foldChange);
        String copyNumberStr = String.format(Locale.US, "%.2f", copyNumber);
        // ID, QUAL and FILTER are ".", and the genotype is "./." followed by FC and CN in FORMAT
        // order. The content includes the trailing newline.
        builder.append("<CNV>\t.\t.\tSVTYPE=CNV;SVLEN="+Integer.toString(length)+";END="+Integer.toString(endPostion)+"\tGT:FC:CN\t./.:"+foldChangeStr+":"+copyNumberStr+"\n");

        return new VcfDataLine(builder.toString(), startPosition, false);
    }

    /**
     * Find nucleotide position with an <code>AnchorBase</code>. If the position is the start of the
     * the symbol source, the next symbol is used instead.
     * @param symbolSource source containing symbols
     * @param position the 0-based position of the symbol
     * @return The Symbol either before the given position in the given symbol source,
     * or the first symbol if position is 0.
     */
    static Symbol getAnchorSymbol(SymbolSource symbolSource, int position) {
        // Accepted positions are 0 to the source length inclusive.
        if (position < 0 || position > symbolSource.getLength() || symbolSource.getLength() == 1) {
            throw new IllegalArgumentException("Reference position not within range of symbol source or symbol source only contains one symbol.");
        }
        // Position 0 has no base before it, so the base at index 1 is used.
        if (position == 0) {
            return VcfTools.ALPHABET.getSymbol(VcfTools.ALPHABET.getSynonym(
                            symbolSource.getSymbolIterator(position + 1, position + 2).next()));
        }
        return VcfTools.ALPHABET.getSymbol(VcfTools.ALPHABET.getSynonym(
                        symbolSource.getSymbolIterator(position - 1, position).next()));
    }

    /**
     * Given an observed fold change and an assumption about the fraction of cancer cells in the sample,
     * calculate the estimated copy number in the entire sample, assuming two copies in the control.
     *
     * The logic behind this linear relationship is that if the cancer samples gives a higher allelic fraction,
     * the remainder of the cancer sample is required. This should equal <code>(observedFoldChange - 1) / (cancerPercentage / 100.0)</code>. Adding one gives the total fold change across
     * the entire sample, which is equivalent to the copy number.
     *
     * Note: If the observed fold change is negative, we use the negative reciprocal (-1/x) instead of the observed fold change.
     * If the estimated copy number is negative, it is reported as <code>Double.NaN</code>.
     *
     * @param observedFoldChange the fold change observed by the CNV callers
     * @param cancerPercentage The assumed fraction of cancer cells in the cancer sample.
     *                         Must be larger than 0 and less than or equal to 100.
     * @return the copy number
     */
    public static double calculateCopyNumberAssumingCancerPercentage(double observedFoldChange, double cancerPercentage) {
        // Example at 100% purity: fold change 1.5 gives 2*(0.5/1+1) = 3.0. Fold change -2 becomes
        // ratio 0.5 and gives 1.0.
        if (observedFoldChange == 0) {
            throw new IllegalArgumentException("Observed fold change is not allowed to be 0");
        }
        if (cancerPercentage == 0) {
            throw new IllegalArgumentException("Cancer percentage is not allowed to be 0");
        }
        // A negative fold change -x stands for a ratio of 1/x.
        double ratio = observedFoldChange > 0 ? observedFoldChange : -1 / observedFoldChange;

        double copyNumber = 2*((ratio - 1) / (cancerPercentage / 100) + 1);
        // Only purities below 100 can push this below 0. For example, ratio 0.2 at 50% gives
        // 2*(-0.8/0.5+1) = -1.2, which is returned as NaN.
        return copyNumber >= 0 ? copyNumber : Double.NaN;
    }
}
