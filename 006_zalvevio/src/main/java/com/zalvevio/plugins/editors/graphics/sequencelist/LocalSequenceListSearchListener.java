/*
 * Search listener for a sequence list editor that asks the editor for its list on each call, so
 * searches always run on the list the editor holds at that moment.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist;

import com.zalvevio.api.clc.algorithms.search.Searcher;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

class LocalSequenceListSearchListener extends AbstractLocalSequenceListSearchListener {

    private final AbstractSequenceListEditor<?> editor;

    LocalSequenceListSearchListener(AbstractSequenceListEditor<?> editor, Searcher searcher, SearchModel searchModel) {
        super(editor, searcher, searchModel);
        this.editor = editor;
    }

    @Override
    protected SequenceList getSequenceList() {
        return editor.getSequenceList();
    }
}
