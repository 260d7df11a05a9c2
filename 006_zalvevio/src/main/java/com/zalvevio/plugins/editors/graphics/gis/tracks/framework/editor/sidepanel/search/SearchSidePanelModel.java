/*
 * Runs a side-panel search over genome tracks. searchTrack passes the expression and the
 * chromosome currently held in the chromosome property to a TrackSearcher, which searches
 * asynchronously and reports back through trackSearchResultHandler. Results and progress become
 * short and long messages for whichever TrackSearchMessageHandler is set, while a Swing timer
 * polls the shared TrackSearchProgress every half second until a result stops it. The searcher's
 * session is kept across repeated calls with the same expression and is invalidated when the
 * expression changes, when the chromosome changes outside a hit selection, or when a search ends
 * without a further hit.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.search;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SidePanelFocusEvent;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.TrackEditorModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.tracklist.model.TrackListEditorModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Model that handles track search.
 * Uses TrackSearcher to handle the underlying searching.
 *
 *
 */
public abstract class SearchSidePanelModel extends SidePanelModel {

    private static final String SEARCHING = "Searching...";
    private static final String EMPTY_SEARCH_EXPRESSION = "Please provide a search expression";

    /**
     * Receives the selection of each hit, is cleared when nothing is found, and decides
     * isTrackList.
     */
    private final TrackEditorModel editorModel;
    private final TrackSearcher trackSearcher;
    private final TrackSearchResultHandler trackSearchResultHandler;
    /**
     * A javax.swing.Timer fires on the Swing event thread, so its progress messages are delivered
     * there.
     */
    private final Timer trackSearchStatusTimer;
    private TrackSearchMessageHandler trackSearchMessageHandler;
    /**
     * Replaced on each searchTrack call by the object searchAsync returns; the timer reads
     * whichever one is current.
     */
    private TrackSearchProgress trackSearchProgress;
    /**
     * The last expression searched; a repeated identical expression keeps the searcher's session
     * rather than invalidating it.
     */
    private String currentSearchExpression;

    /**
     * Set only around the selection update for a hit, so that the chromosome listener ignores the
     * change that update causes.
     */
    private boolean suppressChromosomeChangeEvents = false;

