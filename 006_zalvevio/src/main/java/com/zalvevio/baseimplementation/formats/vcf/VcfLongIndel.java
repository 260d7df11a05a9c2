/*
 * Turns a long insertion or deletion into one VCF data line with a symbolic ALT and SVTYPE, SVLEN
 * and END in INFO. One constructor reads its values from a Feature through the VcfLongIndelFeature
 * wrapper; the other takes a Variant, accepts only insertions and deletions, and derives positions
 * and lengths itself. isLongIndel decides by length whether a variant belongs here.
 * getVcfDataLines writes the fixed columns and hands count, coverage and zygosity to
 * VcfInversion.getFormatAndSampleString, so genotype and ploidy rules match inversion lines.
 */
package com.zalvevio.baseimplementation.formats.vcf;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.base.algo.export.vcf.VcfExportAlgoParameters;
import com.zalvevio.api.clc.formats.vcf.VcfLongIndelFeature;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlterationTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlterationType;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;

import java.util.List;

/**
 * This class represents a long insertion/deletion in a data row of a .vcf file.
 * It can create code for the data row and keep track of some annotations.
 */
public class VcfLongIndel {
    private final Chromosome chromosome;
    private final int startPosition;
    private final int endPosition;
    private final String alt;
    private final String svtype;
    private final int svlen;
    private final char symbol;
    private final Integer count;
    private final Integer coverage;
    private final Zygosity zygosity;
    private final List<ClcKeyValue> annotations;
    private final VcfExportAlgoParameters.VcfWriterParameters p;

    public VcfLongIndel(Chromosome chromosome, Feature longIndelFeature, SymbolSource reference, VcfExportAlgoParameters.VcfWriterParameters p) throws AlgoException {
        // Type, positions, SVLEN, count, coverage and zygosity all come from the wrapper; this
        // constructor computes none of them.
        VcfLongIndelFeature vcfLongIndel = new VcfLongIndelFeature(longIndelFeature);
        this.chromosome = chromosome;
        this.alt = vcfLongIndel.getType().getVcfAlt();
        this.startPosition = vcfLongIndel.getVcfStart();
        this.endPosition = vcfLongIndel.getVcfEnd();
        this.svtype = vcfLongIndel.getType().getSvType();
        this.svlen = vcfLongIndel.getSvLen();
        // The anchor base is read at the VCF start position and fills the REF column.
        this.symbol = VcfCnv.getAnchorSymbol(reference, startPosition).getCharName();
        //Collect some annotations
        this.count = vcfLongIndel.getCount();
        this.coverage = vcfLongIndel.getCoverage();
        this.zygosity = vcfLongIndel.getZygosity();
        this.p = p;
        // Without annotation export an empty list is kept, so INFO carries only the SV fields.
        if (p.getExportAnnotations()) {
            annotations = IteratorTools.getList(longIndelFeature.getAnnotationIterator());
        } else {
            annotations = List.of();
        }
    }

    public VcfLongIndel(Chromosome chromosome, Variant longIndel, SymbolSource reference, VcfExportAlgoParameters.VcfWriterParameters p) throws AlgoException {
        SequenceAlteration seqAlt = longIndel.getSequenceAlteration();
        // Any other alteration type is rejected before a field is set; isLongIndel accepts the
        // same two types, so callers can test with it first.
        if (seqAlt.getType() != SequenceAlterationType.INSERTION && seqAlt.getType() != SequenceAlterationType.DELETION) {
            throw new IllegalArgumentException("Unsupported variant type: " + longIndel);
        }
        this.chromosome = chromosome;
        boolean isInsertion = seqAlt.getType() == SequenceAlterationType.INSERTION;
        // SVLEN is signed: positive for insertions, negative for deletions, e.g. a 300-base
        // deletion gives -300.
        this.svlen = (isInsertion ? 1 : -1) * (SequenceAlterationTools.getLength(seqAlt));
        if (isInsertion) {
            this.startPosition = seqAlt.getStart() + 1 - 1; //Starting base in vcf is inclusive for insertions
            // An insertion covers no reference bases, so END equals POS; an insertion of 500 bases
            // at 1000 writes POS 1000, SVLEN 500, END 1000.
            this.endPosition = startPosition + 1 - 1;
            this.alt = "<INS>";
            this.svtype = "INS";
        } else {
            this.startPosition = seqAlt.getStart() + 1 - 1;
            // END is POS plus the deleted length, so a 300-base deletion at 1000 writes END 1300.
            this.endPosition = startPosition + Math.abs(svlen);
            this.alt = "<DEL>";
            this.svtype = "DEL";
        }
        // seqAlt.getStart() equals startPosition here, so both branches read the anchor base at
        // POS.
        this.symbol = VcfCnv.getAnchorSymbol(reference, seqAlt.getStart()).getCharName();

        //Collect some annotations
        if (longIndel instanceof MappingVariant mappingVariant) {
            // Only a MappingVariant carries count and coverage; for other variants both stay null
            // and are written as "." in the AD or CLCAD2 and DP fields.
            this.count = mappingVariant.getCount();
            this.coverage = mappingVariant.getCoverage();
        } else {
            this.count = null;
            this.coverage = null;
        }
        this.zygosity = longIndel.getZygosity();
        this.p = p;
        if (p.getExportAnnotations()) {
            annotations = IteratorTools.getList(longIndel.getAnnotationIterator());
        } else {
            annotations = List.of();
        }
    }

    /**
     * Function to check if an {@link Variant} is an long insertion or a long deletion
     *
     * @param variant         - The variant to check
     * @param maxIndelLength: The maximal length an indel can have before it is considered a long indel
     * @return true if the {@code variant} is a long indel, i.e. a long insertion/deletion
     */
    public static boolean isLongIndel(Variant variant, int maxIndelLength) {
        // The length test is strict: with maxIndelLength 50, a 50-base deletion is not long and a
        // 51-base one is; alteration types other than insertion and deletion never count as long.
        final SequenceAlteration seqAlt = variant.getSequenceAlteration();
        return (seqAlt.getType() == SequenceAlterationType.INSERTION || seqAlt.getType() == SequenceAlterationType.DELETION)
                && SequenceAlterationTools.getLength(seqAlt) > maxIndelLength;
    }

    public VcfDataLine getVcfDataLines(final VcfAnnotationsToInfo annotationToInfo) {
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
        builder.append(alt);
        builder.append('\t');
        builder.append(VcfTools.MISSING_VALUE);
        builder.append('\t');
        builder.append(VcfTools.MISSING_VALUE);
        builder.append('\t');
        // SVTYPE and ALT come from constructor fields, so insertion and deletion lines differ only
        // in these, SVLEN and END.
        builder.append("SVTYPE=" + svtype + ";SVLEN=" + svlen + ";END=" + endPosition);
        final String infoString = annotationToInfo.getInfoString(annotations);
        if (!infoString.equals(VcfTools.MISSING_VALUE)) {
            builder.append(VcfTools.INFO_FIELD_ID_SEPARATOR);
            builder.append(infoString);
        }

        builder.append('\t');
        // Reusing the inversion helper keeps ploidy enforcement and the AD or CLCAD2 choice
        // identical across structural variant lines.
        builder.append(VcfInversion.getFormatAndSampleString(count, coverage, zygosity, p));

        builder.append('\n');

        //Return the lines:
        return new VcfDataLine(builder.toString(), startPosition, false);
    }
}
