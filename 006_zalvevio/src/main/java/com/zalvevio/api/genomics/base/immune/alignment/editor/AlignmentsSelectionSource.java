/*
 * Supplies the current AlignmentsSelection on request, with no other state.
 */
package com.zalvevio.api.genomics.base.immune.alignment.editor;

public interface AlignmentsSelectionSource {
    public AlignmentsSelection getSelection();
}
