/*
 * Parameter interpreter for the Ultima import. Key creation and most accessors are delegated to
 * SamNgsImportParamsHelper, whose file, reference, download and save keys are exposed as fields in
 * an "Ultima options" group. The keys live in a private KeyContainer filled by the constructor,
 * which backs getKeys, getKeyObjects and setToDefault. The key checker enables saveReferences only
 * while downloadReferences is on, and sends validation to the interpreter's own validate.
 */
package com.zalvevio.genomics.base.algo.ngsimport.ultima;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.SamNgsImportParams;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.SamNgsImportParamsHelper;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class UltimaNgsImportParameters extends AlgoParametersInterpreter {

    public static final String ID = "ngs_import_ultima_Parameters";
    /**
     * The logger is named after SamNgsImportParams and is passed to the helper when import files
     * are resolved.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, SamNgsImportParams.class);

    //Top Group
    private final ParameterGroup topGroup = ParameterGroup.topLevel("top-group-sam-import", "Parameters");

    //Options for general import
    protected final ParameterGroup importGroup = ParameterGroup.childOf(topGroup, "Ultima options");

    /**
     * Field initializers run in order, so importGroup must exist before the helper, and the helper
     * before the key fields copied from it below.
     */
    public final SamNgsImportParamsHelper importParameterHelper = new SamNgsImportParamsHelper(this, importGroup);

    public final FileKey importFiles = importParameterHelper.importFiles;
    public ClcObjectKey references = importParameterHelper.references;
    public final BooleanKey downloadReferences = importParameterHelper.downloadReferences;
    public BooleanKey saveReferences = importParameterHelper.saveReferences;

    //Create the key container.
    private final KeyContainer container = new KeyContainer();

    public UltimaNgsImportParameters(AlgoParameters algoParameters) {
        super(algoParameters);
        // The container holds no keys until this call, so getKeys, getKeyObjects and setToDefault
        // rely on construction having finished.
        importParameterHelper.addKeysFirst(container);
    }

    public Set<String> getKeys() {
        return container.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return container.getKeys();
    }

    @Override
    public void setToDefault() {
        container.setToDefault();
    }

    public String getClassKey() {
        return ID;
    }

    public List<File> getImportObjects() {
        return importParameterHelper.getImportObjects(LOGGER);
    }

    /**
     * Takes URL beans, while the overload below takes files plus a flag saying whether they are
     * local; both forward to the helper.
     */
    public void setImportObjects(List<ClcUrlBean> importUrls) {
        importParameterHelper.setImportObjects(importUrls);
    }

    public void setImportObjects(List<File> importFileObjects, boolean isLocal) {
        importParameterHelper.setImportObjects(importFileObjects, isLocal);
    }

    public void setReferences(ClcObject[] objs) {
        importParameterHelper.setReferences(objs);
    }

    /**
     * The PersistenceException thrown here is turned by UltimaNgsImportAlgo.calculate into an
     * AlgoException that stops the import.
     */
    public List<ClcObject> getReferenceSequences(ApplicationContext applicationContext) throws PersistenceException {
        return importParameterHelper.getReferenceSequences(applicationContext);
    }

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        // Returns a new checker on each call, bound to the given application context.
        return new UltimaNgsImportKeyChecker(applicationContext);
    }

    /**
     * An inner, non-static class, so it can read the enclosing interpreter's downloadReferences
     * and saveReferences keys.
     */
    private class UltimaNgsImportKeyChecker extends CachingKeyChecker {
        private final ApplicationContext applicationContext;

        public UltimaNgsImportKeyChecker(ApplicationContext applicationContext) {
            super(UltimaNgsImportParameters.this.getAlgoParameters());
            this.applicationContext = applicationContext;
        }

        @Override
        public boolean isEnabled(Key<?> key, final AlgoInputSelection input, Activity activity) throws InterruptedException {
            // saveReferences is enabled only while downloadReferences is true; with downloading
            // off it is disabled, and every other key is always enabled.
            if (saveReferences.equals(key)) {
                return downloadReferences.get();
            }
            return true;
        }

        @Override
        public void validate(Collection<? extends Key<?>> keys, final AlgoInputSelection input, final ParameterValidationHandler handler, Activity activity) throws InterruptedException {
            // Ignores the keys and input passed in and validates the whole enclosing interpreter
            // every time.
            UltimaNgsImportParameters.this.validate(handler, applicationContext, activity);
        }
    }
}
