package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.plugins.editors.graphics.gis.tracks.coord.TickFontModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.AbstractInsertionPositionsSidePanelModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.LayoutSidePanelModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.NavigationSidePanelModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.search.SearchSidePanelModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.ScaleGranularityConverter;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackMetadataLayoutModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackletDescriptor;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Track Editor model interface
 */
public interface TrackEditorModel extends TrackSessionViewModelProvider, Cleanupable {
    Genome getGenome();

    /**
     * Gets the main chromosome for the track editor, provided by the selection of a
     * {@link com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection}
     * passed in the constructor of this model
     *
     * @return the chromosome
     */ 
    Chromosome getChromosome();
    
    /**
     * Sets the chromosome to be viewed in the track editor. In case the trackselection
     * provided at instantion time had a region provided, that will override this setting.
     * @param chromosome the chromosome
     */
    void setChromosome(Chromosome chromosome);
    
    /**
     * Retrieves the range of positions to show for the current chromosome
     */
    DoubleInt getChromosomeVisibleRange();


    /**
     * Sets the range of positions to show for the current chromosome
     */
    void setChromosomeVisibleRange(DoubleInt range);

    ScaleGranularityConverter getScaleGranularityModel(TrackType<?> trackType);
    
    /**
     * The result is typed by the requested view model class, so callers need no cast.
     */
    @Override
    <T extends TrackSessionViewModel> T getTrackSessionViewModel(Class<T> clazz,TrackSession<?>trackSession);
    


    TrackMetadataLayoutModel getTrackMetadataFontModel();
    
    NavigationSidePanelModel getNavigationSidePanelModel();

    SearchSidePanelModel getSearchSidePanelModel();

    LayoutSidePanelModel getLayoutSidePanelModel();
    
    TextLayoutModel getTextLayoutModel();
    
    TickFontModel getTickFontModel();
    
    /**
     * Resets the editor settings to their factory values, in the same way that
     * TrackHeightModel.setToFactory restores a track's default height.
     */
    void setToFactory();

    boolean isFrameLocked();
    
    boolean isShowTicks();
    
    boolean isShowVerticalRuler();

    boolean isShowExpandedRegions();

    TrackletDescriptor getTrackletDescriptor();

    Executor getExecutor();

    ActiveRenderingContext getActiveRenderingContext();

    BackgroundRenderingContext getBackgroundRenderingContext();
    
    PositionProvider getLetterPositionProvider();

    PositionProvider getLinePositionProvider();

    InsertionPositionProvider getInsertionPositionProvider();

    double getZoomFactor();
    
    /**
     * Same registration as TrackEditorListenerSupport. Registered listeners receive the
     * TrackEditorListener callbacks.
     */
    void addListener(TrackEditorListener listener);
    
    void removeListener(TrackEditorListener listener);

    State getState();

    void setState(State state);

    /**
     * Causes this model to stop reacting on changes to its underlying selection model.
     * Use {@link #resumeFollowSelection} to resume.
     */
    void suspendFollowSelection();

    /**
     * Causes this model to resume reacting on changes to its underlying selection model,
     * following to a previous call to {@link #suspendFollowSelection}
     */
    void resumeFollowSelection();
    
    /**
     * Returns the current track selection in this model.
     * This information is derived from the provided {@link com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.SelectionFactory}
     * at the time of instantiating this model. If the selection was empty at instantiation time it
     * will default to the first track in the current genome.
     * 
     */
    TrackSelection<?> getSelection();
    
    /**
     * Updates track and chromosome selection atomically
     */
    void updateTrackSelection(Track<?> track, Chromosome chromosome, Region region);

    /**
     * Updates track and chromosome selection atomically without changing the view
     */
    void updateTrackSelectionDontChangeView(Track<?> track, Chromosome chromosome, Region region);

    /**
     * Unlike updateTrackSelection, this takes no replacement track, chromosome or region.
     */
    void clearTrackSelection();
    
    /**
     * Tracks currently held by the editor. Compare getSelection, which defaults to the first track
     * of the genome when the initial selection was empty.
     */
    List<Track<?>> getTracks();

    AbstractInsertionPositionsSidePanelModel getInsertionPositionsSidePanelModel();

    void drawingDone();

    /**
     * Sets the starting view. A null ViewPosition in viewPositionChanged means the position was
     * invalidated, not that a new one was set.
     */
    void setInitialViewPosition(ViewPosition viewPosition);

    /**
     * Takes the target chromosome explicitly, so it can move the view away from the current
     * getChromosome value.
     */
    void zoomToAndCenter(Chromosome chr, int start, int end);
}
