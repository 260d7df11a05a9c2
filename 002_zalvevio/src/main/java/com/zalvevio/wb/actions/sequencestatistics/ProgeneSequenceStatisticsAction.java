/*
 * Variant of the sequence statistics action that keeps nucleotide support but passes false for
 * protein support to its algorithm.
 */
package com.zalvevio.wb.actions.sequencestatistics;

public class ProgeneSequenceStatisticsAction extends SequenceStatisticsAction {

    private static final long serialVersionUID = -2687869214927629096L;
    public static final String PLUGIN_GROUP = "progene";

    @Override
    public boolean isProteinAllowed() {
        return false;
    }

}
