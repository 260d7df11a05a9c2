/*
 * Defines the parameters for importing spike-in control data, where one mandatory choice picks
 * either a custom tab-separated file or a pair of Thermo Fisher ERCC files, and the keys are
 * grouped to match. The key checker built in createKeyChecker ties these together: isEnabled turns
 * off the file keys of whichever group was not chosen, and validate requires the chosen files and
 * checks their column counts line by line. The checker keeps the validation handler in a field so
 * that its private file checks can post problems while validate runs. The enum supplies the
 * display name and the HTML description for each choice.
 */
package com.zalvevio.genomics.base.io.rnaseq;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.StringTools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Parameter definition class for the SpikeInControlImportAlgo.
 */
public final class SpikeInControlImportAlgoParameters extends AlgoParametersInterpreter {

    /** The delimiter used to separate valid tsv files. */
    private static final String TSV_DELIMITER = "\t";

    /** The delimiter used to separate the ERCC concentrations files. */
    private static final String ERCC_DELIMITER = "\t";

    /**
     * Used as the description of the TSV enum constant, while the next string is shown on the file
     * selector itself; both share the column explanation built by generateTsvDescription.
     */
    private static final String TSV_DESCRIPTION = generateTsvDescription("Import a tab-separated file (.tsv, .txt) of spike-in data.");
    private static final String TSV_FILE_SELECTOR_DESCRIPTION = generateTsvDescription("Select a tab-separated file (.tsv, .txt) of spike-in data.");

    /**
     * The five comma-separated names here match the five columns that validate requires in each
     * annotation row.
     */
    private static final String ERCC_ANNOTATION_FILE_HEADER = "ERCC_ID, GenBank, 5prime_assay, 3prime_assay, Sequence";
    /**
     * The seven names listed here match the seven columns that validate requires in each
     * concentration row.
     */
    private static final String ERCC_CONCENTRATION_FILE_HEADER = "Re-sort ID, ERCC ID, subgroup, concentration in Mix 1 (attomoles/ul), concentration in Mix 2 (attomoles/ul), expected fold-change ratio, log2(Mix 1/Mix 2)";

    /**
     * Assigned in the constructor, after the field initializers below have built every key, so
     * none of the keys passed to the container is null.
     */
    public final KeyContainer keys;

    /*
     * Define parameter groups
     *
     */
    public final ParameterGroup step = ParameterGroup.topLevel("input", "Select spike-in type");
    /**
     * Holds only importSettings; its keys are never disabled by isEnabled, because that method
     * disables only keys in tsvGroup or erccGroup.
     */
    public final ParameterGroup settings = ParameterGroup.childOf(step, "Input Settings");

    /** Custom spike-in input group */
    public final ParameterGroup tsvGroup = ParameterGroup.childOf(step, "Custom Input Selection");

    /** ERCC input group */
    public final ParameterGroup erccGroup = ParameterGroup.childOf(step, "ERCC Input Selection");

    /*
     * Define parameters
     */


    public final EnumKey<SpikeInImportInputSettings> importSettings =
            Keys.newEnumKey(this, "import-settings", SpikeInImportInputSettings.class)
                .mandatory()
                .withOptionKey("import-type")
                .labelled("Import settings")
                .inGroup(settings)
                .defaultsTo(SpikeInImportInputSettings.ERCC)
                .done();

    /**
     * Optional at key level with a null default; validate makes it required only when the TSV
     * import type is selected.
     */
    public final FileKey tsvFile = Keys.newFileKey(this, "tsv")
                                             .defaultsToNull()
                                             .labelled("Tab-separated values file")
                                             .optional()
                                             .inGroup(tsvGroup)
                                             .filter(new ClcFileFilter(new String[]{"txt", "tsv"}, "Tab Separated Values file (tsv, txt)"))
                                             .withMultiplicity(0, 1)
                                             .withOptionKey("tsv-file").describedAs(TSV_FILE_SELECTOR_DESCRIPTION)
                                             .done();

