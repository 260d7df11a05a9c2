/*
 * Supplies the sequence-list search listener with the list held by one editor. The editor
 * reference is kept so that each search reads editor.getSequenceList() at call time, rather than
 * using a list fixed when the listener was built.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist;

import com.zalvevio.api.clc.algorithms.search.Searcher;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

class EditorSearchListener extends SequenceListSearchListener {
    private final AbstractSequenceListEditor editor;

    //**************************************************************************
    // Constructor
    //**************************************************************************

    EditorSearchListener(final AbstractSequenceListEditor editor, final Searcher searcher, final SearchModel model) {
        super(editor, searcher, model);
        this.editor = editor;
    }

    @Override
    protected SequenceList getSequenceList() {
        return editor.getSequenceList();
    }
}
