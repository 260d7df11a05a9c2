/*
 * Writes the meta-information block and column header line of a VCF file for a set of variant
 * tracks and optional fusion, CNV, inversion and long-indel feature tracks. The constructor stores
 * the tracks and decides once whether long indels are present. writeVcfHeader then emits the ##
 * lines in a fixed order (file basics, reference overlap, ALT, INFO, FORMAT) and ends with the
 * #CHROM line. Each ALT, INFO and FORMAT group is gathered in a LinkedHashSet, so a definition
 * requested by several track kinds is written once, in the order it was first requested. Sample
 * names and the file origin are built from the same tracks in the same order.
 */
package com.zalvevio.baseimplementation.formats.vcf;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.clc.base.algo.export.vcf.VcfExportAlgoParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class VcfHeaderBuilder {
    /**
     * Sample name used in the table header for any track whose name is null.
     */
    private static final String NONAME_SAMPLE = "NoName";

    private final List<VariantTrack> variantTracks;
    private final FeatureTrack fusionTrack;
    private final FeatureTrack cnvTrack;
    private final FeatureTrack inversionTrack;
    private final FeatureTrack longIndelsTrack;
    private final List<FeatureTrack> emptyFeatureTracks;
    private final SymbolTrack referenceTrack;
    /**
     * INFO definitions for variant annotations; each value is written as an extra INFO line after
     * the built-in ones, and a null map adds none.
     */
    private final Map<String, VcfInfoMetaInformation> variantAnnotationToInfo;
    private final VcfExportAlgoParameters.ComplexRepresent complexRepresent;
    private final String referenceDescription;
    private final String variantTracksDescription;
    /**
     * True when a long-indel track was given or, failing that, when any variant is a long indel;
     * it switches on the symbolic ALT entries and the structural INFO and FORMAT lines.
     */
    private final boolean hasLongIndels;

    public VcfHeaderBuilder(List<VariantTrack> variantTracks,
                            FeatureTrack fusionTrack,
                            FeatureTrack cnvTrack,
                            FeatureTrack inversionTrack,
                            FeatureTrack longIndelsTrack,
                            List<FeatureTrack> emptyFeatureTracks,
                            SymbolTrack referenceTrack,
                            Map<String, VcfInfoMetaInformation> variantAnnotationToInfo,
                            String referenceDescription,
                            String variantTracksDescription,
                            VcfExportAlgoParameters.ComplexRepresent complexRepresent,
                            int maxIndelLength) {
        this.variantTracks = variantTracks;
        this.fusionTrack = fusionTrack;
        this.cnvTrack = cnvTrack;
        this.inversionTrack = inversionTrack;
        this.longIndelsTrack = longIndelsTrack;
        this.emptyFeatureTracks = emptyFeatureTracks;
        this.referenceTrack = referenceTrack;
        this.variantAnnotationToInfo = variantAnnotationToInfo;
        this.complexRepresent = complexRepresent;
        this.referenceDescription = referenceDescription;
        this.variantTracksDescription = variantTracksDescription;
        // A separate long-indel track settles the question without a scan; only when that track is
        // absent and there are variant tracks are the variants checked, with maxIndelLength passed
        // to VcfLongIndel as the threshold.
        boolean hasLongIndels = this.longIndelsTrack != null;
        if (this.longIndelsTrack == null && !variantTracks.isEmpty()) {
            hasLongIndels = hasLongIndelVariants(variantTracks, maxIndelLength);
        }
        this.hasLongIndels = hasLongIndels;
    }

    /**
     * Walks every variant of every chromosome in every track and returns at the first long indel,
     * so a full scan happens only when none is found.
     */
    private boolean hasLongIndelVariants(List<VariantTrack> variantTracks, int maxIndelLength) {
        for (VariantTrack variantTrack : variantTracks) {
            for (Chromosome chromosome : variantTrack.getGenome()) {
                for (Variant variant : variantTrack.getTracklet(chromosome)) {
                    if (VcfLongIndel.isLongIndel(variant, maxIndelLength)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Every ## meta-information line must come before the #CHROM line, so the table header is
     * written last.
     */
    public void writeVcfHeader(BufferedWriter writer, Charset encoding) throws IOException {
        writeBasicMetaInformation(writer, encoding);
        writeComplexRepresentMetaInformation(writer);
        writeAltMetaInformationLines(writer);
        writeInfoMetaInformationLines(writer);
        writeFormatMetaInformationLines(writer);
        writeTableHeader(writer);
    }


    /**
     * Writes file format, the current date as eight digits (year, month, day), encoding, origin,
     * source program with version, reference and one contig line per reference chromosome.
     */
    private void writeBasicMetaInformation(BufferedWriter writer, Charset encoding) throws IOException {
        writeMetaInformationLine(writer, VcfTools.VcfMetaInformationType.FILE_FORMAT.key, VcfTools.SUPPORTED_FILE_FORMAT.value);
        writeMetaInformationLine(writer, VcfTools.VcfMetaInformationType.FILE_DATE.key, new SimpleDateFormat("yyyyMMdd").format(new Date()));

        writeMetaInformationLine(writer, VcfTools.VcfMetaInformationType.FILE_ENCODING.key, encoding.toString());
        // Without a given description, the origin is the "/"-prefixed path of every source track,
        // joined by ";".
        writeMetaInformationLine(writer, VcfTools.VcfMetaInformationType.FILE_ORIGIN.key, variantTracksDescription == null ? getFullPathFileNames() : variantTracksDescription);
        String sourceProgram = ProgramInfo.getProductName() + " " + ProgramInfo.getVersionString();
        writeMetaInformationLine(writer, VcfTools.VcfMetaInformationType.SOURCE.key, sourceProgram);
        writeMetaInformationLine(writer, VcfTools.VcfMetaInformationType.REFERENCE.key, referenceDescription == null ? getReferencePath() : referenceDescription);
        // A chromosome chr1 of length 1000 yields ##contig=<ID=chr1,length=1000>; referenceTrack
        // must be set because its genome is read here.
        for (Chromosome chr : referenceTrack.getGenome().getChromosomes()) {
            writeMetaInformationLine(writer, VcfTools.VcfMetaInformationType.CONTIG.key, String.format("<ID=%s,length=%d>", chr.getName(), chr.getLength()));
        }
    }

    /**
     * Prefixes the reference track's persistence path with "/", in the same form
     * getFullPathFileNames uses.
     */
    private String getReferencePath() {
        return "/" + PersistenceUtil.getPath(referenceTrack);
    }

    /**
     * The reference-overlap line is written only when variant tracks exist and a representation
     * was chosen; both NO_REF_OVERLAP modes give "false", and any other mode gives "true".
     */
    private void writeComplexRepresentMetaInformation(BufferedWriter writer) throws IOException {
        if (!variantTracks.isEmpty() && complexRepresent != null) {
            String refOverlap = complexRepresent.equals(VcfExportAlgoParameters.ComplexRepresent.NO_REF_OVERLAP_LEGACY) ||
                    complexRepresent.equals(VcfExportAlgoParameters.ComplexRepresent.NO_REF_OVERLAP_STAR) ? "false" : "true";
            writeMetaInformationLine(writer, VcfTools.VcfMetaInformationType.REF_OVERLAP.key, refOverlap);
        }
    }

    /**
     * CNV and inversion tracks each add one symbolic ALT, and long indels add INS, DEL and tandem
     * DUP; the order of addition sets the output order.
     */
    private void writeAltMetaInformationLines(BufferedWriter writer) throws IOException {
        LinkedHashSet<VcfAltMetaInformation> altSet = new LinkedHashSet<>();
        if (cnvTrack != null) {
            altSet.add(VcfAltMetaInformation.VcfAltSupportedId.CNV.vcfAltMetaInformation);
        }
        if (inversionTrack != null) {
            altSet.add(VcfAltMetaInformation.VcfAltSupportedId.INV.vcfAltMetaInformation);
        }
        if (hasLongIndels) {
            altSet.add(VcfAltMetaInformation.VcfAltSupportedId.INS.vcfAltMetaInformation);
            altSet.add(VcfAltMetaInformation.VcfAltSupportedId.DEL.vcfAltMetaInformation);
            altSet.add(VcfAltMetaInformation.VcfAltSupportedId.DUP_TANDEM.vcfAltMetaInformation);
        }
        for (VcfAltMetaInformation vcfAltMetaInformation : altSet) {
            writeMetaInformationLine(writer, VcfTools.VcfMetaInformationType.ALT.key, "<" + vcfAltMetaInformation.asString() + ">");
        }
    }

    /**
     * SVTYPE is requested both for fusions and for CNV, inversion or long indels, and the set
     * keeps that constant once; with fusions and CNVs the lines are SVTYPE, READ_COUNT, SVLEN,
     * END.
     */
    private void writeInfoMetaInformationLines(BufferedWriter writer) throws IOException {
        LinkedHashSet<VcfInfoMetaInformation> infoSet = new LinkedHashSet<>();
        if (fusionTrack != null) {
            infoSet.add(VcfInfoMetaInformation.VcfInfoSupportedId.SVTYPE.vcfInfoMetaInformation);
            infoSet.add(VcfInfoMetaInformation.VcfInfoSupportedId.READ_COUNT.vcfInfoMetaInformation);
        }
        if (cnvTrack != null || inversionTrack != null || hasLongIndels) {
            infoSet.add(VcfInfoMetaInformation.VcfInfoSupportedId.SVTYPE.vcfInfoMetaInformation);
            infoSet.add(VcfInfoMetaInformation.VcfInfoSupportedId.SVLEN.vcfInfoMetaInformation);
            infoSet.add(VcfInfoMetaInformation.VcfInfoSupportedId.END.vcfInfoMetaInformation);
        }
        // Annotation definitions follow the built-ins; VcfInfoMetaInformation defines no equals,
        // so only the very same instance collapses in this set.
        if (variantAnnotationToInfo != null) {
            infoSet.addAll(variantAnnotationToInfo.values());
        }
        for (VcfInfoMetaInformation vcfInfoMetaInformation : infoSet) {
            writeMetaInformationLine(writer, VcfTools.VcfMetaInformationType.INFO.key, "<" + vcfInfoMetaInformation.asString() + ">");
        }
    }

    /**
     * With variant tracks and a CNV track, for example, the lines come out as GT, DP, the
     * allele-count format, FC, CN, because repeats of GT are kept at their first position.
     */
    private void writeFormatMetaInformationLines(BufferedWriter writer) throws IOException {
        LinkedHashSet<VcfFormatMetaInformation> formatSet = new LinkedHashSet<>();
        // Resolved once from the representation and reused for the variant and fusion branches.
        VcfFormatMetaInformation adFormat = getAdFormat(complexRepresent);
        if (!variantTracks.isEmpty()) {
            formatSet.add(VcfFormatMetaInformation.VcfFormatSupportedId.GT.vcfFormatMetaInformation);
            formatSet.add(VcfFormatMetaInformation.VcfFormatSupportedId.DP.vcfFormatMetaInformation);
            formatSet.add(adFormat);
        }
        if (fusionTrack != null) {
            formatSet.add(adFormat);
        }
        if (cnvTrack != null) {
            formatSet.add(VcfFormatMetaInformation.VcfFormatSupportedId.GT.vcfFormatMetaInformation);
            formatSet.add(VcfFormatMetaInformation.VcfFormatSupportedId.FC.vcfFormatMetaInformation);
            formatSet.add(VcfFormatMetaInformation.VcfFormatSupportedId.CN.vcfFormatMetaInformation);
        }
        if (inversionTrack != null || hasLongIndels) {
            formatSet.add(VcfFormatMetaInformation.VcfFormatSupportedId.GT.vcfFormatMetaInformation);
            formatSet.add(getAdFormat(complexRepresent));
            formatSet.add(VcfFormatMetaInformation.VcfFormatSupportedId.DP.vcfFormatMetaInformation);
        }
        for (VcfFormatMetaInformation vcfFormatMetaInformation : formatSet) {
            writeMetaInformationLine(writer, VcfTools.VcfMetaInformationType.FORMAT.key, "<" + vcfFormatMetaInformation.toString() + ">");
        }
    }

    /**
     * Returns AD when the representation asks for it and CLCAD2 otherwise; the argument is
     * dereferenced, so it must be non-null.
     */
    static VcfFormatMetaInformation getAdFormat(VcfExportAlgoParameters.ComplexRepresent complexRepresent) {
        if (complexRepresent.useAdAndNotClcad2CountFormat()) {
            return VcfFormatMetaInformation.VcfFormatSupportedId.AD.vcfFormatMetaInformation;
        } else {
            return VcfFormatMetaInformation.VcfFormatSupportedId.CLCAD2.vcfFormatMetaInformation;
        }
    }

    /**
     * The fixed VCF columns, tab-separated, are followed by the text from getSampleNames and a
     * newline.
     */
    private void writeTableHeader(Writer writer) throws IOException {
        writer.append("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\t" + getSampleNames() + "\n");
    }


    /**
     * Collects "/"-prefixed persistence paths of the variant tracks, then the fusion, CNV,
     * inversion and long-indel tracks and the empty feature tracks, joined by ";"; with no tracks
     * the result is an empty string.
     */
    private String getFullPathFileNames() {
        List<String> names = new ArrayList<>();

        for (VariantTrack variantTrack : variantTracks) {
            names.add("/" + PersistenceUtil.getPath(variantTrack));
        }
        if (fusionTrack != null) {
            names.add("/" + PersistenceUtil.getPath(fusionTrack));
        }
        if (cnvTrack != null) {
            names.add("/" + PersistenceUtil.getPath(cnvTrack));
        }
        if (inversionTrack != null) {
            names.add("/" + PersistenceUtil.getPath(inversionTrack));
        }
        if (longIndelsTrack != null) {
            names.add("/" + PersistenceUtil.getPath(longIndelsTrack));
        }
        for (FeatureTrack emptyFeatureTrack : emptyFeatureTracks) {
            names.add("/" + PersistenceUtil.getPath(emptyFeatureTrack));
        }

        if (names.isEmpty()) {
            return "";
        } else {
            return String.join(";", names);
        }
    }


    /**
     * Builds one name per variant track and per non-null feature track, in the order
     * getFullPathFileNames uses but without the empty feature tracks; a null name becomes NoName
     * and spaces become underscores, so "tumor sample" yields tumor_sample.
     */
    private String getSampleNames() {
        List<String> names = new ArrayList<>();
        for (VariantTrack variantTrack : variantTracks) {
            String sample = variantTrack.getName() != null ? variantTrack.getName() : NONAME_SAMPLE;
            names.add(sample.replace(" ", "_"));
        }
        if (fusionTrack != null) {
            String sample = fusionTrack.getName() != null ? fusionTrack.getName() : NONAME_SAMPLE;
            names.add(sample.replace(" ", "_"));
        }
        if (cnvTrack != null) {
            String sample = cnvTrack.getName() != null ? cnvTrack.getName() : NONAME_SAMPLE;
            names.add(sample.replace(" ", "_"));
        }
        if (inversionTrack != null) {
            String sample = inversionTrack.getName() != null ? inversionTrack.getName() : NONAME_SAMPLE;
            names.add(sample.replace(" ", "_"));
        }
        if (longIndelsTrack != null) {
            String sample = longIndelsTrack.getName() != null ? longIndelsTrack.getName() : NONAME_SAMPLE;
            names.add(sample.replace(" ", "_"));
        }
        if (names.isEmpty()) {
            return "";
        } else {
            return String.join(";", names);
        }
    }

    /**
     * Emits one line as ##key=value with a trailing newline; the value is written unescaped.
     */
    private static void writeMetaInformationLine(Writer writer, String key, String value) throws IOException {
        writer.append("##" + key + "=" + value + "\n");
    }

}