    /**
     * Like tsvFile, this is required only by validate, and only when ERCC is selected.
     */
    public final FileKey erccAnnotationFile =
            Keys.newFileKey(this, "ercc-annotation")
                .defaultsToNull()
                .labelled("ERCC controls annotation")
                .optional()
                .inGroup(erccGroup)
                .filter(new ClcFileFilter(new String[]{"txt"}, "Thermo Fisher ERCC Sequences and Annotations file (txt)"))
                .withMultiplicity(0, 1)
                .withOptionKey("ercc-sequences")
                .describedAs("Thermo Fisher ERCC annotation file containing the sequences and annotations. " +
                             "The file has the following headers: " + ERCC_ANNOTATION_FILE_HEADER).done();

    /**
     * Checked after the annotation file, so it is reported missing only once an annotation file is
     * present.
     */
    public final FileKey erccConcentrationFile =
            Keys.newFileKey(this, "ercc-concentrations")
                .defaultsToNull()
                .labelled("ERCC controls analysis")
                .optional()
                .inGroup(erccGroup)
                .filter(new ClcFileFilter(new String[]{"txt"}, "Thermo Fisher ERCC Concentrations file (txt)"))
                .withMultiplicity(0, 1)
                .withOptionKey("ercc-concentration")
                .describedAs("Thermo Fisher ERCC concentrations file containing the concentrations of the spike-ins " +
                             "in the various mixes. The files are available at the Thermo Fisher website. " +
                             "The file has the following headers: " + ERCC_CONCENTRATION_FILE_HEADER).done();



    public SpikeInControlImportAlgoParameters(AlgoParameters parameters) {
        super(parameters);
        // Every key must be listed here for setToDefault, getKeys and getKeyObjects to cover it.
        keys = new KeyContainer(new Key[]{importSettings,
                                          tsvFile,
                                          erccConcentrationFile,
                                          erccAnnotationFile});
    }

    @Override
    public void setToDefault() {
        // Resets the import type to ERCC and the three file keys to null, following the defaults
        // declared on each key.
        keys.setToDefault();
    }

