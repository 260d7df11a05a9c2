/*
 * Holds the parameters for importing data files as tracks: the files, the import type, an optional
 * reference track and a batch-mode flag, each kept in a typed key over the wrapped AlgoParameters.
 * FileImportType gives each format a display name and its accepted extensions. Three helpers use
 * these: a chooser label, a per-name check used by isFileValid, and a Swing FileFilter. A name
 * ending in gz, zip or bz2 first loses its last dot-separated part, so a compressed file is judged
 * by the extension beneath it.
 */
package com.zalvevio.api.clc.gis.imports;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

public class ImportTrackParameters extends AlgoParametersInterpreter {
    /**
     * The reference track is optional, so the parameters are complete without one. Only Track
     * objects are accepted. requiresReferenceTrack tells callers when one is needed.
     */
    public final ClcObjectKey keyTrack = Keys.newClcObjectKey(this, "reference-track").withOptionKey("reference-track")
            .labelled("Reference Track").describedAs("Select reference track for genome definition").optional()
            .allowedTypesDescription("reference track").allowedType(Track.class).done();
    /**
     * Defaults to false.
     */
    public final BooleanKey keyBatchMode = Keys.newBooleanKey(this, "batch-mode").withOptionKey("batch-mode")
            .labelled("Batch mode").defaultsTo(Boolean.FALSE).describedAs("Force different files into separate tracks")
            .done();
    /**
     * Defaults to GFF, the entry covering GFF2, GTF and GVF files. It is set through the option
     * key "type".
     */
    public final EnumKey<FileImportType> keyImportType = Keys.newEnumKey(this, "import-type", FileImportType.class)
            .withOptionKey("type").labelled("Import type").defaultsTo(FileImportType.GFF)
            .describedAs("Type of the data").done();
    public final FileKey keyFilePaths = Keys.newFileKey(this, "files").withOptionKey("f").labelled("Files to import")
            .describedAs("The files to import").done();

    /**
     * The key fields must be declared above this container. Field initializers run in textual
     * order, so a field declared later would still be null here. getKeys, getKeyObjects and
     * setToDefault consult only this container, so a new key field must also be added to the
     * array.
     */
    private final KeyContainer keys = new KeyContainer(
            new Key<?>[] { keyFilePaths, keyImportType, keyTrack, keyBatchMode }
    );

    public interface ImportTypeEnum {

        public String[] getFileExtensions();

        public String getDisplayName();

        public boolean availableInWizard();
    }

    /**
     * Extensions overlap between entries. For example, ".gff" belongs to both GFF and GFF3, and
     * ".txt" belongs to both UCSC and BAND. A file name alone therefore cannot pick the type: the
     * chosen type decides, and the extension only has to fit it. GVF is the one entry with
     * inWizard false.
     */
    public enum FileImportType implements ImportTypeEnum {
        FASTA("FASTA", new String[] { ".fasta", ".fsa", ".fa" }, true),
        GFF("GFF2/GTF/GVF", new String[] { ".gff", ".gtf", ".gvf", ".gff3" }, true),
        GFF3("GFF3", new String[] { ".gff", ".gff3" }, true),
        GVF("GVF", new String[] { ".gvf" }, false),
        VCF("VCF", new String[] { ".vcf" }, true),
        /**
         * An empty extension array makes the label end in "(.*)". It also makes both
         * validateSelectedFileType and the file filter accept any name.
         */
        COMPLETE("Complete Genomics master var file", new String[] {}, true),
        BED("BED", new String[] { ".bed" }, true),
        WIGGLE("Wiggle", new String[] { ".wigfix", ".wigvar", ".wig", ".data" }, true),
        UCSC("UCSC variation database table dump", new String[] { ".txt" }, true),
        COSMIC("COSMIC variation database", new String[] { ".tsv" }, true),
        BAND("UCSC chromosome band file", new String[] { ".txt" }, true);

        private FileImportType(String displayName, String[] fileExtensions,
                boolean inWizard) {
            this.displayName = displayName;
            this.fileExtensions = fileExtensions;
            this.inWizard = inWizard;
        }

        @Override
        public String toString() {
            return getDisplayName();
        }

        public String getDisplayName() {
            return displayName;
        }

        public String[] getFileExtensions() {
            return fileExtensions;
        }

        private String displayName;

        private String[] fileExtensions;
        private boolean inWizard;

        @Override
        public boolean availableInWizard() {
            return inWizard;
        }
    }