    public SearchSidePanelModel(String title, final TrackEditorModel editorModel) {
        super(title);
        this.editorModel = editorModel;
        trackSearcher = new TrackSearcher();
        // Every status is handled inside invokeLater, so the editor model, the messages and the
        // timer are only touched on the Swing event thread.
        trackSearchResultHandler = new TrackSearchResultHandler() {
            @Override
            public void handleResult(final TrackSearchResult trackSearchResult) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {

                        switch (trackSearchResult.status) {
                            case FOUND:
                                // Selecting a hit on another chromosome would otherwise fire the
                                // chromosome listener and invalidate the session that produced
                                // this hit.
                                suppressChromosomeChangeEvents = true; // Suppress change event so we don't start a new search
                                editorModel.updateTrackSelection(trackSearchResult.track, trackSearchResult.chromosome, trackSearchResult.region);
                                suppressChromosomeChangeEvents = false;

                                StringBuilder description = new StringBuilder("<html>");
                                description.append("Track: " + trackSearchResult.track.getName());
                                description.append("<br>Annotation name: " + trackSearchResult.matchName);
                                // At most ten entries are present, because TrackSearchResult stops
                                // adding them at its limit.
                                for (TrackSearchResult.MatchEntry markupValue : trackSearchResult.matchEntries) {
                                    description.append("<br>Hit found in \"" + markupValue.key + "\": " + markupValue.htmlMarkupValue);
                                }
                                description.append("</html>");
                                handleMessage("Found '" + trackSearchResult.matchName + "'", description.toString(), null);
                                break;
                            case NO_MORE_FOUND:
                                trackSearcher.invalidateSession();
                                handleMessage("No more hits found. Press 'Find' to search again.", "Finished searching the genome. Press 'Find' to repeat the search.", null);
                                break;
                            case NOTHING_FOUND:
                                // A previous hit stays selected only for FOUND and NO_MORE_FOUND;
                                // a search with no hits at all clears it.
                                editorModel.clearTrackSelection();
                                trackSearcher.invalidateSession();
                                handleMessage("No hits found", "The search term was not found. To broaden the search, add * at the beginning or end of the search term.", null);
                                break;
                            case CANCELLED:
                                trackSearcher.invalidateSession();
                                handleMessage("Search cancelled", "Search cancelled", null);
                                break;
                        }
                        // Reached for every status, so progress polling ends as soon as any result
                        // has been handled.
                        trackSearchStatusTimer.stop();
                    }
                });
            }
        };

        trackSearchStatusTimer = new Timer( 500, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Null until the first searchTrack call, so the timer stays silent until a search
                // has been started.
                if (trackSearchProgress != null) {
                    String message = SEARCHING + " " +
                            trackSearchProgress.getCurrentChromosome().getName() + " " +
                            "(" + (int) (trackSearchProgress.getProgress() * 100) + "%)";
                    handleMessage(message, message, trackSearchProgress);
                }
            }
        });

        // Any chromosome change made outside a hit selection invalidates the session, so the next
        // search starts from the newly shown chromosome.
        Property<Chromosome> chromosomeProperty = getChromosome();
        chromosomeProperty.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (suppressChromosomeChangeEvents == false)
                    trackSearcher.invalidateSession();
            }
        });
    }

    /**
     * Its value is the chromosome each search starts on, and its change events drive session
     * invalidation.
     */
    protected abstract Property<Chromosome> getChromosome();


    /**
     * Returns the corresponding genome/multigenome.
     * This method is implemented by the concrete implementations
     * @return
     */
    protected abstract Genome getGenome();

    public abstract List<Track<?>> getSearchableTracks();

    /**
     * With no handler set, messages are dropped silently.
     */
    private void handleMessage(String shortMessage, String longMessage, TrackSearchProgress trackSearchProgress) {
        if (trackSearchMessageHandler != null) {
            trackSearchMessageHandler.handleMessage(shortMessage, longMessage, trackSearchProgress);
        }
    }

    public void setTrackSearchMessageHandler(TrackSearchMessageHandler trackSearchMessageHandler) {
        this.trackSearchMessageHandler = trackSearchMessageHandler;
    }

    /**
     * A null track means the searcher is initialised with every track from getSearchableTracks,
     * together with the genome.
     */
    public void setSearchTrack(Track<?> track) {
        if (track != null) {
            trackSearcher.init(getGenome(), CreateList.of(track));
        } else {
            trackSearcher.init(getGenome(), getSearchableTracks());
        }
    }

    /**
     * An empty or null expression only produces a message; no search is started.
     */
    public void searchTrack(String searchExpression) {
        if (StringTools.isEmptyOrNull(searchExpression)) {
            handleMessage(EMPTY_SEARCH_EXPRESSION, EMPTY_SEARCH_EXPRESSION, trackSearchProgress);
            return;
        }

        // Invalidate session if the expression is modified (i.e. not equal to last executed expression)
        if (currentSearchExpression == null || !currentSearchExpression.equals(searchExpression)) {
            trackSearcher.invalidateSession();
            currentSearchExpression = searchExpression;
        }

        // The progress passed here still belongs to the previous search, or is null before the
        // first one.
        trackSearchMessageHandler.handleMessage(SEARCHING, SEARCHING, trackSearchProgress);
        // The returned progress is shared with the running search, and the timer reads it to
        // report position and percentage.
        trackSearchProgress = trackSearcher.searchAsync(getChromosome().getValue(), searchExpression, trackSearchResultHandler);

        // Posted to the event thread, so the timer is started there.
        SwingUtilities.invokeLater(new Runnable() {
                      @Override
                      public void run() {
                          trackSearchStatusTimer.start();
                      }
        });
    }

    /**
     * True only when the editor model is a TrackListEditorModel.
     */
    public boolean isTrackList() {
        return editorModel instanceof TrackListEditorModel;
    }

    /**
     * No state is restored, and saveModel returns an empty State to match.
     */
    protected void loadModel(State s) {
    }

    protected State saveModel() {
        return new State();
    }

    /**
     * The title doubles as the identifier, so two panels with the same title share an id.
     */
    @Override
    public String getId() {
        return getTitle();
    }

    @Override
    public void fireModelChanged() {
        super.fireModelChanged();
    }

    public void setToFactory() {
        setExpanded(true);
    }

    /**
     * Fires a SidePanelFocusEvent to the model's listeners.
     */
    public void getFocus() {
        fireModelChanged(new SidePanelFocusEvent());
    }
}
