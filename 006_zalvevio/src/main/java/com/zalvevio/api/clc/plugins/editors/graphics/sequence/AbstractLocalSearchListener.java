/*
 * Runs the search selected in a SearchModel through a Searcher and hands the resulting region to
 * the subclass's selectRegion. Annotation, sequence, position and name searches each use a
 * different Searcher method, and a null result is passed on to selectRegion. As an ObjectListener,
 * it clears the searcher when the selection changes while isSelecting is false and whenever
 * features, residues or linearity of the sequence change. Small helpers post status text to the
 * main frame.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.algorithms.search.Searcher;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchListener;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchModel;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchType;
import com.zalvevio.api.clc.io.parser.GBFeatureLocationParser;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceLinearEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceResiduesReplacedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.datatypes.framework.listener.SelectionEvent;

public abstract class AbstractLocalSearchListener implements SearchListener, ObjectListener {

    protected final SequenceTypeEditor editor;
    protected Searcher searcher;
    protected SearchModel searchModel;
    /**
     * While true, selection events leave the searcher untouched, so a selection caused by this
     * listener does not reset the search state.
     */
    protected boolean isSelecting = false;

    public AbstractLocalSearchListener(SequenceTypeEditor editor, Searcher searcher, SearchModel searchModel) {
        this.editor = editor;
        this.searcher = searcher;
        this.searchModel = searchModel;
    }

    @Override
    public final void doSearch() {
        String searchString = searchModel.getSearchString();
        SearchType type = searchModel.getSearchType();
        switch (type) {
            // Settings are copied from the model into the searcher on each search, so the searcher
            // always reflects the current options.
            case ANNOTATION_TYPE: {
                searcher.setIncludeTranslation(searchModel.includeTranslation());
                Feature feature = searcher.searchAnnotationsFor(searchString);
                if (feature == null) {
                    selectRegion(null);
                } else {
                    selectRegion(feature.getRegion());
                }
                break;
            }
            case SEQUENCE_TYPE: {
                searcher.setIncludeNegativeStrand(searchModel.getAdvancedSequenceSearchModel().includeNegativeStrand());
                searcher.setSymbolMatcher(searchModel.getAdvancedSequenceSearchModel().getSymbolMatcher());
                Region region = searcher.searchSequenceFor(searchString);
                selectRegion(region);
                break;
            }
            // This is the only search type that forces a repaint when the region is selected.
            case POSITION_TYPE: {
                Region region = searcher.searchPositionFor(searchString);
                if (region == null) {
                    // When searchPositionFor finds nothing, the string is parsed as a simple
                    // location against the sequence length.
                    region = GBFeatureLocationParser.parseSimpleCrossingStart(searchString, searcher.getLength());
                }else {
                    // A found position is shifted by the layout's tick start and then clipped to
                    // the range from 0 to the sequence length, so the editor must implement
                    // SequenceTypeCanvasRendererContext or the cast fails.
                    region = region.getShifted(((SequenceTypeCanvasRendererContext) editor).getEditorModel().
                            getLayoutModel().getTickStart());
                    region = region.getIntersection(new Region(0, searcher.getLength()));
                }
                selectRegion(region, true);
                break;
            }
            case NAME_TYPE: {
                Region region = searcher.searchNameFor(searchString);
                selectRegion(region);
                break;
            }
        }
    }

    private void selectRegion(Region region) {
        selectRegion(region, false);
    }

    protected abstract void selectRegion(Region region, boolean forceRepaint);

    @Override
    public void eventOccurred(ObjectEvent event) {
        // A selection made while isSelecting is false invalidates the current search results.
        if (event instanceof SelectionEvent && !isSelecting) {
            searcher.clear();
        }
        // Feature, residue replacement and linear events change what a search would find, so
        // cached results are dropped.
        if (event instanceof SequenceFeatureEvent
                || event instanceof SequenceResiduesReplacedEvent
                || event instanceof SequenceLinearEvent) {
            searcher.clear();
        }
    }

    protected void clearText() {
        editor.getManager().getMainFrame().postInformation(null);
    }

    protected void postText(String text) {
        editor.getManager().getMainFrame().postInformation(text);
    }

    protected void postTemporaryText(String text) {
        // Unlike postText, this uses the postInformation overload with true and 5000.
        editor.getManager().getMainFrame().postInformation(text, true, 5000);
    }
}
