package com.zalvevio.api.genomics.immune.table;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.components.GradientModelAnyColorChangeListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceQualityScoreGradientModels;
import com.zalvevio.api.clc.util.listener.AnyMultiChangeListenerBase;
import com.zalvevio.api.clc.util.listener.ListenerSupportingMultipleChanges;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Model object for the quality score side panel.
 */
public class QualityScoresSidePanelModel extends SidePanelModel {

    /** Section ID. */
    public static final String ID = "QualityScoresSidePanelModel";

    /** Section title. */
    public static final String TITLE = "CDR3 quality scores";

    /**
     * The model's state is stored in the editor state under a child with this key.
     */
    private static final String UKEY = ID;
    private static final String COLOR_GRADIENT_UKEY = "colorGradient";
    private static final String SHOW_QUALITY_SCORES_UKEY = "showQualityScores";

    private static final boolean SHOW_QUALITY_SCORES_DEFAULT = false;

    /**
     * Each model owns its own gradient instance, and the view's chooser edits it directly.
     */
    private final ColorGradientModel colorGradientModel = SequenceQualityScoreGradientModels.createQualityScoreGradientModel();
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Availability starts as true, so the checkbox stays enabled until a caller reports that the
     * data has no scores.
     */
    private boolean qualityScoresAvailable = true;
    private boolean showQualityScores = SHOW_QUALITY_SCORES_DEFAULT;

    /**
     * Constructor.
     */
    public QualityScoresSidePanelModel() {
        super(TITLE);

        // Every gradient change is forwarded to all model listeners as gradientModelChanged.
        colorGradientModel.addListener(
                new GradientModelAnyColorChangeListener() {
                    @Override
                    protected void onGradientChanged() {
                        // Listeners must not add or remove listeners during a callback, because
                        // this list is iterated directly.
                        for (Listener listener : listeners) {
                            listener.gradientModelChanged();
                        }
                    }
                }
        );
    }

    /**
     * Set whether CDR3 quality scores are available.
     * If not, the side panel doesn't allow enabling coloring by quality scores.
     *
     * @param qualityScoresAvailable {@code true} if CDR3 quality scores are available
     */
    public void setQualityScoresAvailable(boolean qualityScoresAvailable) {
        // Listeners are not notified when availability changes.
        this.qualityScoresAvailable = qualityScoresAvailable;
    }

    /**
     * Check whether CDR3 quality scores are available.
     *
     * @return {@code true} if CDR3 quality scores are available
     */
    public boolean areQualityScoresAvailable() {
        return qualityScoresAvailable;
    }

    /**
     * Check whether to show quality score colors for CDR3 sequences.
     *
     * @return {@code true} if CDR3 quality scores should be shown in color
     */
    public boolean isShowQualityScores() {
        return showQualityScores;
    }

    /**
     * Set whether to show quality score colors for CDR3 sequences.
     *
     * @param showQualityScores {@code true} if quality score colors should be shown
     */
    public void setShowQualityScores(boolean showQualityScores) {
        // An event fires only on a real change, so setting the current value again is silent.
        if (this.showQualityScores != showQualityScores) {
            this.showQualityScores = showQualityScores;

            for (Listener listener : listeners) {
                listener.showQualityScoresChanged(showQualityScores);
            }
        }
    }

    /**
     * Get color gradient model.
     *
     * @return color gradient model
     */
    public ColorGradientModel getColorGradientModel() {
        return colorGradientModel;
    }

    /**
     * Check whether quality score colors are both present in data and enabled for the table.
     *
     * @return true if both present in data and enabled for the table
     */
    public boolean isShowQualityScoresSelectedAndAvailable() {
        // Both the renderer and the gradient chooser depend on this combined flag.
        return showQualityScores && qualityScoresAvailable;
    }

    @Override
    protected void loadModel(State state) {
        // Bracketing the changes lets listeners batch them. The finally block sends the end event
        // even if loading throws, so listeners are never left in multiple-change mode.
        ListenerSupportingMultipleChanges.fireBeginMultipleChanges(listeners);

        try {
            State colorGradientState = state.getChild(COLOR_GRADIENT_UKEY);
            colorGradientModel.setState(colorGradientState);

            // If the key is absent, the current show setting is kept.
            Boolean showQualityScoresByState = state.get(SHOW_QUALITY_SCORES_UKEY, Boolean.class);
            if (showQualityScoresByState != null) {
                setShowQualityScores(showQualityScoresByState);
            }
        } finally {
            ListenerSupportingMultipleChanges.fireEndMultipleChanges(listeners);
        }
    }

    @Override
    protected State saveModel() {
        State state = new State();

        State colorGradientState = colorGradientModel.getState();
        state.putChild(COLOR_GRADIENT_UKEY, colorGradientState);
        // Availability is not persisted. It comes from the data, not from the stored state.
        state.put(SHOW_QUALITY_SCORES_UKEY, showQualityScores);

        return state;
    }

    @Override
    public String getId() {
        return ID;
    }

    public void setToFactory() {
        // This uses the same begin/end bracket as loadModel, so a reset reaches listeners as one
        // batch.
        ListenerSupportingMultipleChanges.fireBeginMultipleChanges(listeners);

        try {
            setShowQualityScores(SHOW_QUALITY_SCORES_DEFAULT);
            SequenceQualityScoreGradientModels.setToFactory(colorGradientModel);
        } finally {
            ListenerSupportingMultipleChanges.fireEndMultipleChanges(listeners);
        }

        // Expanding the panel happens after the bracket has closed.
        setExpanded(true);
    }

    /**
     * Load editor state.
     *
     * @param editorState editor state object
     */
    public void loadFromEditorState(State editorState) {
        State state = editorState.getChild(UKEY);

        load(state);
    }

    /**
     * Save editor state.
     *
     * @param editorState editor state object
     */
    public void saveToEditorState(State editorState) {
        State state = save();

        editorState.putChild(UKEY, state);
    }

    /**
     * Add a listener that listens to changes in the model.
     *
     * @param listener listener
     */
    public void addListener(Listener listener) {
        // Duplicates are allowed. A listener added twice gets every event twice, and each remove
        // call takes out only one copy.
        listeners.add(listener);
    }

    /**
     * Remove a listener that listens to changes in the model.
     *
     * @param listener listener
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Listener that listens to changes in the model.
     */
    public interface Listener extends ListenerSupportingMultipleChanges {

        /**
         * Callback for show quality scores change.
         *
         * @param newValue new state of the show quality scores setting
         */
        void showQualityScoresChanged(boolean newValue);

        /**
         * Gradient model has been changed.
         */
        void gradientModelChanged();
    }

    /**
     * Abstract quality scores side panel model listener implementation that calls onAnyChangeOrRecord method
     * whenever one of the methods in the listener interface is called.
     */
    public abstract static class AnyChangeListener extends AnyMultiChangeListenerBase implements Listener {

        /**
         * Both callbacks go to onAnyChangeOrRecord, so a subclass handles every model change in
         * one place.
         */
        @Override
        public void showQualityScoresChanged(boolean newValue) {
            onAnyChangeOrRecord();
        }

        @Override
        public void gradientModelChanged() {
            onAnyChangeOrRecord();
        }
    }
}
