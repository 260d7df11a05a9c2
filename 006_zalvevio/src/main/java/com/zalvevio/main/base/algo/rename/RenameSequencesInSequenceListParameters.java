/*
 * Parameter interpreter for the sequence-list rename algorithm; it adds its own class key and
 * supplies name search guides built from every sequence name token.
 */
package com.zalvevio.main.base.algo.rename;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.free.framework.searching.SearchGuide;

import java.util.List;

public class RenameSequencesInSequenceListParameters extends AbstractRenameParameters {
    public static final String CLASS_KEY = "rename_seqs_in_seq_list_params";

    public RenameSequencesInSequenceListParameters(AlgoParameters parameters) {
        super(parameters);
    }

    public String getClassKey() {
        return CLASS_KEY;
    }

    /**
     * The guides come in the token enum's declaration order, because getAll returns values() in
     * that order.
     */
    @Override
    protected List<SearchGuide> getNameSearchGuides() {
        List<SequenceNameToken> all = SequenceNameToken.getAll();
        return RenameSearchGuides.getAsSearchGuides(all);
    }
}
