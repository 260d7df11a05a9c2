/*
 * Protein-only variant of the sequence statistics action: it overrides both type flags, so the
 * algorithm it creates is told nucleotides are disallowed and proteins allowed.
 */
package com.zalvevio.wb.actions.sequencestatistics;

public class ProteinSequenceStatisticsAction extends SequenceStatisticsAction {

    private static final long serialVersionUID = -7259228836043181411L;

    public static final String PLUGIN_GROUP = "protein";

    @Override
    public boolean isNucleotideAllowed() {
        return false;
    }

    @Override
    public boolean isProteinAllowed() {
        return true;
    }

}
