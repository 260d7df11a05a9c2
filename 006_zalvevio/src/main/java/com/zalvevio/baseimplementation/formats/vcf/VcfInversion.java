/*
 * Builds one tab-separated VCF data line for an inversion feature, with the symbolic ALT <INV> and
 * SVTYPE, SVLEN and END in INFO. The constructor reads position, length, anchor base and the
 * Count, Coverage and Zygosity annotations once into final fields, and getVcfDataLines only
 * formats them. The static getFormatAndSampleString builds the FORMAT and sample columns and is
 * shared with VcfLongIndel.
 */
package com.zalvevio.baseimplementation.formats.vcf;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.base.algo.export.vcf.VcfExportAlgoParameters;
import com.zalvevio.api.clc.formats.vcf.VcfLongIndelFeature;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;

import java.util.Arrays;
import java.util.List;

/**
 * This class represents an inversion in a data row of a .vcf file.
 * It can create code for the data row and keep track of some annotations
 */
public class VcfInversion {
    private final Chromosome chromosome;
    private final int startPosition;
    private final int endPosition;
    private final int svlen;
    private final char symbol;
    private final Zygosity zygosity;
    private final Integer count;
    private final Integer coverage;
    private final VcfExportAlgoParameters.VcfWriterParameters p;
    private final List<ClcKeyValue> annotations;

    public VcfInversion(Chromosome chromosome, Feature inversion, SymbolSource reference, VcfExportAlgoParameters.VcfWriterParameters p) throws AlgoException {
        this.chromosome = chromosome;
        Region region = inversion.getRegion();
        // The +1 and -1 cancel, so POS is the region's minimum position; e.g. min 100 and size 50
        // give POS 100, SVLEN 50, END 150.
        startPosition = region.getFirstPos().getMin() + 1 - 1;
        svlen = region.getSize();
        endPosition = startPosition + svlen;
        // The single reference base at the start fills the REF column.
        symbol = VcfCnv.getAnchorSymbol(reference, region.getFirstPos().getMin()).getCharName();
        //Collect some annotations
        count = VcfLongIndelFeature.getIntAnnotation(inversion, "Count");
        coverage = VcfLongIndelFeature.getIntAnnotation(inversion, "Coverage");
        // Matched by string form against each Zygosity constant; with no annotation or no match
        // the call stays Homozygous.
        Object zygosityValue = inversion.getFirstAnnotation("Zygosity");
        Zygosity zygosity = Zygosity.Homozygous;
        if (zygosityValue != null) {
            for (Zygosity zygosityEnum : Zygosity.values()) {
                if (zygosityEnum.toString().equals(zygosityValue.toString())) {
                    zygosity = zygosityEnum;
                }
            }
        }
        this.zygosity = zygosity;
        this.p = p;
        // With annotation export off an empty list is kept, so getInfoString gets nothing to add.
        if (p.getExportAnnotations()) {
            annotations = IteratorTools.getList(inversion.getAnnotationIterator());
        } else {
            annotations = List.of();
        }
    }

    /**
     * Column order is CHROM, POS, ID, REF, ALT, QUAL, FILTER, INFO, then FORMAT and one sample
     * column, ending in a newline.
     */
    public VcfDataLine getVcfDataLines(int inversionId, final VcfAnnotationsToInfo annotationToInfo) {
        //Instantiate string builder for data lines
        StringBuilder builder = new StringBuilder();

        //Write the line
        builder.append(chromosome.getName());
        builder.append('\t');
        builder.append(Integer.toString(startPosition));
        builder.append('\t');
        builder.append(VcfTools.MISSING_VALUE);
        builder.append('\t');
        builder.append(symbol);
        builder.append('\t');
        builder.append("<INV>");
        builder.append('\t');
        builder.append(VcfTools.MISSING_VALUE);
        builder.append('\t');
        builder.append(VcfTools.MISSING_VALUE);
        builder.append('\t');
        builder.append("SVTYPE=INV;SVLEN=" + svlen + ";END=" + endPosition);
        final String infoString = annotationToInfo.getInfoString(annotations);
        // Extra INFO fields follow a ';' only when the converter returns something other than ".".
        if (!infoString.equals(VcfTools.MISSING_VALUE)) {
            builder.append(VcfTools.INFO_FIELD_ID_SEPARATOR);
            builder.append(infoString);
        }

        builder.append('\t');
        builder.append(getFormatAndSampleString(count, coverage, zygosity, p));

        builder.append('\n');

        //Return the lines:
        return new VcfDataLine(builder.toString(), startPosition, false);
    }

    /**
     * Ploidy starts at 1, rises to the enforced minimum, rises to 2 for heterozygous calls, and is
     * capped last by the enforced maximum, so a maximum of 1 turns a heterozygous call into a
     * single "1". FORMAT is GT, then AD or CLCAD2 by the complex-representation setting, then DP.
     */
    public static String getFormatAndSampleString(Integer count, Integer coverage, Zygosity zygosity, VcfExportAlgoParameters.VcfWriterParameters p) {
        final boolean useAdAndNotClcAd2 = p.getComplexRepresent().useAdAndNotClcad2CountFormat();

        //For format and samples column
        Integer referenceCount = null;
        //Determine the genotype to enter
        int ploidy = 1;
        if (p.getEnforceMinPloidy() != null) {
            ploidy = Math.max(ploidy, p.getEnforceMinPloidy());
        }
        if (zygosity == Zygosity.Heterozygous && ploidy < 2) {
            ploidy = 2;
        }
        if (p.getEnforceMaxPloidy() != null) {
            ploidy = Math.min(ploidy, p.getEnforceMaxPloidy());
        }
        String[] genotypes = new String[ploidy];
        Arrays.fill(genotypes, "1");
        // One "1" among "0"s, sorted so the "1" is last: ploidy 2 gives "0/1", ploidy 3 gives
        // "0/0/1".
        if (zygosity == Zygosity.Heterozygous && ploidy >= 2) {
            Arrays.fill(genotypes, "0");
            genotypes[0] = "1";
            Arrays.sort(genotypes);
            // Reference count is set only for heterozygous calls with both values; count 8 and
            // coverage 20 in AD mode give "0/1:12,8:20", while a homozygous call writes
            // "1:.,8:20".
            if (count != null && coverage != null) {
                if (useAdAndNotClcAd2) { //ref count is not defined in the CLCAD2 version
                    referenceCount = coverage - count;
                } else {
                    referenceCount = 0;
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        builder.append("GT:" + (useAdAndNotClcAd2 ? "AD" : "CLCAD2") + ":DP");

        builder.append('\t');
        builder.append(String.join("/", genotypes) +
                ":" + getVcfFormatInteger(referenceCount) +
                "," + getVcfFormatInteger(count) +
                ":" + getVcfFormatInteger(coverage));

        return builder.toString();
    }

    /**
     * Null becomes "." so the colon and comma layout stays intact.
     */
    private static String getVcfFormatInteger(Integer i) {
        return (i == null ? VcfTools.MISSING_VALUE : i.toString());
    }
}
