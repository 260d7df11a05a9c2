/*
 * Defines and checks the parameters for importing immune receptor reference gene segments from one
 * fasta file: the file, its format (IMGT or IMSEQ), allele and functionality filters, the IMGT
 * species, and whether TCR and/or BCR output is produced. All keys sit in one KeyContainer, which
 * handles defaults and key listing. Validation requires the IMGT-only keys for IMGT, checks that
 * each chosen output type occurs in the file (through the species selector's species-to-types map
 * for IMGT, or a per-file IMSEQ type cache), and requires at least one output. The key checker
 * enables species and functionality only for IMGT, warns about suspicious file names, and
 * test-parses a local file to report parse errors.
 */
package com.zalvevio.genomics.base.algo.immune.reference.importer;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKey;
import com.zalvevio.api.clc.algorithm.parameter.keys.dynamic.DynamicTokenKeyBuilder;
import com.zalvevio.api.genomics.base.immune.references.ReceptorType;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ImportImmuneReferenceParameters extends AlgoParametersInterpreter {

    public static final String ID = "import_immune_reference_parameters";

    /**
     * Returns each extension together with its ".gz", ".bz2", ".zip", ".tar.gz" and ".tar.bz2" variants.
     */
    private static String[] includeZipped(String... original) {
        // Six slots per extension, filled in a fixed order. For example "fa" gives "fa", "fa.gz",
        // "fa.bz2", "fa.zip", "fa.tar.gz", "fa.tar.bz2". An empty argument list gives an empty
        // array.
        String[] res = new String[original.length * 6];
        int i = 0;
        for (String org : original) {
            res[i] = org;
            i++;
            res[i] = org + ".gz";
            i++;
            res[i] = org + ".bz2";
            i++;
            res[i] = org + ".zip";
            i++;
            res[i] = org + ".tar.gz";
            i++;
            res[i] = org + ".tar.bz2";
            i++;
        }
        return res;
    }

    /**
     * Kept in lower case, like the other extensions given to the filter.
     */
    private static final String GOOD_EXTENSION = "fasta-nt-WithGaps-F+ORF+inframeP".toLowerCase();
    /**
     * Not all files that have the extension above are bad, but if any of these are present in the filename it could
     * tell you that people have chosen the wrong sequence format.
     */
    private static final List<String> MAYBE_BAD_IN_FILENAME = List.of("-AA-With", "-WithoutGaps-", "+allP");

    /**
     * Fasta files, also accepting the nucleotide gapped IMGT file name ending as an extension.
     */
    public static final ClcFileFilter FILE_FILTER =
            new ClcFileFilter(includeZipped("fasta", "fna", "fa", GOOD_EXTENSION), "Fasta (.fasta/.fna/.fa)");

    private final ParameterGroup top = ParameterGroup.topLevel("top", "Parameters");
    private final ParameterGroup inputGroup = ParameterGroup.childOf(top, "Input");
    private final ParameterGroup imgtGroup = ParameterGroup.childOf(top, "IMGT options");

    /**
     * Exactly one file must be chosen. Both readers take their input from this key.
     */
    public final FileKey file = Keys.newFileKey(this, "file")
            .mandatory()
            .withMultiplicity(1, 1)
            .labelled("File")
            .describedAs("A fasta file with V, D, J and C gene segments")
            .filter(FILE_FILTER)
            .inGroup(inputGroup)
            .done();

    public final EnumKey<FileFormat> fileFormat = Keys.newEnumKey(this, "file-format", FileFormat.class)
            .defaultsTo(FileFormat.IMGT)
            .labelled("File format")
            .describedAs("The file formats use different formatting in the sequence names for storing the chain, gene " +
                    "name and motif position.")
            .mandatory()
            .inGroup(inputGroup)
            .done();

    /**
     * Takes exactly one value and is on by default.
     */
    public final BooleanKey onlyFirstAllele = Keys.newBooleanKey(this, "only-first-allele")
            .defaultsTo(true)
            .labelled("Import only the first allele")
            .describedAs("If genes contain multiple numbered alleles, only the allele marked as number 1 is imported")
            .withMultiplicity(1, 1)
            .inGroup(inputGroup)
            .done();

    /**
     * Allows one value up to the number of constants (three), so any non-empty subset can be
     * chosen. The default is F only. For IMGT, validateInner also reports an empty selection.
     */
    public final EnumKey<AlleleFunctionality> functionality = Keys.newEnumKey(this, "functionality", AlleleFunctionality.class)
            .defaultsTo(AlleleFunctionality.F)
            .labelled("Functionality")
            .withMultiplicity(1, AlleleFunctionality.values().length)
            .inGroup(imgtGroup)
            .done();

    /**
     * Must be initialised before the species key, because field initialisers run in order and the
     * key is built with this selector as its strategy. validateInner also reads the selector's
     * cached species-to-types map.
     */
    private ImgtSpeciesSelector speciesSelector = new ImgtSpeciesSelector(this);
    /**
     * Allows zero or one value and defaults to null. validateInner makes it required only for
     * IMGT.
     */
    public final DynamicTokenKey species = (DynamicTokenKey) new DynamicTokenKeyBuilder(this, "species")
            .strategy(speciesSelector)
            .defaultsToNull()
            .labelled("Species")
            .describedAs("Species for which V or J segments are present in the file.")
            .withMultiplicity(0, 1)
            .inGroup(imgtGroup)
            .done();

    /**
     * Caches the receptor types found in an IMSEQ file and re-reads only when the selected file
     * changes.
     */
    private CachedImseqAvailableTypes cachedImseqAvailableTypes = new CachedImseqAvailableTypes();

    private final BooleanKey outputTCR = Keys.newBooleanKey(this, "output-tcr")
            .labelled("Output reference data for TCR")
            .describedAs("Output gene segments from T cells")
            .mandatory()
            .defaultsTo(true)
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .done();
    private final BooleanKey outputBCR = Keys.newBooleanKey(this, "output-bcr")
            .labelled("Output reference data for BCR")
            .describedAs("Output gene segments from B cells")
            .mandatory()
            .defaultsTo(true)
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .done();
    /**
     * The output key for each {@link ReceptorType}.
     */
    public final Map<ReceptorType, BooleanKey> output =
            new EnumMap<>(Map.of(ReceptorType.TCR, outputTCR, ReceptorType.BCR, outputBCR));

    /**
     * setToDefault, getKeyObjects and getKeys all delegate to this container, so each key must be
     * listed here.
     */
    private final KeyContainer keys = new KeyContainer(
            file, fileFormat, onlyFirstAllele, functionality, species, outputTCR, outputBCR
    );

    /**
     * The parameter keys are created by the field initialisers above, which run after this super
     * call.
     */
    public ImportImmuneReferenceParameters(AlgoParameters parameters) {
        super(parameters);
    }

    public String getClassKey() {
        return ID;
    }

    @Override
    public void setToDefault() {
        this.keys.setToDefault();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return this.keys.getKeys();
    }

    public Set<String> getKeys() {
        return this.keys.getKeySet();
    }

    /**
     * Keeps the receptor types whose output key is true. With both keys true the result is {TCR,
     * BCR}. With both false it is empty.
     */
    public Set<ReceptorType> getOutputTypes() {
        Set<ReceptorType> outputTypes = output.entrySet()
                .stream()
                .filter(e -> e.getValue().get())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        return outputTypes;
    }

    /**
     * Set no type of data to be output.
     * <ul>
     *     <li>{@link #outputBCR} = false</li>
     *     <li>{@link #outputTCR} = false</li>
     * </ul>
     */
    public void setNoOutput() {
        // Relies on output having an entry for every ReceptorType constant.
        for (ReceptorType type : ReceptorType.values()) {
            output.get(type).put(false);
        }
    }

    /**
     * Set {@link #outputTCR}/{@link #outputBCR} to true if the receptor type is in the given set and false
     * otherwise.
     */
    public void setOutputTypes(Set<ReceptorType> outputTypes) {
        // Delegates to the varargs overload, which clears all outputs first.
        setOutputTypes(outputTypes.toArray(ReceptorType[]::new));
    }

    /**
     * Set {@link #outputTCR}/{@link #outputBCR} to true if the receptor type is in the given array and false
     * otherwise.
     */
    public void setOutputTypes(ReceptorType... outputTypes) {
        // All outputs are cleared first, so any type not passed ends up false. An empty array
        // turns every output off, and duplicates do no harm.
        setNoOutput();
        for (ReceptorType type : outputTypes) {
            output.get(type).put(true);
        }
    }

    @Override
    protected void validateInner(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext,
                                 Activity activity) throws InterruptedException {
        // Runs the base validation before the checks specific to this algorithm.
        super.validateInner(validatorHandler, applicationContext, activity);

        // Functionality and species matter only for IMGT files, so they are reported missing only
        // in that format.
        if (fileFormat.get() == FileFormat.IMGT) {
            if (functionality.getAll().isEmpty()) {
                validatorHandler.postMissingParameter(functionality);
            }
            if (species.get() == null) {
                validatorHandler.postMissingParameter(species);
            }
        }
        // Stays null when no file is set, when the IMGT map is not cached yet or lacks the
        // species, or when the IMSEQ read failed. A null value skips the presence check below.
        Set<ReceptorType> availableTypes = null;
        if (file.getFile() != null) {
            switch (fileFormat.get()) {
                case IMGT -> {
                    // For IMGT the available types depend on the chosen species, looked up in the
                    // map the species selector has already built.
                    Map<String, Set<ReceptorType>> cachedSpeciesAndTypes = speciesSelector.getCachedSpeciesAndTypes();
                    if (cachedSpeciesAndTypes != null) {
                        availableTypes = cachedSpeciesAndTypes.get(species.get());
                    }
                }
                // Arrow cases do not fall through, so IMGT never reaches the IMSEQ cache.
                case IMSEQ -> availableTypes = cachedImseqAvailableTypes.get();
            }
        }
        if (availableTypes != null) {
            // The species is added to the message only for IMGT with a species chosen.
            String maybeSpecies = "";
            if (fileFormat.get() == FileFormat.IMGT && species.get() != null) {
                maybeSpecies = " for species " + species.get();
            }
            for (Map.Entry<ReceptorType, BooleanKey> e : this.output.entrySet()) {
                ReceptorType type = e.getKey();
                BooleanKey booleanKey = e.getValue();
                // For example, if the file holds only TCR segments while the BCR output is on, the
                // BCR output key is reported invalid.
                if (!availableTypes.contains(type) && booleanKey.get()) {
                    validatorHandler.postInvalidParameter(": no " + type.name() + " data present in the file" +
                            maybeSpecies, booleanKey);
                }
            }
        }

        // Checked independently of the file: with both output keys false, one inconsistency naming
        // both keys is posted.
        long numberOfOutputs = output.entrySet().stream().filter(e -> e.getValue().get()).count();
        if (numberOfOutputs == 0) {
            validatorHandler.postInconsistentParameters("At least one output must be specified", outputTCR, outputBCR);
        }
    }

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        // Wires parameter enabling and validation to this interpreter's current key values.
        return new CachingKeyChecker(getAlgoParameters()) {

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity)
                    throws InterruptedException {
                // Keys are compared by identity, so only these two fields are affected. Every
                // other key stays enabled.
                if (key == species || key == functionality) {
                    return fileFormat.get() == FileFormat.IMGT;
                } else {
                    return true;
                }
            }

            @Override
            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input,
                                 ParameterValidationHandler handler, Activity activity) throws InterruptedException {
                // Runs the whole validateInner path first, then adds the checks below that need
                // the file.
                ImportImmuneReferenceParameters.this.validate(handler, applicationContext, activity);
                // The name check runs only when the file key is among the keys being validated.
                // Each matching fragment posts its own warning, so a name containing both "+allP"
                // and "-WithoutGaps-" gets two.
                if (fileFormat.get() == FileFormat.IMGT && keys.contains(file) && file.getFile() != null) {
                    String filename = file.getFile().getName();
                    for (String badPartOfFilename : MAYBE_BAD_IN_FILENAME) {
                        if (filename.contains(badPartOfFilename)) {
                            handler.postWarning("Filename contains " + badPartOfFilename +
                                    ". The wrong format may have been chosen.", file);
                        }
                    }
                }
                // The file is fully parsed only when it is local and exists. Any IOException,
                // ParseException or ImmuneParseException becomes an invalid-parameter message on
                // the file key.
                if (FileUtil.isFileLocalAndExists(file)) {
                    try (ImmuneFastaReader reader = ImmuneFastaReader.ImmuneFastaReaderFactory
                            .get(ImportImmuneReferenceParameters.this, true)) {
                        reader.parse(NullActivity.INSTANCE);
                    } catch (IOException | ParseException | ImmuneFastaReader.ImmuneParseException e) {
                        // Ignore the stack trace, only the message
                        handler.postInvalidParameter("- " + e.getMessage(), file);
                    }
                }
            }
        };
    }

    public Set<AlleleFunctionality> getAllowedFunctionality() {
        // Returns a copy, so changes made by the caller do not reach the key.
        return new HashSet<>(functionality.getAll());
    }

    /**
     * getName is the display label and getDescription the explanatory text for each format.
     */
    enum FileFormat implements Named, Described {

        IMSEQ("IMSEQ", "Reference data formatted as required by IMSEQ. "),
        IMGT("IMGT", "Reference data downloaded from the IMGT database. ");

        private final String name;
        private final String description;

        FileFormat(String name, String description) {
            this.name = name;
            this.description = description;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }

    /**
     * getName gives the display label, and getAsString gives the constant name that enumFromString
     * matches against.
     */
    enum AlleleFunctionality implements Named, ImportImmuneUtils.AsStringable {

        F("Functional"),
        ORF("Open Reading Frame"),
        P("Pseudogene");

        private final String name;

        AlleleFunctionality(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getAsString() {
            return this.name();
        }

        static AlleleFunctionality from(String s) {
            // Trimming happens before the brackets are removed. So " (orf) " becomes "orf", which
            // matches ORF, and "[F]" becomes F. But "( F )" becomes " F ", which matches nothing
            // and yields null.
            s = s.trim().replace("(", "").replace(")", "")
                    .replace("[", "").replace("]", "");
            return ImportImmuneUtils.enumFromString(s, AlleleFunctionality.values());
        }

    }

    /**
     * Names and descriptions of the output options for each receptor type.
     */
    enum TypeForParameters implements Named, Described {

        /**
         * Each constant pairs a label with a description, in the same wording as the TCR and BCR
         * output keys above.
         */
        TCR("Output reference data for TCR", "Output gene segments from T cells"),
        BCR("Output reference data for BCR", "Output gene segments from B cells");

        private final String name;
        private final String description;

        TypeForParameters(String name, String description) {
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

    /**
     * Inner class, so it reads the enclosing file key directly. It is used only for the IMSEQ
     * format in validateInner.
     */
    private class CachedImseqAvailableTypes {
        private Set<ReceptorType> cachedAvailableTypes;
        private File cachedForFile;

        Set<ReceptorType> get() {
            File intputFile = file.getFile();
            // With no file selected, the cache is cleared and null is returned.
            if (intputFile == null) {
                // No file selected
                this.cachedForFile = intputFile;
                this.cachedAvailableTypes = null;
            } else if (!intputFile.equals(this.cachedForFile)) {
                // A file was selected and has changed compared to last time
                cachedForFile = intputFile;
                // Cleared before reading, so a failed read leaves null rather than the previous
                // file's types. Since cachedForFile is already updated, a failed file is not read
                // again until another file is chosen.
                cachedAvailableTypes = null;
                // The reader reads the file currently set in this interpreter's file key and stops
                // once every receptor type has been seen.
                try (ImseqAvailableTypesReader reader = new ImseqAvailableTypesReader(
                        ImportImmuneReferenceParameters.this)) {
                    this.cachedAvailableTypes = reader.getAvailableTypes();
                } catch (IOException | ParseException | ImmuneFastaReader.ImmuneParseException | InterruptedException e) {
                    // Just ignore the reason
                }
            }
            // For an unchanged file this returns the earlier result, including null after a
            // failure.
            return this.cachedAvailableTypes;
        }
    }
}
