/*
 * Decides whether a sequence editor should hide one info provider: it returns true only for the
 * provider whose id was captured by forProvider, and only inside a FreeBlastEditor whose blast
 * output program name ends with the fixed suffix "blastx".
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupFilter;

/**
 * Excludes the info provider with a given id from blast editors showing blastx results.
 */
public final class BlastxInfoProviderGroupFilter implements InfoProviderGroupFilter {

    private final String providerId;
    private final String programSuffix;

    private BlastxInfoProviderGroupFilter(final String id, final String programSuffix) {
        this.providerId = id;
        this.programSuffix = programSuffix;
    }

    @Override
    public boolean excludeInfoProvider(final InfoProvider infoProvider, final SequenceTypeEditor editor) {
        // Any other editor type keeps every provider, so the blast-specific cast further down is
        // only reached for FreeBlastEditor.
        if (!(editor instanceof FreeBlastEditor)) {
            return false;
        }
        if (!infoProvider.getId().equals(providerId)) {
            return false;
        }
        // The match is by suffix, so a program name such as "tblastx" also ends with "blastx" and
        // is excluded.
        return ((BlastOutput) ((FreeBlastEditor) editor).getCluster()).getProgram().endsWith(programSuffix);
    }

    @Override
    public String toString() {
        return "BlastxInfoProviderGroupFilter[" + providerId + ", " + programSuffix + "]";
    }

    /**
     * Only the provider's id is stored, so any provider with an equal id is matched later.
     */
    public static BlastxInfoProviderGroupFilter forProvider(final InfoProvider infoProvider) {
        return new BlastxInfoProviderGroupFilter(infoProvider.getId(), "blastx");
    }

}
