/*
 * Base parameter interpreter for file imports, holding one mandatory selected-files key whose
 * allowed extensions come from the filter passed in. The class key given at construction names the
 * parameter set, and subclasses register further keys in the shared KeyContainer, so defaults and
 * key listings cover every registered key. Static factories build the trace-file and CLC-format
 * variants, and static helpers return the unique key of their selected-files entry.
 */
package com.zalvevio.api.clc.base.algorithm.parameter;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.io.ClcFileFilter;

import java.util.Collection;
import java.util.Set;

public class ImportParameters extends AlgoParametersInterpreter {
    private static final String TRACE_CLASS_KEY = "TraceImportParameters";
    protected static final String SELECTED_FILES_KEY = "selectedFiles";
    public static final ClcFileFilter TRACE_FILE_FILTER = new ClcFileFilter(new String[] { "abi", "ab1", "scf", "phd", "phd.1", "phd.2",
            "phd.3" }, "Trace files (.abi/.ab1/.scf/.phd)");
    /**
     * The file key sits in a child group under a top-level group, so both levels are shown with
     * the caption General options.
     */
    private final ParameterGroup topLevelGroup = ParameterGroup.topLevel("ClcObjectImport", "General options");
    private final ParameterGroup group = ParameterGroup.childOf(topLevelGroup, "General options");
    public final FileKey importObjectRefs;

    protected final KeyContainer keys;
	private final String classKey;

    protected ImportParameters(AlgoParameters algoParameters, String classKey, ClcFileFilter fileFilter) {
        super(algoParameters);
        this.classKey = classKey;
        // Registered with the short option key f and the filter of this instance, so each subclass
        // restricts the file chooser to its own extensions.
        this.importObjectRefs = Keys.newFileKey(this, SELECTED_FILES_KEY).withOptionKey("f")
                .labelled("Selected files")
                .mandatory()
                .describedAs("The files to import")
                .inGroup(group)
                .filter(fileFilter)
                .done();
        // The container starts with only the files key; subclasses append theirs with addKeys in
        // their own constructors.
        this.keys = new KeyContainer(importObjectRefs);
    }

    /**
     * Resets every key registered in the container, including those added by subclasses.
     */
    public void setToDefault() {
        this.keys.setToDefault();
    }

    public Collection<Key<?>> getKeyObjects() {
        return this.keys.getKeys();
    }

    public Set<String> getKeys() {
        return this.keys.getKeySet();
    }

    public String getClassKey() {
        return this.classKey; // Used as classname for these algorithm parameters
    }

    public static ClcFormatImportParameters createClcFormatParameters(AlgoParameters parameters) {
        return new ClcFormatImportParameters(parameters);
    }

    /**
     * Built from the trace class key and the shared files key name, so it matches the key
     * registered by createTraceParameters.
     */
    public static String getTraceFilesKey() {
        return ImportParameters.getUniqueKey(TRACE_CLASS_KEY, SELECTED_FILES_KEY);
    }

    public static ImportParameters createTraceParameters(AlgoParameters parameters) {
        // Trace imports have no subclass; this plain instance uses only the trace class key and
        // the trace file filter.
        return new ImportParameters(parameters, TRACE_CLASS_KEY, TRACE_FILE_FILTER);
    }

}
