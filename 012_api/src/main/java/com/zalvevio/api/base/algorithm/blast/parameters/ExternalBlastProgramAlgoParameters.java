/*
 * Stores a single BLAST program choice, under one fixed key, in the wrapped AlgoParameters store.
 * setBlastProgram writes the enum constant's name as a string parameter, and getBlastProgram turns
 * that text back into the enum with valueOf, so the stored text must match a constant name
 * exactly. setToDefault chooses blastp.
 */
package com.zalvevio.api.base.algorithm.blast.parameters;

import com.zalvevio.api.base.algorithm.blast.BlastProgram;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;

import java.util.Collections;
import java.util.Set;

public final class ExternalBlastProgramAlgoParameters extends AlgoParametersInterpreter {

    private static final String UKEY_PROGRAM = "BLAST program";
    /**
     * Unmodifiable because getKeys and getKeysForWizard hand out this one shared instance.
     */
    private static Set<String> keys = Collections.unmodifiableSet(CreateSet.of(UKEY_PROGRAM));

    public ExternalBlastProgramAlgoParameters(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    public void setBlastProgram(BlastProgram blastProgram) {
        putStringParameter(UKEY_PROGRAM, pf.createStringParameter("program", "Program", null, pf.createEnumParameterValueDefinition(BlastProgram.class), true, CreateList.of(blastProgram.name())));
    }

    public BlastProgram getBlastProgram() {
        // Enum.valueOf throws if the stored text is null or is not a constant name.
        return BlastProgram.valueOf(getStringParameter(UKEY_PROGRAM).getValue());
    }

    @Override
    public Set<String> getKeys() {
        return getKeysForWizard();
    }

    public static Set<String> getKeysForWizard() {
        return keys;
    }

    @Override
    public void setToDefault() {
        setBlastProgram(BlastProgram.blastp);
    }

    @Override
    public String getClassKey() {
        return "ExternalBlastProgramAlgoParameters";
    }
}