    @Override
    public KeyChecker createKeyChecker(ApplicationContext context) {
        final KeyChecker superKeyChecker = super.createKeyChecker(context);
        return new CachingKeyChecker(getAlgoParameters()) {

            // Set at the start of validate and read by verifyLines and
            // peekNumberOfColumnsInFirstLine, so those helpers must only run during a validate
            // call.
            private ParameterValidationHandler handler;

            @Override
            public void validate(Collection<? extends Key<?>> keys,
                                 AlgoInputSelection input,
                                 ParameterValidationHandler handler,
                                 Activity activity) throws InterruptedException {
                final boolean tsvKeySelected = tsvFile.get()!=null;
                this.handler = handler;
                if (importSettings.get().equals(SpikeInImportInputSettings.ERCC)) {
                    if (erccAnnotationFile.get() == null) {
                        handler.postMissingParameter(erccAnnotationFile);
                        return;
                    } else {
                        // Each non-header row of the annotation file must split into exactly five
                        // tab-separated fields.
                        verifyLines(erccAnnotationFile, 5, ERCC_DELIMITER);
                    }
                    if (erccConcentrationFile.get() == null) {
                        handler.postMissingParameter(erccConcentrationFile);
                        return;
                    } else {
                        verifyLines(erccConcentrationFile, 7, ERCC_DELIMITER);
                    }
                    // The ERCC branch ends here, so superKeyChecker.validate is reached only when
                    // the TSV setting (or a value other than ERCC) is selected.
                    return;
                }
                else if(importSettings.get().equals(SpikeInImportInputSettings.TSV)){
                    if (!tsvKeySelected) {
                        handler.postMissingParameter(tsvFile);
                        return;
                    }
                    // The first line sets the expected column count for all later rows; for
                    // example a header "name\tsequence\tmix1\tmix2" gives 4, so every data row
                    // must also have 4 fields.
                    final int peek = peekNumberOfColumnsInFirstLine(tsvFile, TSV_DELIMITER);
                    // An empty file gives 0 and a file whose first line has only a name and a
                    // sequence gives 2; both fall below the three columns of name, sequence and at
                    // least one concentration.
                    if(peek < 3){
                        handler.postInvalidParameter("must contain at least one name, one sequence and one concentration per row.", tsvFile);
                    }
                    verifyLines(tsvFile, peek, TSV_DELIMITER);
                }
                superKeyChecker.validate(keys, input, handler, activity);
            }

            /**
             * Checks if all lines in the input file (except the first line) have the same number of entries when split by the provided delimiter.
             * Empty lines are ignored. If some line does not have expectedLines entries, the file is reported as malformed.
             * @param fileKey the key holding the file to check
             * @param expectedLines the expected number of entries per line
             * @param delimiter the delimiter separating the entries
             */
            private void verifyLines(FileKey fileKey, int expectedLines, String delimiter) {
                final File file = fileKey.getFile();
                // Starts true, so when reading fails both the "could not be verified" and the "is
                // malformed" messages are posted for the key.
                boolean malformedLine = true;
                try {
                    //skip 1 to avoid header
                    malformedLine = Files.lines(file.toPath()).skip(1).mapToInt(l -> l.split(delimiter).length)
                                         .filter(i -> i != expectedLines && i != 0).findAny().isPresent();
                } catch (IOException ex) {
                    handler.postInvalidParameter("could not be verified", fileKey);
                }
                if (malformedLine) {
                    handler.postInvalidParameter("is malformed. All rows are expected to contain " + StringTools.getCountString(expectedLines, "column") + ".", fileKey);
                }
            }

            // Reads every line of the file but counts tab-separated fields only in the first one,
            // returning 0 for an empty file or when reading fails after posting "could not be
            // verified".
            private int peekNumberOfColumnsInFirstLine(FileKey fileKey, String delimiter) {
                final File file = fileKey.getFile();
                int numberOfColumns = 0;
                try {
                    //read all lines and count the columns of the first one
                    final List<String> allLines = Files.readAllLines(file.toPath());
                    if(!allLines.isEmpty()){
                        numberOfColumns = allLines.get(0).split(delimiter).length;
                    }
                } catch (IOException ex) {
                    handler.postInvalidParameter("could not be verified", fileKey);
                }
                return numberOfColumns;
            }

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
                SpikeInImportInputSettings importSettingsValue = importSettings.get();
                // A key's group decides whether it is shown, so a key added to tsvGroup or
                // erccGroup is disabled automatically for the other import type.
                if (importSettingsValue.equals(SpikeInImportInputSettings.ERCC) && (key.getGroup().equals(tsvGroup))) {
                    return false;
                }
                if (importSettingsValue.equals(SpikeInImportInputSettings.TSV) && 
                    (key.getGroup().equals(erccGroup))) {
                    return false;
                }
                // Keys not switched off above still go through the inherited enablement rules.
                return superKeyChecker.isEnabled(key, input, activity);
            }

        };
    }

    /**
     * Get a full set of valid key IDs.
     *
     * @return keys
     */
    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    /**
     * Get a full set of valid keys.
     *
     * @return keys
     */
    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    /**
     * Returns the class key for this parameter class.
     *
     * @return class key, preferably the class name
     */
    public String getClassKey() {
        // A fixed string instead of a name derived from the class, so renaming the class does not
        // change this key.
        return "SpikeInControlImportAlgoParameters";
    }

    private static final String generateTsvDescription(String firstLine) {
        final StringBuilder sb = new StringBuilder("<html><b>");
            sb.append(firstLine).append("</b>");
            sb.append("The first column should contain the sequence name, the second column the nucleotide ");
            sb.append("sequence, and the third and consecutive columns the concentrations of the spike-in measured in ");
            sb.append("attomoles/\u03BCL. Multiple concentrations can be given to denote several mixes produced from the ");
            sb.append("same sequences. <b>Note</b>"
                               + " Concentrations must not contain commas e.g. write 15000 rather than 15,000.</html>");
            return sb.toString();
    }

    /**
     * Enum class to help keep track of the settings specific to each import type.
     */
    public static enum SpikeInImportInputSettings implements Named, Described {

        /**
         * Custom input setting. Requires a tab-separated file of spike-in data.
         */
        TSV("Custom", TSV_DESCRIPTION),
        /**
         * ERCC input setting. Requires the Thermo Fisher ERCC annotation and concentrations files.
         */
        ERCC("ERCC", "<html><b>Import ERCC spike-ins from Thermo Fisher.</b> The relevant files are available on the Thermo Fisher website.</html>");

        /**
         * Holds the display label ("Custom" or "ERCC"), which getName returns; the built-in
         * Enum.name() still returns the constant name TSV or ERCC.
         */
        private String name;
        private String description;

        private SpikeInImportInputSettings(String name, String description) {
            this.name = name;
            this.description = description;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getName() {
            return name;
        }

    }

}
