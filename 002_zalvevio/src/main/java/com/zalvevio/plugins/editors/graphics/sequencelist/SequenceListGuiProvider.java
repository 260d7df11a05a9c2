/*
 * Configures side panels and factory defaults for the sequence list editor, wrapping a
 * SequenceEditorGuiProvider. The overridden hooks give the main view the two sequence-list info
 * groups and add a search panel after the editor default groups. setToFactory resets the inherited
 * settings first. It then resets the search, layout and restriction-site models, and finally hides
 * feature names if any of the first ten sequences is dense in shown features.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceListEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SidePanelViewGroupSpec;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.WrapperEditorGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupLocation;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SpacingMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SubSequenceInfoModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.plugins.editors.graphics.newsequence.SequenceEditorGuiProvider;
import com.zalvevio.plugins.editors.graphics.sequence.sidepanel.SearchView;

import java.util.List;
import java.util.Set;

public class SequenceListGuiProvider extends WrapperEditorGuiProvider {

    /**
     * Returned as the main view's ordered locations, with the special group first and the default
     * group second.
     */
    private static final InfoProviderGroupLocation[] sequenceListLocations = new InfoProviderGroupLocation[]{
            StaticInfoProviderGroupDefinitions.SEQUENCE_LIST_EDITOR_SPECIAL,
            StaticInfoProviderGroupDefinitions.SEQUENCE_LIST_EDITOR_DEFAULT
    };

    public SequenceListGuiProvider(SequenceEditorGuiProvider editor) {
        super(editor);
    }

    @Override
    protected InfoProviderGroupLocation[] getLocationsOrderedForMainView() {
        return sequenceListLocations;
    }

    @Override
    protected void appendSidePanelsAfter(InfoProviderGroupLocation where, List<SidePanelViewGroupSpec> li, SequenceInfoModel model) {
        // Only locations included in ALL_EDITOR_DEFAULTS get the search panel, and it is added to
        // the list before the superclass appends its own panels for that location.
        if (StaticInfoProviderGroupDefinitions.ALL_EDITOR_DEFAULTS.includes(where)) {
            li.add(SidePanelViewGroupSpec.singleton(new SearchView(getEditor().getSearchModel(), getEditor().getAlphabet())));
        }
        super.appendSidePanelsAfter(where, li, model);
    }

    public final RestrictionSiteInfoProvider getRestrictionSiteInfoProvider() {
        // Looks up the provider of the restriction-site group under the given name; a provider of
        // another type makes the cast throw ClassCastException.
        return (RestrictionSiteInfoProvider) getInfoProvider(StaticInfoProviderGroupDefinitions.RESTRICTION_SITE_INFO, "RestrictionSiteInfoProvider");
    }

    @Override
    public void setToFactory() {
        super.setToFactory();
        getEditor().getSearchModel().setToFactory();
        // Factory layout is unspaced and expanded, applied after the superclass reset so it
        // overrides whatever that reset chose.
        getEditor().getLayoutModel().setSpacingMode(SpacingMode.NO_SPACING);
        getEditor().getLayoutModel().setExpanded(true);

        SubSequenceInfoModel model = getSubSequenceInfoModel(StaticInfoProviderGroupDefinitions.RESTRICTION_SITE_INFO);
        // The restriction-site group may have no sub-model, so it is reset only when one exists.
        if (model != null) {
            model.setToFactory();
        }

        // The cast requires the wrapped editor to be a SequenceListEditor.
        SequenceListEditor editor = (SequenceListEditor) getEditor();
        SequenceList list = editor.getSequenceList();
        Set types = editor.getFeatureShowModel().getTypes();

        // Only the first ten sequences are sampled, which keeps the check bounded for long lists.
        // Math.min limits the loop for shorter lists, and an empty list skips it entirely.
        for (int i = 0; i < Math.min(10, list.size()); i++) {
            Sequence sq = list.getSequence(i);
            final int count = sq.getFeatureCount(types, 0, sq.getLength());
            // Counts features of the shown types over the whole sequence, 0 to length. A count
            // above 100, for example 101 in sequence 3, turns feature names off for the whole
            // editor. The break stops sampling at the first such sequence.
            if (100 < count) {
                editor.getFeatureLayoutModel().setFeatureNameMode(FeatureNameMode.NONE);
                break;
            }
        }
    }
}
