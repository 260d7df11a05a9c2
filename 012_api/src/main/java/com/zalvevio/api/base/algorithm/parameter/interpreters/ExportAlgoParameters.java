package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.GuidedStringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GuidedStringKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.framework.searching.SearchGuide;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Export algorithm base parameters. This is used for the parameters shown
 * when running an export algorithm, providing the output destination etc.
 * <p/> Subclasses can add extra parameters.
 */
public class ExportAlgoParameters extends AlgoParametersInterpreter {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, ExportAlgoParameters.class);

    /**
     * The key for the output destination key
     */
    public static final String OUTPUT_DESTINATION_KEY = "outputdst";
    /**
     * The key for the base class
     */
    public static final String BASE_CLASS_KEY = "export_algo_";
    /**
     * The key for the class key of this class
     */
    public static final String PARAM_CLASS_KEY = "com.zalvevio.api.base.io.ExportAlgoParameters";
    /**
     * The file name pattern key
     */
    public static final String FILE_NAME_PATTERN_KEY = "filenamepattern";
    /**
     * The output destination key
     */
    public final FileKey outputDestination;
    /**
     * An optional parameter to indicate whether it should be exported to one
     * file. It will be null if not needed
     */
    public final BooleanKey oneFile;

    /**
     * A key indicating the file name pattern to use for export
     */
    public final GuidedStringKey fileNamePattern;

    /**
     * Should the file be compressed?
     */
    public final EnumKey<Compression> compression;

    /**
     * The parameter group to be used for all the parameters in the exports
     */
    protected final ParameterGroup exportTopGroup = ParameterGroup.topLevel("export", "Export parameters");

    /**
     * A group with destination specific parameters
     */
    protected final ParameterGroup destinationSpecificParameters = ParameterGroup.childOf(exportTopGroup, "Destination");

    /**
     * The container with the keys
     */
    protected final KeyContainer container;
    /**
     * Extra keys are also added to container, so they are reset, listed and validated with the
     * rest. This container only records which keys were extras.
     */
    private final KeyContainer extraKeys = new KeyContainer();
    private final KeyContainer extraStepsKeysBeforeBasicParametersStep = new KeyContainer();

    /**
     * Create the parameters object. By default, allow export to single file.
     *
     * @param parameters the parameters backing this one. Must not be null
     */
    public ExportAlgoParameters(AlgoParameters parameters) {
        // Allows single-file export with a default of true, through the two-argument constructor.
        this(parameters, true);
    }

    /**
     * The constructor for all the parameters
     *
     * @param parameters the parameters backing this one. Must not be null
     * @param singleFileSupport indicate whether this export supports exporting
     * to a single file
     * @param singleFileSupportDefault the default for the single file support.
     * Only applicable if singleFileSupport is true
     */
    public ExportAlgoParameters(AlgoParameters parameters, boolean singleFileSupport, boolean singleFileSupportDefault) {
        // outputDestination is mandatory and takes exactly one directory.
        super(parameters);
        // Create the destination key
        FileKeyBuilder outputFileCreator =
                Keys.newFileKey(this, OUTPUT_DESTINATION_KEY)
                        .labelled("Export destination")
                        .describedAs("The destination to export the files to")
                        .directoriesOnly(true)
                        .withMultiplicity(1, 1) // Only accepts one
                        .mandatory()
                        .inGroup(destinationSpecificParameters);
        outputDestination = outputFileCreator.done();

        // Create the file pattern key
        List<SearchGuide> guides = OutputFileAlgoParameterCommons.getExportFileNamePatternGuides();
        List<SearchGuide> guidesWorkflow = OutputFileAlgoParameterCommons.getExportFileNamePatternGuidesInWorkflow();
        String fileNamePatternDescription = OutputFileAlgoParameterCommons.getExportFileNamePatternDescription();
        String fileNamePatternDescriptionWorkflow = OutputFileAlgoParameterCommons.getExportFileNamePatternDescriptionInWorkflow();

        // getDefaultFileNamePattern is overridable and is called here, during construction.
        fileNamePattern =
                Keys.newGuidedStringKey(this, FILE_NAME_PATTERN_KEY)
                        .labelled("Custom file name")
                        .describedAs(fileNamePatternDescription)
                        .defaultsTo(getDefaultFileNamePattern())
                        .setGuides(guides)
                        .setGuidesInWorkflow(guidesWorkflow)
                        .inGroup(destinationSpecificParameters)
                        .workflowSettings(WorkflowSettingsForKey.begin()
                                .description(fileNamePatternDescriptionWorkflow)
                                .finish())
                        .done();

        // Add the compression option
        compression = Keys.newEnumKey(this, "compression", Compression.class)
                .defaultsTo(Compression.NONE)
                .labelled("Use compression")
                .describedAs("By selecting e.g. zip or gzip the exported result will be compressed")
                .inGroup(destinationSpecificParameters)
                .done();

        // Key order is destination, file name pattern, compression, and then oneFile when
        // single-file export is supported.
        container = new KeyContainer(outputDestination, fileNamePattern, compression);

        // oneFile is null when single-file export is unsupported, so callers must check for null
        // before use.
        if (singleFileSupport) {
            oneFile = Keys.newBooleanKey(this, "onefile")
                    .labelled("Output as single file")
                    .describedAs("If you have selected multiple elements for export, "
                            + "they can be exported in one file, if the format accepts it.")
                    .defaultsTo(singleFileSupportDefault)
                    .inGroup(destinationSpecificParameters).done();
            container.addKeys(oneFile);
        }
        else
            oneFile = null;
    }

    /**
     * The constructor for all the parameters
     *
     * @param parameters the parameters backing this one. Must not be null
     * @param singleFileSupport indicate whether this export supports exporting
     * to a single file
     */
    public ExportAlgoParameters(AlgoParameters parameters, boolean singleFileSupport) {
        this(parameters, singleFileSupport, true);
    }

    /**
     * This runs from the constructor before a subclass's own fields are assigned, so overrides
     * must not rely on them.
     */
    protected String getDefaultFileNamePattern() {
        return OutputFileAlgoParameterCommons.getDefaultFileNamePattern();
    }

    @Override
    public void setToDefault() {
        container.setToDefault();
    }

    @Override
    public final String getClassKey() {
        return PARAM_CLASS_KEY;
    }

    @Override
    public Set<String> getKeys() {
        Set<String> result = this.container.getKeySet();
        return result;
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        // Callers get a modifiable copy, so changes to it do not reach container.
        List<Key<?>> result = this.container.getKeys();
        // Return a modifiable copy of the keys
        List<Key<?>> modifiableResult = new ArrayList<Key<?>>(result);
        return modifiableResult;
    }

    /**
     * The key goes into both containers: container for defaults and validation, extraKeys for
     * listing.
     */
    public void addExtraKey(Key<?> keys) {
        container.addKeys(keys);
        extraKeys.addKeys(keys);
    }

    public List<Key<?>> getExtraKeys() {
        return extraKeys.getKeys();
    }

    public void addExtraStepsKeysBeforeBasicParametersStep(Key<?> key) {
        container.addKeys(key);
        extraStepsKeysBeforeBasicParametersStep.addKeys(key);
    }

    public List<Key<?>> getExtraStepsKeysBeforeBasicParametersStep() {
        return extraStepsKeysBeforeBasicParametersStep.getKeys();
    }

    /**
     * Extra keys always come before the basic parameters. Nothing is placed after them (see
     * getExtraKeysAfterBasicParameters).
     */
    public List<Key<?>> getExtraKeysBeforeBasicParameters() {
        return getExtraKeys();
    }

    public List<Key<?>> getExtraKeysAfterBasicParameters() {
        return Collections.emptyList();
    }

    /**
     * Checks that every non-cloud output destination exists as a file, then validates each key.
     * Server-side extra validation runs last.
     */
    @Override
    protected final void validateKeys(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext) {
        for (Key<?> key : this.getKeyObjects()) {
            // Matches the key by name, the same value as OUTPUT_DESTINATION_KEY.
            if (key.getKey().equals("outputdst")) {
                if (key instanceof FileKey) {
                    FileKey fileKey = (FileKey) key;
                    List<ClcUrlBean> allClcUrlBeans = fileKey.getAll();
                    if (allClcUrlBeans != null) {
                        for (ClcUrlBean clcUrlBean : allClcUrlBeans) {
                            // Cloud URLs are not checked for a local file.
                            if (isCloudFileUrl(clcUrlBean)) {
                                continue;
                            }
                            validateFileExists(clcUrlBean, fileKey, validatorHandler);
                        }
                    }
                }
                // With no destination value, the key's own validation is not run here.
                if (key.getAll().size() > 0) {
                    key.validateCurrent(validatorHandler, applicationContext);
                }

            }
            else {
                key.validateCurrent(validatorHandler, applicationContext);
            }
            
        }
        
        // The server path ends in validateExtraKeysServer and the wizard path in
        // validateExtraKeysWizard. Both default to validateExtraKeys, which does nothing.
        validateExtraKeysServer(validatorHandler, applicationContext);
    }
    
    protected void validateExtraKeysServer(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext) {
        validateExtraKeys(validatorHandler, applicationContext);
    }
    
    protected void validateExtraKeysWizard(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext) {
        validateExtraKeys(validatorHandler, applicationContext);
    }
    
    /**
     * Hook for subclasses. It is empty by default.
     */
    protected void validateExtraKeys(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext) {
    }

    /**
     * Posts "File not found" against fileKey when the bean is null, the URL cannot be resolved, or
     * the file does not exist. An invalid URL is also logged as a warning.
     */
    private void validateFileExists(ClcUrlBean clcUrlBean, FileKey fileKey, ParameterValidationHandler validatorHandler) {
        File file = null;
        if (clcUrlBean != null) {
            try {
                // Retrieve the file
                file = pf.getFileFromUrl(clcUrlBean);
            }
            catch (InvalidClcUrlException e) {
                LOGGER.warn("", e);
            }
        }

        if (file == null || !file.exists()) {
            validatorHandler.postInvalidParameter("File not found", fileKey);
        }
    }

    /**
     * Returns true only when the URL parses to a ClcCloudFileUrl. A null bean, a null URL or an
     * unparsable URL gives false, so those go through the file existence check.
     */
    private boolean isCloudFileUrl(ClcUrlBean clcUrlBean) {
        if (clcUrlBean != null && clcUrlBean.getUrl() != null) {
            try {
                ClcUrl<?> clcUrl = ClcUrlFactory.createClcUrl(clcUrlBean.getUrl());
                return clcUrl instanceof ClcCloudFileUrl;
            }
            catch (InvalidClcUrlException e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        // Unlike validateKeys, wizard validation does not check that the destination exists. It
        // also validates the destination even when it is empty, then runs validateInner and the
        // wizard extra checks.
        KeyChecker out = new CachingKeyChecker(this.getAlgoParameters()) {

            @Override
            public void validate(Collection<? extends Key<?>> keys,
                    AlgoInputSelection input,
                    ParameterValidationHandler handler,
                    Activity activity) throws InterruptedException {
                for (Key<?> key : getKeyObjects()) {
                    key.validateCurrent(handler, applicationContext);
                }
                validateInner(handler, applicationContext, activity);
                validateExtraKeysWizard(handler, applicationContext);
            }

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
                // Delegates to the overridable isKeyEnabled, so subclasses can disable keys
                // without replacing this checker.
                return isKeyEnabled(key, input);
            }

        };
        return out;
    }

    /**
     * Check if a key is enabled or not. Default is that all keys are enabled
     *
     * @param key the key to check
     * @param input the input selection
     *
     * @return true if the key is enabled, false otherwise
     */
    protected boolean isKeyEnabled(Key<?> key, AlgoInputSelection input) {
        return true;
    }

    /**
     * Scheme for compressing output
     */
    public static enum Compression {

        /**
         * Don't compress - just write the file
         */
        NONE("None", ""),
        /**
         * Compress the file using gzip
         */
        GZIP("gzip", "gz"),
        /**
         * Compress the file using zip
         */
        ZIP("zip", "zip");
        /**
         * The extension has no leading dot, for example "gz" for GZIP, and NONE has no extension.
         * toString returns the name, for example "gzip".
         */
        private final String name, extension;

        private Compression(String name, String extension) {
            this.name = name;
            this.extension = extension;
        }

        /**
         * Get the name of the compression type
         *
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * The extension to append to the file name
         *
         * @return the extension
         */
        public String getExtension() {
            return extension;
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
