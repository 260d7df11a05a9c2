/*
 * Defines the parameter set for importing SAM/BAM read files: which files to read, which reference
 * sequences to attach or download, whether the result is a track or a cluster, and whether
 * unmapped reads and references are saved. SamNgsImportParamsHelper builds four of the keys and
 * this class builds two; the constructor merges them into one KeyContainer, which then answers the
 * key-listing and reset calls. Getters and setters for files and references are forwarded to the
 * helper. A nested key checker makes the enabled state of saving references follow the download
 * flag.
 */
package com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class SamNgsImportParams extends AlgoParametersInterpreter
{
    public final static String CLASS_KEY = "SamNgsImportParams";
    private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, SamNgsImportParams.class);

    /**
     * Field initializers run in textual order, so topGroup and importGroup must stay above
     * importParameterHelper; moving them below would hand the helper a null group.
     */
    private final ParameterGroup topGroup      = ParameterGroup.topLevel("top-group-sam-import", "Parameters");
    protected final ParameterGroup importGroup = ParameterGroup.childOf(topGroup,"SAM/BAM options");

    /**
     * The helper's keys are created with this interpreter as owner; the public fields below alias
     * them so callers can reach them directly.
     */
    public final SamNgsImportParamsHelper importParameterHelper = new SamNgsImportParamsHelper(this, importGroup);
    public final FileKey importFiles = importParameterHelper.importFiles;
    public ClcObjectKey references = importParameterHelper.references;
    public final BooleanKey downloadReferences = importParameterHelper.downloadReferences;
    /**
     * Defaults to TRACK; isOutputTrack reads this key.
     */
    public EnumKey<OutputMode> outputMode = Keys.newEnumKey(this, "outputMode", OutputMode.class)
        .withOptionKey("output-mode")
        .labelled("Output mode")
        .defaultsTo(OutputMode.TRACK)
        .optional()
        .inGroup(ParameterGroup.OUTPUT_OPTIONS)
    .done();
    public BooleanKey saveReferences = importParameterHelper.saveReferences;
    public BooleanKey saveUnmapped = Keys.newBooleanKey(this, "saveUnmapped")
        .withOptionKey("save-unmapped")
        .inGroup(ParameterGroup.OUTPUT_OPTIONS).describedAs("Save unmapped")
        .labelled("Save unmapped")
        .defaultsTo(true)
    .done();

    /**
     * Built after outputMode and saveUnmapped are initialized, so at this point it holds only
     * those two keys; the constructor passes in the helper's four.
     */
    private final KeyContainer container = new KeyContainer(outputMode, saveUnmapped);

    public SamNgsImportParams(AlgoParameters algoParameters)
    {
        super(algoParameters);
        // Without this call the container, and with it getKeys, getKeyObjects and setToDefault,
        // would cover only outputMode and saveUnmapped.
        importParameterHelper.addKeysFirst(container);
    }

    public Set<String> getKeys()
    {
        return container.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects()
    {
        return container.getKeys();
    }

    @Override
    public void setToDefault()
    {
        container.setToDefault();
    }

    public String getClassKey()
    {
        return CLASS_KEY;
    }

    public List<File> getImportObjects()
    {
        return importParameterHelper.getImportObjects(LOGGER);
    }

    public void setImportObjects(List<ClcUrlBean> importUrls)
    {
        importParameterHelper.setImportObjects(importUrls);
    }

    public void setImportObjects(List<File> importFileObjects, boolean isLocal)
    {
        importParameterHelper.setImportObjects(importFileObjects, isLocal);
    }

    public void setReferences(ClcObject[] objects)
    {
        importParameterHelper.setReferences(objects);
    }

    public List<ClcObject> getReferenceSequences(ApplicationContext applicationContext) throws PersistenceException
    {
        return importParameterHelper.getReferenceSequences(applicationContext);
    }

    public boolean isOutputTrack()
    {
        // TRACK is the receiver of equals, so an unset (null) value yields false rather than
        // throwing.
        return OutputMode.TRACK.equals(outputMode.get());
    }

    /**
     * Each constant forwards its name and description to the matching
     * ReadMappingParameters.OutputMode constant, so import and read mapping show the same texts
     * for track and cluster output.
     */
    public enum OutputMode implements Named, Described {
        TRACK(ReadMappingParameters.OutputMode.TRACK),
        CLUSTER(ReadMappingParameters.OutputMode.CLUSTER);

        private final ReadMappingParameters.OutputMode borrowTextsFrom;

        OutputMode(ReadMappingParameters.OutputMode borrowTextsFrom) {
            this.borrowTextsFrom = borrowTextsFrom;
        }

        @Override
        public String getName() {
            return this.borrowTextsFrom.getName();
        }

        @Override
        public String getDescription() {
            return this.borrowTextsFrom.getDescription();
        }
    }

    @Override
    public KeyChecker createKeyChecker(ApplicationContext applicationContext)
    {
        return new SamNgsImportKeyChecker(applicationContext);
    }

    /**
     * Declared as an inner, non-static class so it can reach the outer keys, the helper and the
     * outer validate method.
     */
    private class SamNgsImportKeyChecker extends CachingKeyChecker
    {
        private final ApplicationContext applicationContext;

        public SamNgsImportKeyChecker(ApplicationContext applicationContext)
        {
            super(getAlgoParameters());
            this.applicationContext = applicationContext;
        }

        @Override
        public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException
        {
            // Save references is enabled only while download references is true; every other key
            // is always enabled.
            if(saveReferences.equals(key)) {
                return importParameterHelper.downloadReferences.get();
            } else {
                return true;
            }
        }

        @Override
        public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException
        {
            // Ignores the given keys and input and runs the interpreter's own validate with the
            // application context captured when the checker was created.
            SamNgsImportParams.this
                .validate(handler, applicationContext, activity);
        }
    }
}