    /**
     * Builds a chooser label from the display name and the extensions joined by ", ". For example,
     * FASTA gives "FASTA (.fasta, .fsa, .fa)".
     */
    protected String getFormattedFileExtensions(final ImportTypeEnum fileType) {
        final StringBuilder sb = new StringBuilder(fileType.getDisplayName());
        sb.append(" (");
        final String[] fileExtensions = fileType.getFileExtensions();
        for (int i = 0; i < fileExtensions.length; i++) {
            if (0 < i) {
                sb.append(", ");
            }
            sb.append(fileExtensions[i]);
        }
        if (fileExtensions.length == 0) {
            sb.append(".*");
        }
        sb.append(")");

        return sb.toString();
    }

    /**
     * Matching ignores case. For example, "Reads.FA.GZ" lowercases to "reads.fa.gz", ends in "gz",
     * and is cut at its last dot to "reads.fa". It then matches ".fa", so it passes for FASTA.
     */
    protected boolean validateSelectedFileType(final String selectedFileName, final ImportTypeEnum fileType) {
        final String[] fileExtensions = fileType.getFileExtensions();
        // Accept anything if there is no selected extensions
        if (fileExtensions.length == 0) {
            return true;
        }
        String filenameInLowerCase = selectedFileName.toLowerCase();
        if (filenameInLowerCase.endsWith("gz") || filenameInLowerCase.endsWith("zip") || filenameInLowerCase.endsWith("bz2")) {
            // Only one trailing part is removed, so only one compression suffix is ignored. A name
            // ending in gz with no dot is kept whole.
            final int dotIndex = filenameInLowerCase.lastIndexOf('.');
            if (dotIndex >= 0) {
                filenameInLowerCase = filenameInLowerCase.substring(0, dotIndex);
            }
        }
        for (int i = 0; i < fileExtensions.length; i++) {
            if (filenameInLowerCase.trim().toLowerCase().endsWith(fileExtensions[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a filter that applies the same compressed-suffix and extension rules as
     * validateSelectedFileType. The extension array is read once, when the filter is created.
     */
    public FileFilter asFileFilter(final ImportTypeEnum fileType) {
        return new FileFilter() {

            final String[] fileExtensions = fileType.getFileExtensions();

            public boolean accept(File f) {
                // Accept directories and anything if there is no selected extensions
                if (fileExtensions.length == 0 || f.isDirectory()) {
                    return true;
                }
                String filenameInLowerCase = f.getName().toLowerCase();
                if (filenameInLowerCase.endsWith("gz") || filenameInLowerCase.endsWith("zip") || filenameInLowerCase.endsWith("bz2")) {
                    final int dotIndex = filenameInLowerCase.lastIndexOf('.');
                    if (dotIndex >= 0) {
                        filenameInLowerCase = filenameInLowerCase.substring(0, dotIndex);
                    }
                }
                for (String extension : fileExtensions) {
                    if (filenameInLowerCase.endsWith(extension)) {
                        return true;
                    }
                }
                return false;
            }

            public String getDescription() {
                // The description is the same label that getFormattedFileExtensions builds for the
                // type.
                return getFormattedFileExtensions(fileType);
            }
        };
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    public void setFiles(List<ClcUrlBean> files) {
        this.keyFilePaths.putAll(files);
    }

    /**
     * local chooses putLocalFiles, otherwise putRemoteFiles; exactly one of the two is called on
     * keyFilePaths.
     */
    public void setFiles(List<File> files, boolean local) {
        if (local) {
            this.keyFilePaths.putLocalFiles(files);
        } else {
            this.keyFilePaths.putRemoteFiles(files);
        }
    }

    public final List<File> getImportObjects() {
        return keyFilePaths.getFiles();
    }

    /**
     * Returns false when the file list is null or empty. Otherwise every file name must fit the
     * current import type, so one mismatching file rejects the whole selection.
     */
    public final boolean isFileValid() {
        final ImportTypeEnum fileType = getImportType();
        final List<File> files = getImportObjects();
        if (files == null || files.size() == 0) {
            //nothing selected
            return false;
        }
        for (File file : files) {
            if (!validateSelectedFileType(file.getName(), fileType)) {
                return false;
            }
        }
        //all ok
        return true;
    }

    /**
     * True for every import type except FASTA.
     */
    public boolean requiresReferenceTrack() {
        return getImportType() != FileImportType.FASTA;
    }

    public ImportTrackParameters(AlgoParameters parameters) {
        super(parameters);
    }

    /**
     * Resets only the keys held in the container, which at present are all four key fields.
     */
    public void setToDefault() {
        keys.setToDefault();
    }

    public String getClassKey() {
        return "com.zalvevio.genomics.base.algo.gis.track.create.ImportTrackParameter";
    }

    public void setImportType(FileImportType ft) {
        keyImportType.put(ft);
    }

    public FileImportType getImportType() {
        return keyImportType.get();
    }

    public void setBatchMode(boolean batchMode) {
        keyBatchMode.put(batchMode);
    }

    public boolean getBatchMode() {
        return keyBatchMode.get();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

}
