/*
 * Writes immune repertoire clonotypes as tab-separated VDJtools tables, one output item per input
 * object, and can also write a metadata.txt that maps each written filename to that object's
 * metadata values. getParameters must run before doExport, because doExport reads the
 * output-metadata flag from the parameters object it stores. For each object, doExport opens a
 * receiver, and export scans the clonotypes once to choose the optional position columns before
 * writing a header and one row per clonotype. The filenames gathered in that loop are then passed
 * to exportMetadata.
 */
package com.zalvevio.genomics.base.immune.export;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportContext;
import com.zalvevio.api.base.io.ExportDestination;
import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.base.algo.export.pdf.ClcExportContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.genomics.base.immune.AminoAcidTranslationTools;
import com.zalvevio.api.genomics.base.immune.export.ExportableClonotype;
import com.zalvevio.api.genomics.base.immune.export.ExportableClonotypesObject;
import com.zalvevio.api.genomics.base.immune.export.ExportableClonotypesSource;
import com.zalvevio.api.genomics.base.immune.export.VDJToolsConstants;
import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.SegmentId;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;
import com.zalvevio.api.genomics.immune.export.ImmuneRepertoireVDJToolsExportHelpRegistry;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class ImmuneRepertoireVDJToolsExportPlugin extends ExportPlugin {

    public static final String PLUGIN_GROUP = "genomics";
    public static final String CLASS_KEY = "immune_rept_vdj_tools";

    public static final String METADATA_FILE_NAME = "metadata.txt";
    public static final String METADATA_BLANK = ".";

    private static final ChannelDescription<ExportableClonotypesObject> CHANNEL_DESCRIPTION = ChannelDescription.create("Clonotypes", ExportableClonotypesObject.class, "clonotypes");

    /**
     * Set by getParameters and read by doExport; it stays null until getParameters has been
     * called.
     */
    private ImmuneRepertoireVDJToolsExportParameters exportParameters;

    @Override
    public ExportAlgoParameters getParameters(AlgoParameters parameters) {
        exportParameters = new ImmuneRepertoireVDJToolsExportParameters(parameters);
        return exportParameters;
    }

    @Override
    public double getVersion() {
        return 1.1;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public String getName() {
        return "VDJtools format";
    }

    @Override
    public String getDescription() {
        return "Export immune repertoire in tab separated format";
    }

    /**
     * Each object is cast to ExportableClonotypesObject, so the list must hold only types that
     * canExport accepts. Returns true once every item, and the metadata file if requested, has
     * been written.
     */
    @Override
    public boolean doExport(List<? extends ClcObject> objects, ExportContext ctx) throws IOException, PersistenceException, InterruptedException, ExportException {
        Activity activity = ctx.getActivity();
        ExportDestination destination = ctx.getDestination();

        // Pairs each object with the filename its receiver chose, in export order, so the metadata
        // file refers to the files actually written.
        Collection<Pair<ExportableClonotypesObject, String>> objectAndFilenames = new ArrayList<>(objects.size());
        for (int i = 0; i < objects.size(); i += 1) {
            ExportableClonotypesObject object = (ExportableClonotypesObject) objects.get(i);
            activity.setCurrentActivity("Exporting " + object.getName());

            ExportDestination.ExportReceiver receiver = destination.beginItem().nameByObject(object);
            ExportableClonotypesSource clonotypesSource = object.getExportableClonotypesSource();

            BufferedOutputStream stream = receiver.getOutputStream();
            export(clonotypesSource, stream);
            String filename = receiver.getFilename();
            objectAndFilenames.add(Pair.of(object, filename));
            receiver.endItem();

            // Progress is reported as i of size, so with three objects it reads 0, 1 and then 2.
            // checkStop then lets a cancellation take effect between objects.
            activity.setProgress(i, objects.size());
            activity.checkStop();
        }

        // Runs only after all clonotype files are written, because the metadata rows list their
        // filenames. The context must be a ClcExportContext to supply the metadata lookup.
        if (exportParameters.outputMetadata.get()) {
            activity.setCurrentActivity("Exporting metadata");
            MetadataLookup metadataLookup = ((ClcExportContext) ctx).getMetadataLookup();
            ExportDestination.ExportReceiver receiver = destination.beginItem().filename(METADATA_FILE_NAME);
            // The metadata file is written uncompressed even when the destination compresses the
            // other items.
            receiver.forceNotCompressed();
            BufferedOutputStream stream = receiver.getOutputStream();
            exportMetadata(objectAndFilenames, metadataLookup, stream);
            receiver.endItem();
        }

        return true;
    }

    /**
     * The clonotype collection is iterated twice, first to find the optional columns and then to
     * write rows, so both passes must see the same clonotypes in the same order. The writer is
     * flushed but not closed, because the stream belongs to the receiver, which the caller ends.
     */
    private void export(ExportableClonotypesSource clonotypesSource, BufferedOutputStream stream) {
        Collection<? extends ExportableClonotype> clonotypes = clonotypesSource.getExportableClonotypes();

        // A segment type enters these sets if at least one clonotype has a start or an end for it.
        // Only V end, D start, D end and J start are later used as columns.
        Set<SegmentType> anyHasStart = new HashSet<>();
        Set<SegmentType> anyHasEnd = new HashSet<>();

        for (ExportableClonotype clonotype : clonotypes) {
            for (SegmentType segmentType : SegmentType.values()) {
                if (clonotype.getEnd(segmentType) != null) {
                    anyHasEnd.add(segmentType);
                }
                if (clonotype.getStart(segmentType) != null) {
                    anyHasStart.add(segmentType);
                }
            }
        }

        PrintWriter pw = new PrintWriter(stream);

        StringBuilder headerSb = new StringBuilder();
        String sep = "\t";
        headerSb.append("#").append("count");
        headerSb.append(sep).append("freq");
        headerSb.append(sep).append("cdr3nt");
        headerSb.append(sep).append("cdr3aa");
        headerSb.append(sep).append("v");
        headerSb.append(sep).append("d");
        headerSb.append(sep).append("j");
        // An optional column appears only when some clonotype has that value. The rows below test
        // the same sets in the same order, so each row has as many fields as the header.
        if (anyHasEnd.contains(SegmentType.V)) {
            headerSb.append(sep).append("VEnd");
        }
        if (anyHasStart.contains(SegmentType.D)) {
            headerSb.append(sep).append("DStart");
        }
        if (anyHasEnd.contains(SegmentType.D)) {
            headerSb.append(sep).append("DEnd");
        }
        if (anyHasStart.contains(SegmentType.J)) {
            headerSb.append(sep).append("JStart");
        }
        pw.println(headerSb.toString());

        for (ExportableClonotype clonotype : clonotypes) {
            StringBuilder lineSb = new StringBuilder();
            lineSb.append(clonotype.getCount());
            // For example, a frequency of 25 is written as 0.25.
            lineSb.append(sep).append(clonotype.getFrequency() / 100.0); // don't use percentage
            lineSb.append(sep).append(clonotype.getCdr3());

            String aminoAcid = clonotype.getAminoAcid();
            String aa;
            // When no amino acid sequence is stored, one is built from the CDR3 nucleotides.
            if (aminoAcid != null) {
                aa = aminoAcid;
            } else {
                aa = getAminoAcidForExportFromCdr3(clonotype.getCdr3());
            }

            lineSb.append(sep).append(aa);

            Chain chain = clonotype.getChain();
            lineSb.append(sep).append(getSegmentIdsForExport(chain, clonotype.getSegmentIds(SegmentType.V)));
            lineSb.append(sep).append(getSegmentIdsForExport(chain, clonotype.getSegmentIds(SegmentType.D)));
            lineSb.append(sep).append(getSegmentIdsForExport(chain, clonotype.getSegmentIds(SegmentType.J)));

            // A clonotype that lacks a value in an included column gets -1 from
            // getPositionForExport.
            if (anyHasEnd.contains(SegmentType.V)) {
                lineSb.append(sep).append(getPositionForExport(clonotype.getEnd(SegmentType.V)));
            }
            if (anyHasStart.contains(SegmentType.D)) {
                lineSb.append(sep).append(getPositionForExport(clonotype.getStart(SegmentType.D)));
            }
            if (anyHasEnd.contains(SegmentType.D)) {
                lineSb.append(sep).append(getPositionForExport(clonotype.getEnd(SegmentType.D)));
            }
            if (anyHasStart.contains(SegmentType.J)) {
                lineSb.append(sep).append(getPositionForExport(clonotype.getStart(SegmentType.J)));
            }

            pw.println(lineSb.toString());
        }

        pw.flush();
    }

    /**
     * Translates the CDR3 as two parts joined by a tilde. The tail's length is the largest
     * multiple of three not above half the length, and the head holds the rest. For length 20,
     * tailLength is 3*(20/6)=9 and headEndIndex is 3*11/3=11, so the head is nucleotides 0 to 10
     * and the tail is 11 to 19. headEndIndex equals tailStartIndex, so the two parts never overlap
     * or leave a gap. Below length 6 the tail is empty. cdr3 must not be null.
     */
    static String getAminoAcidForExportFromCdr3(String cdr3) {
        int length = cdr3.length();
        int tailLength = 3 * (length / 6);
        int headEndIndex = 3 * (length - tailLength) / 3;
        String headCdr3 = cdr3.substring(0, headEndIndex);
        String headAa = AminoAcidTranslationTools.translateToAminoAcid(headCdr3);
        int tailStartIndex = length - tailLength;
        String tailCdr3 = cdr3.substring(tailStartIndex);
        String tailAa = AminoAcidTranslationTools.translateToAminoAcid(tailCdr3);
        return headAa + "~" + tailAa;
    }

    /**
     * Joins the IDs with commas and prefixes each with the chain name. An empty collection gives
     * the same dot used for blank metadata. The order follows the collection's iteration.
     */
    private static String getSegmentIdsForExport(Chain chain, Collection<? extends SegmentId> segmentIds) {
        if (segmentIds.isEmpty()) {
            return METADATA_BLANK;
        }

        StringBuilder sb = new StringBuilder();
        for (SegmentId segmentId : segmentIds) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(chain.getName()).append(segmentId.getPresentation());
        }
        return sb.toString();
    }

    /**
     * Get position for export.
     *
     * @return -1 if position is null
     */
    private static String getPositionForExport(Integer position) {
        if (position == null) {
            return Integer.toString(-1);
        }
        return position.toString();
    }

    /**
     * Writes a header of #file_name followed by every lookup column, then one row per exported
     * object in the order of objectAndFilenames. A column with no value for an object gets a dot.
     * Like export, it flushes without closing and leaves endItem to the caller.
     */
    private void exportMetadata(Collection<Pair<ExportableClonotypesObject, String>> objectAndFilenames,
                                MetadataLookup metadataLookup, BufferedOutputStream stream) throws MetadataLookupException {
        PrintWriter pw = new PrintWriter(stream);

        StringBuilder headerSb = new StringBuilder();
        headerSb.append("#file_name");
        List<String> columnNames = metadataLookup.getColumnNames();
        for (String columnName : columnNames) {
            headerSb.append("\t").append(columnName);
        }
        pw.println(headerSb.toString());

        for (Pair<ExportableClonotypesObject, String> objectAndFilename : objectAndFilenames) {
            ExportableClonotypesObject object = objectAndFilename.left();
            String filename = objectAndFilename.right();

            StringBuilder lineSb = new StringBuilder();
            lineSb.append(filename);
            for (String columnName : columnNames) {
                lineSb.append("\t");
                MetadataValue value = metadataLookup.getValue(object, columnName);
                if (value != null) {
                    lineSb.append(value.getStringValue());
                } else {
                    lineSb.append(METADATA_BLANK);
                }
            }
            pw.println(lineSb.toString());
        }

        pw.flush();

    }

    @Override
    public boolean canExport(Class<?>[] objectTypes) {
        // A null or empty type array is rejected. A single type that is not assignable to
        // ExportableClonotypesObject rejects the whole array.
        if (objectTypes == null || objectTypes.length == 0) {
            return false;
        }

        for (Class<?> objectType : objectTypes) {
            if (!ExportableClonotypesObject.class.isAssignableFrom(objectType)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public ChannelDescription<?> canExport() {
        return CHANNEL_DESCRIPTION;
    }

    protected ClcFileFilter createFileFilter() {
        return VDJToolsConstants.FILE_FILTER;
    }

    /**
     * Both help methods read the same registered entry; this one returns its set name and
     * getHelpID returns its help ID.
     */
    @Override
    public Optional<String> getHelpSetName() {
        return Optional.of(ImmuneRepertoireVDJToolsExportHelpRegistry.getRegisteredHelpIdAndSetName().getHelpSetName());
    }

    @Override
    public Optional<String> getHelpID() {
        return Optional.of(ImmuneRepertoireVDJToolsExportHelpRegistry.getRegisteredHelpIdAndSetName().getHelpId());
    }
}
