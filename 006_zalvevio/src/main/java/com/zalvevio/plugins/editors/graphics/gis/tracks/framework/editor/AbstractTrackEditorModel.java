/*
 * Holds the shared state behind a genome track editor: the current chromosome and its visible
 * range, insertion positions, layout and text settings, and the side panels that edit them. The
 * constructor wires listeners so that a chromosome change clears insertions, rebuilds the letter
 * and line position providers, forgets per-tracklet match rows and jumps to the whole chromosome.
 * Side-panel changes become events on listenerSupport. View moves go through setViewPosition,
 * which maps reference coordinates through the insertion provider before firing inside an update
 * block. A nested descriptor builds track and tracklet text, which setChromosome asks for ahead of
 * time on a background executor.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.concurrent.StandardThreadExecutor;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.gui.binding.AbstractProperty;
import com.zalvevio.api.clc.gui.binding.Binder;
import com.zalvevio.api.clc.gui.binding.BindingManager;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProviderTools;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.DefaultTrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackRenderingToolkit;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackSessionViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackViewModelRegistry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.MatchTrackFirstVisibleRowModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.font.FontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SpacingMode;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.SingleTrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackOfFeatures;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelNoVisualChangeEvent;
import com.zalvevio.plugins.editors.graphics.InsertionPositionProviderImpl;
import com.zalvevio.plugins.editors.graphics.gis.tracks.coord.TickFontModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.font.DefaultFontModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.AbstractInsertionPositionsSidePanelModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.LayoutSidePanelModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.NavigationSidePanelModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.OverviewType;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.search.SearchSidePanelModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackMetadataLayoutModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackletDescriptor;
import com.zalvevio.plugins.editors.graphics.sequencecluster.drawing.ChangingEndPositionProvider;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Abstract implementation of an editor model.
 */
public abstract class AbstractTrackEditorModel implements TrackEditorModel {

    /**
     * Keys under which getStateInner stores each panel's saved state; setStateInner reads back all
     * of them except KEY_INSERTIONS.
     */
    private static final String KEY_NAVIGATION = "chromosome";
    private static final String KEY_INSERTIONS = "insertions";
    private static final String KEY_LAYOUT = "layout";
    private static final String KEY_TEXT = "text";

    /**
     * Every editor event goes out through this object; many methods wrap several steps between
     * startUpdateBlock and endUpdateBlock, and each start in this class is matched by an end in
     * the same method.
     */
    protected final TrackEditorListenerSupport listenerSupport;
    protected final TextLayoutModel textLayoutModel;
    private final LayoutSidePanelModel layoutSidePanelModel;
    protected final NavigationSidePanelModel navigationSidePanelModel;
    protected final AbstractInsertionPositionsSidePanelModel insertionPositionsSidePanelModel;
    protected final SearchSidePanelModel searchSidePanelModel;
    /**
     * Pool sized to the processor count with a queue limit of 1024; it is started in the
     * constructor, stopped in cleanup, and used by setChromosome to request tracklet descriptions
     * in the background.
     */
    private final StandardThreadExecutor executor;

    /**
     * The change listener added in the constructor reacts to every new value of this property, so
     * any setValue resets insertions, position providers, match rows and the view.
     */
    protected final Property<Chromosome> chromosome;
    /**
     * Written by setChromosomeVisibleRange; the navigation panel gets the same property object
     * through its getChromosomeVisibleRange.
     */
    private final Property<DoubleInt> chromosomeVisibleRange;
    private final ActiveRenderingContext activeRenderingContext;
    private final BackgroundRenderingContext backgroundRenderingContext;
    /**
     * Holds the no-insertions provider from the constructor until createInsertionPositionProvider
     * installs a real one; the chromosome listener calls clearInsertions on its value, so it must
     * hold a provider before any chromosome is set.
     */
    protected final Property<InsertionPositionProvider> insertionPositionProvider;
    protected final TrackInsertionPositionsModel trackInsertionPositionsModel;
    protected final MatchTrackFirstVisibleRowModel matchTrackFirstVisibleRowModel;
    /**
     * Wraps a TrackEditorTrackletDescriptor and is constructed with 100; every description request
     * in this class goes through this wrapper.
     */
    protected final TrackletDescriptor.TrackletDescriptorCached trackletDescriptor;

    /**
     * Both stay null until the chromosome listener or createInsertionPositionProvider builds them
     * for the current chromosome.
     */
    private PositionProvider letterPositionProvider;
    private PositionProvider linePositionProvider;

    protected TrackViewModelRegistry trackRegistry;
    protected TrackSessionViewModelRegistry sessionRegistry;

    /**
     * These four flags are read through the is... getters here and in the layout panel, and are
     * written only by the layout panel's setters.
     */
    private boolean frameLocked;
    private boolean showTicks;
    private boolean showVerticalRuler;
    private boolean showExpandedRegions;
    /**
     * Nesting counter: suspendFollowSelection raises it, resumeFollowSelection lowers it, and
     * SelectionListener moves the view only while it is zero.
     */
    protected int followSelectionSuspendBlocks = 0;
    /**
     * One counter per tracklet, shared with MatchTrackFirstVisibleRowModelImpl; the chromosome
     * listener clears it on every chromosome change.
     */
    private final Map<Tracklet<?>, AtomicInteger> matchTrackFirstVisibleRows = new HashMap<>();

    /**
     * Pending position set by setInitialViewPosition; drawingDone applies it once and then clears
     * it.
     */
    private ViewPosition initialViewPosition = null;

    /**
     * The chromosome listener is added before navigationSidePanelModel, insertionPositionProvider
     * and listenerSupport are assigned; it only runs on a later setValue, by which time the
     * constructor has assigned them all.
     */
    protected AbstractTrackEditorModel(ActiveRenderingContext activeRenderingContext, BackgroundRenderingContext backgroundRenderingContext, TrackRenderingToolkit trackRenderingToolkit) {
        this.activeRenderingContext = activeRenderingContext;
        this.backgroundRenderingContext = backgroundRenderingContext;
        this.chromosome = new DefaultProperty<>("chromosome", Chromosome.class);
        this.chromosome.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                AbstractTrackEditorModel.this.navigationSidePanelModel.fireModelChanged();
                // Insertions gathered for the old chromosome are dropped before the position
                // providers are rebuilt on the same provider.
                AbstractTrackEditorModel.this.insertionPositionProvider.getValue().clearInsertions();
                // Both providers are rebuilt because their end position is taken from the new
                // chromosome's length.
                AbstractTrackEditorModel.this.letterPositionProvider = AbstractTrackEditorModel.this.createLetterPositionProvider(AbstractTrackEditorModel.this.chromosome.getValue(), AbstractTrackEditorModel.this.insertionPositionProvider.getValue());
                AbstractTrackEditorModel.this.linePositionProvider = AbstractTrackEditorModel.this.createLinePositionProvider(AbstractTrackEditorModel.this.chromosome.getValue(), AbstractTrackEditorModel.this.insertionPositionProvider.getValue());
                AbstractTrackEditorModel.this.listenerSupport.fireChromosomeChanged();
                AbstractTrackEditorModel.this.matchTrackFirstVisibleRows.clear();
                // Shows the whole new chromosome: for a chromosome of length 50,000 the view jumps
                // to 0..50,000 through setViewPosition, which also fires view bounds changed.
                AbstractTrackEditorModel.this.jumpToChromosomeVisibleRange(AbstractTrackEditorModel.this.getChromosome(), 0, AbstractTrackEditorModel.this.getChromosome().getLength());
            }
        });

        this.insertionPositionProvider = new DefaultProperty<>("insertionPositionProvider", InsertionPositionProvider.class);
        this.listenerSupport = new DefaultTrackEditorListenerSupport();

        this.textLayoutModel = new TextLayoutModel();
        this.textLayoutModel.addSidePanelListener(new SidePanelListener() {
            @Override
            public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                // Events marked as having no visual effect are ignored, so only visible text
                // changes reach listeners.
                if (!(event instanceof SidePanelNoVisualChangeEvent)) {
                    AbstractTrackEditorModel.this.listenerSupport.fireTextChanged();
                }
            }
        });
        this.layoutSidePanelModel = createLayoutSidePanelModel("Layout");
        this.navigationSidePanelModel = createNavigationSidePanelModel("Navigation");
        this.insertionPositionsSidePanelModel = createInsertionPositionsSidePanelModel("Insertions");
        this.searchSidePanelModel = createSearchSidePanelModel("Find");
        this.insertionPositionsSidePanelModel.addSidePanelListener(new SidePanelListener() {
            // Remembered per listener and starting empty, so the first non-empty combination is
            // always applied and repeats of the same list are skipped.
            List<Track<?>> previousTracksToGetInsertionsFrom = Collections.emptyList();
            @Override
            public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                if (model instanceof AbstractInsertionPositionsSidePanelModel) {
                    AbstractInsertionPositionsSidePanelModel insertionsSidePanelModel = (AbstractInsertionPositionsSidePanelModel)model;

                    // getAlwaysActiveInsertionsTracks returns a fresh list, so addAll only extends
                    // this local copy: always-active tracks first, then the panel's selection,
                    // with duplicates kept.
                    List<Track<?>> tracksToGetInsertionsFrom = AbstractTrackEditorModel.this.getAlwaysActiveInsertionsTracks();
                    tracksToGetInsertionsFrom.addAll(insertionsSidePanelModel.getSelectedTracks());
                    // List.equals compares in order, so the same tracks in a different order count
                    // as a change and are applied again.
                    if (!tracksToGetInsertionsFrom.equals(previousTracksToGetInsertionsFrom)) {
                        previousTracksToGetInsertionsFrom = tracksToGetInsertionsFrom;
                        // The combined list goes to the current insertion provider; an editor-wide
                        // chromosome-changed event follows so the view redraws.
                        AbstractTrackEditorModel.this.getInsertionPositionProvider().setIncludeInsertionsFrom(tracksToGetInsertionsFrom);
                        AbstractTrackEditorModel.this.listenerSupport.fireChromosomeChanged(); // a hack - "changing" the current chromosome indicates that the view needs to be updated
                    }
                }
            }
        });
        
        this.executor = new StandardThreadExecutor();
        this.executor.setNamePrefix("Tracks rendering-");
        this.executor.setMaxThreads(Runtime.getRuntime().availableProcessors());
        this.executor.setMaxQueueSize(1024);
        this.executor.start();

        this.chromosomeVisibleRange = new DefaultProperty<>("chromosomeVisibleRange", DoubleInt.class);
        this.trackRegistry = trackRenderingToolkit.getViewModelRegistry();
        // The session registry wraps the toolkit's own session registry; the FontModel entry
        // registered below applies to this editor's registry.
        this.sessionRegistry = new DefaultTrackSessionViewModelRegistry(trackRenderingToolkit.getSessionViewModelRegistry());
        // Reads the text layout font on demand and fires when the text panel changes visibly; it
        // reads textLayoutModel in its constructor, so it has to be created after that field is
        // assigned.
        final Property<Font> fontProperty = new FontProperty("font");
        this.sessionRegistry.register(FontModel.class, new AbstractTrackSessionViewModelRegistryEntry<FontModel>() {
            @Override
            public FontModel createDefaultViewModel(TrackType<?> trackType) {
                // Each created FontModel has its font property bound one way to fontProperty, so a
                // font change in the text panel reaches every track's font model and not the other
                // way round.
                FontModel result = new DefaultFontModel(null);
                Binder.bindOneWay(result.getProperties().getProperty("font", Font.class), fontProperty);
                return result;
            }

            @Override
            public Widget createBoundWidget(TrackType<?> trackType, FontModel viewModel, BindingManager bindingManager) {
                // no widget
                return null;
            }
        });

        // Installs the no-insertions provider so the property holds a value from the start;
        // trackInsertionPositionsModel below receives the property itself, so it follows later
        // replacements.
        insertionPositionProvider.setValue(InsertionPositionProviderTools.getNothingInsertionProvider());
        this.trackInsertionPositionsModel = new TrackInsertionPositionsModel(this.insertionPositionProvider);
        // The model gets the same map the chromosome listener clears, so both see the same
        // counters.
        this.matchTrackFirstVisibleRowModel = new MatchTrackFirstVisibleRowModelImpl(matchTrackFirstVisibleRows);

        this.trackletDescriptor = new TrackletDescriptor.TrackletDescriptorCached(new TrackEditorTrackletDescriptor(), 100);
    }

    @Override
    public void drawingDone() {
        // A pending position is applied after the first completed drawing and then cleared, so
        // later calls do nothing until setInitialViewPosition is called again.
        if (initialViewPosition != null) {
            jumpToChromosomeVisibleRange(initialViewPosition.chromosome, initialViewPosition.start, initialViewPosition.end);
            initialViewPosition = null;
        }
    }

    /**
     * Spans from position 0 running forward to the chromosome length running backward, with no
     * spacing, 10.0, and the given insertion provider; the chromosome is dereferenced for its
     * length.
     */
    private PositionProvider createLinePositionProvider(Chromosome chromosome, InsertionPositionProvider insPoser) {
        return new ChangingEndPositionProvider(new RenderPosition(0, RenderPosition.DIRECTION_FORWARD),
            new RenderPosition(chromosome.getLength(), RenderPosition.DIRECTION_BACKWARD),
            SpacingMode.NO_SPACING, 10.0d, insPoser);
    }

    private PositionProvider createLetterPositionProvider(Chromosome chromosome, InsertionPositionProvider expandedPositionProvider) {
        // Built exactly like the line provider, but as a separate instance.
        return createLinePositionProvider(chromosome, expandedPositionProvider);
    }

    /**
     * Collects, in getTracks order, the tracks that InsertionPositionProviderTools marks as always
     * supplying insertions; a new list is built on every call.
     */
    private List<Track<?>> getAlwaysActiveInsertionsTracks() {
        List<Track<?>> alwaysActiveInsertionsTracks = new ArrayList<>();
        for (Track<?> track : getTracks()) {
            if (InsertionPositionProviderTools.alwaysGetInsertionsFromTrack(track))
                alwaysActiveInsertionsTracks.add(track);
        }
        return alwaysActiveInsertionsTracks;
    }

    protected void createInsertionPositionProvider() {
        // The new provider starts with the always-active tracks; the insertions side panel
        // listener later replaces that list whenever its selection changes.
        InsertionPositionProvider insPoser = new InsertionPositionProviderImpl(getAlwaysActiveInsertionsTracks());
        // Both clearing and adding insertions are forwarded as a single insertions-changed event;
        // the track and positions of an addition are not passed on.
        insPoser.addChangeListener(new InsertionPositionProvider.InsertionsChangedListener() {
            @Override
            public void insertionsCleared() {
                listenerSupport.fireInsertionsChanged();
            }

            @Override
            public void insertionsAdded(Track<?> originTrack, int refPosStart, int refPosEnd) {
                listenerSupport.fireInsertionsChanged();
            }
        });
        // Setting the provider property does not go through the chromosome listener, so the two
        // position providers are rebuilt here for the current chromosome, which must already be
        // set.
        insertionPositionProvider.setValue(insPoser);
        this.letterPositionProvider = createLetterPositionProvider(chromosome.getValue(), insPoser);
        this.linePositionProvider = createLinePositionProvider(chromosome.getValue(), insPoser);
    }

    private void fireViewPositionChanged(ViewPosition refViewPosition, boolean fromNewInsertions) {
        listenerSupport.startUpdateBlock();
        // If this changes the chromosome, its listener first jumps to the whole chromosome through
        // this same method; the requested position is fired after that, so it is the last one
        // listeners see.
        setChromosome(refViewPosition.chromosome);

        // Both ends are translated from reference coordinates through the current insertion
        // provider; getViewPositionWithNewEnds keeps the rest of the position.
        int insStart = getInsertionPositionProvider().getInsertionPosition(refViewPosition.start);
        int insEnd = getInsertionPositionProvider().getInsertionPosition(refViewPosition.end);
        ViewPosition insViewPosition = refViewPosition.getViewPositionWithNewEnds(insStart, insEnd);
        listenerSupport.fireViewPositionChanged(insViewPosition, fromNewInsertions);
        listenerSupport.endUpdateBlock();
    }

    protected void setViewPosition(ViewPosition viewPosition) {
        // A null position is ignored, which is what ViewPosition.following or centering may hand
        // in from the selection listener.
        if (viewPosition == null)
            return;
        fireViewPositionChanged(viewPosition, false);
    }

    @Override
    public Chromosome getChromosome() {
        return this.chromosome.getValue();
    }

    @Override
    public void setChromosome(Chromosome chromosome) {
        Chromosome oldChromosome = this.chromosome.getValue();
        // A chromosome from the current genome is used as given; any other is replaced by the
        // genome's compatible chromosome.
        if (getGenome().indexOf(chromosome) >= 0)
            this.chromosome.setValue(chromosome);
        else
            this.chromosome.setValue(getGenome().getCompatibleChromosome(chromosome));

        // Background requests run only when the background context exists, renders asynchronously,
        // and the chromosome really changed (compared by reference).
        if (getBackgroundRenderingContext() != null && (!getBackgroundRenderingContext().isSynchronous()) && this.chromosome.getValue() != oldChromosome) {
            executor.execute(() -> {
                for (Track<?> track : getTracks()) {
                    Tracklet<?> tracklet = track.getTracklet(chromosome);
                    // The three results are unused; only the calls made through trackletDescriptor
                    // matter.
                    trackletDescriptor.getShortDescription(tracklet);
                    trackletDescriptor.getLongDescription(tracklet);
                    trackletDescriptor.getContentsDescription(tracklet);
                }
            });
        }
    }

    @Override
    public DoubleInt getChromosomeVisibleRange() {
        return this.chromosomeVisibleRange.getValue();
    }

    @Override
    public void setChromosomeVisibleRange(DoubleInt range) {
        // The property is set and view bounds changed is fired even when the range is unchanged.
        this.chromosomeVisibleRange.setValue(range);
        listenerSupport.fireViewBoundsChanged();
    }

    private void jumpToChromosomeVisibleRange(Chromosome chromosome, int refStart, int refEnd) {
        // Unlike setChromosomeVisibleRange, this moves the view itself; it then fires view bounds
        // changed after the position event.
        setViewPosition(ViewPosition.range(chromosome, refStart, refEnd));
        listenerSupport.fireViewBoundsChanged();
    }

    @Override
    public void zoomToAndCenter(Chromosome chromosome, int refStart, int refEnd) {
        // Adds 2% of the span on each side, at least 1: for 1000..2000 the margin is 20, giving
        // 980..2020; for 10..30 the integer result is 0, so the margin is 1 and the range becomes
        // 9..31.
        int margin = Math.max(1, (((refEnd-refStart)*2)/100));
        refStart-=margin;
        refEnd+=margin;
        setViewPosition(ViewPosition.range(chromosome, refStart, refEnd)); // first show the correct range
        // Center of the widened range: 980 + (2020-980)/2 = 1500 in the first example above.
        int centerPos = refStart + (refEnd-refStart)/2;
        // Throwaway selection with no track whose change notification does nothing; it only
        // carries the center position for ViewPosition.centering.
        SingleTrackSelection fakeSelection = new SingleTrackSelection(null, chromosome) {
            @Override
            public void fireSelectionChanged() {
                // nothing interesting
            }
        };
        // A one-position region at the center, so centering keeps the zoom from the first step and
        // only moves the view.
        fakeSelection.addRegion(new Region(centerPos, centerPos));
        setViewPosition(ViewPosition.centering(fakeSelection)); // then center
    }

    @Override
    public void setInitialViewPosition(ViewPosition initialViewPosition) {
        this.initialViewPosition = initialViewPosition;
    }

    @Override
    public ActiveRenderingContext getActiveRenderingContext() {
        return activeRenderingContext;
    }

    @Override
    public BackgroundRenderingContext getBackgroundRenderingContext() {
        return backgroundRenderingContext;
    }

    @Override
    public boolean isFrameLocked() {
        return frameLocked;
    }
    
    @Override
    public boolean isShowTicks() {
        return showTicks;
    }

    @Override
    public boolean isShowVerticalRuler() {
        return showVerticalRuler;
    }

    @Override
    public boolean isShowExpandedRegions() {
        return showExpandedRegions;
    }

    @Override
    public void setToFactory() {
        // All five panels are reset inside one update block; the navigation reset also selects the
        // genome's first chromosome.
        listenerSupport.startUpdateBlock();
        navigationSidePanelModel.setToFactory();
        insertionPositionsSidePanelModel.setToFactory();
        searchSidePanelModel.setToFactory();
        layoutSidePanelModel.setToFactory();
        textLayoutModel.setToFactory();
        listenerSupport.endUpdateBlock();
    }

    @Override
    public Executor getExecutor() {
        return executor;
    }

    @Override
    public NavigationSidePanelModel getNavigationSidePanelModel() {
        return navigationSidePanelModel;
    }

    @Override
    public AbstractInsertionPositionsSidePanelModel getInsertionPositionsSidePanelModel() {
        return insertionPositionsSidePanelModel;
    }

    @Override
    public SearchSidePanelModel getSearchSidePanelModel() {
        return searchSidePanelModel;
    }

    @Override
    public LayoutSidePanelModel getLayoutSidePanelModel() {
        return layoutSidePanelModel;
    }

    @Override
    public TextLayoutModel getTextLayoutModel() {
        return textLayoutModel;
    }

    @Override
    public PositionProvider getLetterPositionProvider() {
        return letterPositionProvider;
    }

    @Override
    public PositionProvider getLinePositionProvider() {
        return linePositionProvider;
    }

    @Override
    public InsertionPositionProvider getInsertionPositionProvider() {
        return insertionPositionProvider.getValue();
    }

    @Override
    public TickFontModel getTickFontModel() {
        // A new model, with its own cache, is created on every call.
        return new TickFontModel() {
            private Font baseFont = null;
            private Font derivedFont = null;

            @Override
            public Font getFont() {
                Font f = AbstractTrackEditorModel.this.textLayoutModel.getFont();
                // Compared by reference: any new Font instance from the text layout is derived
                // again, even if it is equal to the old one.
                if (f != baseFont) {
                    baseFont = f;
                    // Clears only the bold bit and sets size 10: bold italic 14pt becomes italic
                    // 10pt, plain 12pt becomes plain 10pt.
                    derivedFont = baseFont.deriveFont(baseFont.getStyle() & (~Font.BOLD)).deriveFont(10f);
                }
                return derivedFont;
            }
        };
    }

    @Override
    public TrackMetadataLayoutModel getTrackMetadataFontModel() {
        return new TrackMetadataLayoutModel() {
            @Override
            public Font getFont(Fields field) {
                // Base is plain 11pt whatever the text layout style; NAME adds bold, DESCRIPTION
                // and STATUS use the base, and any other constant throws.
                Font baseFont = AbstractTrackEditorModel.this.textLayoutModel.getFont().deriveFont(Font.PLAIN).deriveFont(11f);
                switch(field) {
                    case NAME:
                        return baseFont.deriveFont(Font.BOLD);
                    case DESCRIPTION:
                        return baseFont;
                    case STATUS:
                        return baseFont;
                    default:
                        throw new IllegalArgumentException();
                }
            }
        };
    }

    @Override
    public void addListener(TrackEditorListener listener) {
        listenerSupport.addListener(listener);
    }

    @Override
    public void removeListener(TrackEditorListener listener) {
        listenerSupport.removeListener(listener);
    }

    @Override
    public double getZoomFactor() {
        // The zoom factor is taken from the text layout model.
        return textLayoutModel.getZoomFactorToGetFontSize();
    }

    @Override
    public void cleanup() {
        // Stops the executor started in the constructor, then cleans up four of the panels.
        executor.stop();
        navigationSidePanelModel.cleanup();
        insertionPositionsSidePanelModel.cleanup();
        layoutSidePanelModel.cleanup();
        textLayoutModel.cleanup();
    }

    /**
     * Saves whatever non-Track units need to be saved.
     * Call from state getter method
     */
    protected void getStateInner(State state) {
        // Each panel's save output is stored as one child of state under its own key.
        state.put(KEY_NAVIGATION, navigationSidePanelModel.save());
        state.put(KEY_INSERTIONS, insertionPositionsSidePanelModel.save());
        state.put(KEY_LAYOUT, layoutSidePanelModel.save());
        state.put(KEY_TEXT, textLayoutModel.save());
    }

    /**
     * Loads whatever non-Track units need to be loaded.
     * Call from state setter method
     */
    protected void setStateInner(State state) {
        // Children are read by the same keys getStateInner wrote; the insertions child is left
        // unread.
        navigationSidePanelModel.load(state.getChild(KEY_NAVIGATION));
        // insertion positions not yet supported
        layoutSidePanelModel.load(state.getChild(KEY_LAYOUT));
        textLayoutModel.load(state.getChild(KEY_TEXT));
    }

    @Override
    public TrackletDescriptor getTrackletDescriptor() {
        return trackletDescriptor;
    }

    /**
     * The layout panel keeps its four flags in the outer model's fields; each setter acts only on
     * a real change, fires a panel change, then one editor event.
     */
    private LayoutSidePanelModel createLayoutSidePanelModel(String title) {
        return new LayoutSidePanelModel(title) {
            private static final String KEY_FRAME_LOCK = "frame";
            private static final String KEY_SHOW_TICKS = "ticks";
            private static final String KEY_SHOW_RULER = "ruler";
            private static final String KEY_SHOW_EXPANDED_REGIONS = "expandedRegions";

            @Override
            public boolean isFrameLocked() {
                return frameLocked;
            }

            @Override
            public boolean isShowTicks() {
                return showTicks;
            }

            @Override
            public boolean isShowVerticalRuler() {
                return showVerticalRuler;
            }

            @Override
            public boolean isShowExpandedRegions() {
                return showExpandedRegions;
            }

            @Override
            public void setToFactory() {
                // Factory defaults: panel expanded, frame locked, ticks and vertical ruler shown,
                // expanded regions hidden.
                listenerSupport.startUpdateBlock();
                setExpanded(true);
                setFrameLocked(true);
                setShowTicks(true);
                setShowVerticalRuler(true);
                setShowExpandedRegions(false);
                listenerSupport.endUpdateBlock();
            }

            @Override
            public void setFrameLocked(boolean isLocked) {
                // A frame lock change fires view bounds changed, whereas the other three flags
                // fire layout changed.
                if (frameLocked != isLocked) {
                    frameLocked = isLocked;
                    fireModelChanged();
                    listenerSupport.fireViewBoundsChanged();
                }
            }

            @Override
            public void setShowTicks(boolean isShow) {
                if (showTicks != isShow) {
                    showTicks = isShow;
                    fireModelChanged();
                    listenerSupport.fireLayoutChanged();
                }
            }

            @Override
            public void setShowVerticalRuler(boolean showVerticalRuler) {
                // The parameter hides the outer field, so the outer one is named explicitly.
                if (AbstractTrackEditorModel.this.showVerticalRuler != showVerticalRuler) {
                    AbstractTrackEditorModel.this.showVerticalRuler = showVerticalRuler;
                    fireModelChanged();
                    listenerSupport.fireLayoutChanged();
                }
            }

            @Override
            public void setShowExpandedRegions(boolean showExpandedRegions) {
                if (AbstractTrackEditorModel.this.showExpandedRegions != showExpandedRegions) {
                    AbstractTrackEditorModel.this.showExpandedRegions = showExpandedRegions;
                    fireModelChanged();
                    listenerSupport.fireLayoutChanged();
                }
            }

            protected void loadModel(State state) {
                // Resets to defaults first, so any key missing from the state keeps its factory
                // value; only non-null stored flags are applied, all inside one update block.
                listenerSupport.startUpdateBlock();
                setToFactory();
                Boolean b = state.get(KEY_FRAME_LOCK, Boolean.class);
                if (b != null) {
                    setFrameLocked(b);
                }
                b = state.get(KEY_SHOW_TICKS, Boolean.class);
                if (b != null) {
                    setShowTicks(b);
                }
                b = state.get(KEY_SHOW_RULER, Boolean.class);
                if (b != null) {
                    setShowVerticalRuler(b);
                }
                b = state.get(KEY_SHOW_EXPANDED_REGIONS, Boolean.class);
                if (b != null) {
                    setShowExpandedRegions(b);
                }
                listenerSupport.endUpdateBlock();
            }

            protected State saveModel() {
                // Writes all four flags under the keys loadModel reads.
                State map = new State();
                map.put(KEY_FRAME_LOCK, frameLocked);
                map.put(KEY_SHOW_TICKS, showTicks);
                map.put(KEY_SHOW_RULER, showVerticalRuler);
                map.put(KEY_SHOW_EXPANDED_REGIONS, showExpandedRegions);
                return map;
            }
        };
    }

    private NavigationSidePanelModel createNavigationSidePanelModel(String title) {
        // The navigation panel shares the outer genome, chromosome and range properties; its
        // navigation calls are routed to jumpToChromosomeVisibleRange, zoomToAndCenter and
        // updateTrackSelection.
        return new NavigationSidePanelModel(title) {
            private static final String KEY_CHROMOSOME_LENGTH = "chromosome_length";
            private static final String KEY_CHROMOSOME_NAME = "chromosome_name";
            private static final String KEY_OVERVIEW_TYPE = "overview_type";

            private OverviewType overviewType;

            {
                // Each new navigation panel starts with the cytoband overview.
                this.overviewType = OverviewType.CYTOBAND_OVERVIEW;
            }

            @Override
            public Genome getGenome() {
                return AbstractTrackEditorModel.this.getGenome();
            }

            @Override
            public Property<Chromosome> getChromosome() {
                return AbstractTrackEditorModel.this.chromosome;
            }

            @Override
            public Property<DoubleInt> getChromosomeVisibleRange() {
                return AbstractTrackEditorModel.this.chromosomeVisibleRange;
            }

            @Override
            public void setChromosomeVisibleRange(int rangeStart, int rangeEnd) {
                // Stays on the current chromosome and shows exactly the given range, with no
                // margin.
                AbstractTrackEditorModel.this.jumpToChromosomeVisibleRange(AbstractTrackEditorModel.this.getChromosome(), rangeStart, rangeEnd);
            }

            @Override
            public void goToChromosomeRange(Chromosome chr, int rangeStart, int rangeEnd) {
                // Unlike setChromosomeVisibleRange, this adds zoomToAndCenter's 2% margin and
                // centers the view.
                AbstractTrackEditorModel.this.zoomToAndCenter(chr, rangeStart, rangeEnd);
            }

            @Override
            public void changeSelectionAndView(Chromosome chr, Track<?> track, Region region) {
                AbstractTrackEditorModel.this.updateTrackSelection(track, chr, region);
            }

            @Override
            public List<FeatureTrack> getGeneTracks() {
                // Feature tracks whose type equals GENE.
                return getFeatureTracks(FeatureTrackType.GENE::equals);
            }

            @Override
            public List<FeatureTrack> getMrnaTracks() {
                Predicate<TrackType<?>> mrnaPredicate = FeatureTrackType.MRNA::equals;
                // A track type counts as mRNA if it equals MRNA or has the same name as MRNA_LIKE.
                return getFeatureTracks(mrnaPredicate.or(FeatureTrackType.MRNA_LIKE::equalName));
            }

            private List<FeatureTrack> getFeatureTracks(Predicate<TrackType<?>> filter) {
                List<FeatureTrack> geneTracks = new ArrayList<>();
                for (Track<?> track : AbstractTrackEditorModel.this.getTracks()) {
                    // Only FeatureTrack instances whose type passes the filter are kept, in
                    // getTracks order.
                    if (track instanceof FeatureTrack && filter.test(track.getTrackType())) {
                        geneTracks.add((FeatureTrack) track);
                    }
                }
                return geneTracks;
            }

            @Override
            public ActiveRenderingContext getActiveRenderingContext() {
                return AbstractTrackEditorModel.this.activeRenderingContext;
            }

            @Override
            public void setToFactory() {
                listenerSupport.startUpdateBlock();
                setExpanded(true);
                // The first chromosome in the set's iteration order is chosen; an empty genome
                // sets null.
                Set<Chromosome> chromosomes = getGenome().getChromosomes();
                if (chromosomes.isEmpty()) {
                    AbstractTrackEditorModel.this.setChromosome(null);
                } else {
                    AbstractTrackEditorModel.this.setChromosome(chromosomes.iterator().next());
                }
                listenerSupport.endUpdateBlock();
            }

            protected void loadModel(State state) {
                listenerSupport.startUpdateBlock();
                // Resets first, so the factory chromosome stays if the stored length and name
                // match nothing.
                setToFactory();

                Integer length = state.get(KEY_CHROMOSOME_LENGTH, Integer.class);
                String name = state.get(KEY_CHROMOSOME_NAME, String.class);
                if (length != null) {
                    // The stored length must be present; the genome's first chromosome matching
                    // length and name is used.
                    Chromosome chromome = getGenome().firstMatchingChromosome(length, name);
                    if (chromome != null) {
                        AbstractTrackEditorModel.this.setChromosome(chromome);
                    }
                }

                String overviewTypeName = state.get(KEY_OVERVIEW_TYPE, String.class);
                List<OverviewType> overviewTypes = getOverviewTypes();
                // Overview types are matched by toString; a missing or unmatched name leaves the
                // current overview type, since setToFactory does not reset it.
                for (OverviewType ot : overviewTypes) {
                    if (ot.toString().equals(overviewTypeName)) {
                        setOverviewType(ot);
                        break;
                    }
                }

                listenerSupport.endUpdateBlock();
            }

            protected State saveModel() {
                State map = new State();
                // Length and name of the current chromosome are saved, which loadModel uses to
                // find a matching chromosome; the current chromosome is dereferenced here.
                map.put(KEY_CHROMOSOME_LENGTH, AbstractTrackEditorModel.this.chromosome.getValue().getLength());
                map.put(KEY_CHROMOSOME_NAME, AbstractTrackEditorModel.this.chromosome.getValue().getName());
                // Saved by toString so loadModel can match it against getOverviewTypes.
                map.put(KEY_OVERVIEW_TYPE, overviewType.toString());
                return map;
            }

            @Override
            public List<Track<?>> getAllOverviewTracks() {
                List<Track<?>> overviewTracks = new ArrayList<>();
                for (Track<?> track : AbstractTrackEditorModel.this.getTracks()) {
                    // Feature, variant, graph and match tracks can serve as an overview.
                    if (track instanceof TrackOfFeatures || (track instanceof VariantTrack)
                            || (track instanceof GraphTrack) || (track instanceof MatchTrack)) {
                        overviewTracks.add(track);
                    }
                }
                return overviewTracks;
            }

            @Override
            public void setOverviewType(OverviewType overviewType) {
                this.overviewType = overviewType;
                // Fires on every call, with an OverviewTypeChanged event carrying the new type,
                // even if it is unchanged.
                fireModelChanged(new NavigationSidePanelModel.OverviewTypeChanged(this.overviewType));
            }

            @Override
            public OverviewType getOverviewType() {
                return overviewType;
            }

            @Override
            public List<OverviewType> getOverviewTypes() {
                // Two fixed entries come first, then one per overview track: three qualifying
                // tracks give five entries.
                List<OverviewType> overviewTypes = new ArrayList<>();
                overviewTypes.add(OverviewType.NO_OVERVIEW);
                overviewTypes.add(OverviewType.CYTOBAND_OVERVIEW);
                getAllOverviewTracks().forEach(t -> overviewTypes.add(new OverviewType(t)));
                return overviewTypes;
            }
        };
    }
    
    private AbstractInsertionPositionsSidePanelModel createInsertionPositionsSidePanelModel(String title) {
        // The insertions panel lists the outer model's tracks; changes to its selection are
        // handled by the listener added in the constructor.
        return new AbstractInsertionPositionsSidePanelModel(title) {
            @Override
            public List<Track<?>> getAllTracks() {
                return AbstractTrackEditorModel.this.getTracks();
            }

            @Override
            public ActiveRenderingContext getActiveRenderingContext() {
                return AbstractTrackEditorModel.this.activeRenderingContext;
            }
        };
    }

    private SearchSidePanelModel createSearchSidePanelModel(String title) {
        return new SearchSidePanelModel(title, this) {

            @Override
            public List<Track<?>> getSearchableTracks() {
                List<Track<?>> searchableTracks = new ArrayList<>();
                for (Track<?> track : AbstractTrackEditorModel.this.getTracks()) {
                    // Only feature tracks are offered for searching.
                    if (track instanceof FeatureTrack) {
                        searchableTracks.add(track);
                    }
                }
                return searchableTracks;
            }

            @Override
            protected Genome getGenome() {
                return AbstractTrackEditorModel.this.getGenome();
            }

            @Override
            protected Property<Chromosome> getChromosome() {
                return AbstractTrackEditorModel.this.chromosome;
            }
        };
    }

    private final class FontProperty extends AbstractProperty<Font> {
        public FontProperty(String name) {
            super(name, Font.class);
            AbstractTrackEditorModel.this.textLayoutModel.addSidePanelListener(new SidePanelListener() {
                @Override
                public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                    // Events with no visual effect are skipped, so bound font models update only
                    // on visible text changes.
                    if (event instanceof SidePanelNoVisualChangeEvent) {
                        return;
                    }
                    fireChangeEvent();
                }
            }, false);
        }

        @Override
        public Font getValue() {
            // Always reads the current font from the text layout; the property stores no value of
            // its own.
            return AbstractTrackEditorModel.this.textLayoutModel.getFont();
        }
    }

    @Override
    public void suspendFollowSelection() {
        // Calls may nest; each one has to be paired with resumeFollowSelection before selections
        // move the view again.
        followSelectionSuspendBlocks++;
    }

    @Override
    public void resumeFollowSelection() {
        // Resuming with no open block throws and leaves the counter at zero.
        if (followSelectionSuspendBlocks == 0) {
            throw new IllegalStateException("No block started");
        }
        followSelectionSuspendBlocks--;
    }

    @Override
    public abstract List<Track<?>> getTracks();

    /**
     * Listens for events about one object; S and C are the event classes, tested with isInstance,
     * that mean the selection changed or should be centered.
     */
    protected abstract class SelectionListener<S, C> implements ObjectListener {

        private ClcObject clcObject;

        public SelectionListener(ClcObject clcObject) {
            this.clcObject = clcObject;
        }

        protected abstract TrackSelection<?> getSelection();
        protected abstract Class<S> getSelectionChangedEventType();
        protected abstract Class<C> getCenterSelectionEventType();
        protected void handleAdditionalEventTypeEvent(ObjectEvent event) {
            
        }

        @Override
        public void eventOccurred(ObjectEvent event) {
            // Objects are compared by reference; events about other objects are ignored.
            if (event.getObject() == clcObject) {
                if (getSelectionChangedEventType().isInstance(event)) {
                    // A selection change moves the view to follow the selection only when
                    // following is not suspended, but it always fires rendering changed, all
                    // inside one update block.
                    listenerSupport.startUpdateBlock();
                    if (followSelectionSuspendBlocks == 0) {
                        setViewPosition(ViewPosition.following(getSelection()));
                    }
                    listenerSupport.fireRenderingChanged();
                    listenerSupport.endUpdateBlock();
                } else if (getCenterSelectionEventType().isInstance(event)) {
                    // A center request zooms to the selection unless following is suspended, and
                    // fires no rendering event.
                    if (followSelectionSuspendBlocks == 0) {
                        zoomToSelection(getSelection());
                    }
                } else {
                    // Every other event for the object goes to this hook, which does nothing by
                    // default.
                    handleAdditionalEventTypeEvent(event);
                }
            }
        }

        private void zoomToSelection(TrackSelection<?> selection) {
            // A selection with no region is ignored; otherwise the view spans from the first
            // position's minimum to the last position's maximum, plus zoomToAndCenter's margin.
            if (selection.getRegion() != null)
                zoomToAndCenter(selection.getChromosome(), selection.getRegion().getFirstPos().getMin(), selection.getRegion().getLastPos().getMax());
        }
    }

    /**
     * Builds short, contents and long text for a tracklet; data access failures fall back to the
     * track type's description or to null.
     */
    private static class TrackEditorTrackletDescriptor implements TrackletDescriptor {
        @Override
        public String getShortDescription(Tracklet<?> tracklet) {
            Track<?> track = tracklet.getTrack();
            // Adds the parent's name as the location when the track has a parent.
            if (track.getParent() != null) {
                return String.format("Track: %s (location %s)", track.getName(), track.getParent().getName());
            } else {
                return String.format("Track: %s", track.getName());
            }
        }

        @Override
        public String getContentsDescription(Tracklet<?> tracklet) {
            try {
                // Type-specific counts come first; when none applies or its count is unknown, the
                // tracklet's size description is used, then the track type's description if that
                // is null.
                if (tracklet instanceof FeatureTracklet) {
                    FeatureTracklet featureTracklet = (FeatureTracklet) tracklet;
                    // A feature count that is not yet known falls through to the generic size
                    // text.
                    Integer count = ((FeatureTracklet) tracklet).getFeatureCountIfKnown();
                    if (count != null) {
                        // The track type name is cut to 40 characters: a type named Genes with
                        // 1234 features gives "Genes annotations (1,234)".
                        return String.format("%s annotations (%,d)", StringTools.truncate(featureTracklet.getTrack().getTrackType().getName(), 40), count);
                    }
                } else if (tracklet instanceof MatchTracklet) {
                    MatchTracklet matchTracklet = (MatchTracklet)tracklet;
                    BasicSequenceAccessor bsa = matchTracklet.asMatchList().getBasicSequenceAccessor();
                    if (bsa.knowsGroupedBasicSequenceCounts()) {
                        // Groups of two are counted twice: 100 single reads and 40 pairs give 180
                        // reads.
                        long count = bsa.getGroupedBasicSequenceCount(SequenceType.REGULAR, 1)
                            + 2L*bsa.getGroupedBasicSequenceCount(SequenceType.REGULAR, 2);
                        return StringTools.getCountString(count, "read", "%,d");
                    }
                } else if (tracklet instanceof VariantTracklet) {
                    VariantTracklet variantTracklet = (VariantTracklet)tracklet;
                    Integer count = ((VariantTracklet) tracklet).getVariantCount();
                    if (count != null) {
                        return String.format("%s (%,d)", StringTools.truncate(variantTracklet.getTrack().getTrackType().getName(), 40), count);
                    }
                } else if (tracklet instanceof BandTracklet) {
                    BandTracklet bandTracklet = (BandTracklet)tracklet;
                    // Band tracklets always describe their chromosome, with the name cut to 30
                    // characters.
                    return String.format("Chromosome %s", StringTools.truncate(bandTracklet.getChromosome().getName(), 30));
                }
                String result = tracklet.getSizeDescription();
                if (result == null) {
                    result = tracklet.getTrack().getTrackType().getDescription();
                }
                return result;
            } catch (TrackDataAccessException e) {
                // Data that cannot be read is described by the track type alone.
                return tracklet.getTrack().getTrackType().getDescription(); // no data
            }
        }

        @Override
        public String getLongDescription(Tracklet<?> tracklet) {
            // Multi-line text joined with the platform separator: track, type, optional location,
            // sizes, then description and help text wrapped at 80 characters.
            Track<?> track = tracklet.getTrack();
            String lineSep = Platform.getLineSeparator();
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("Track: %s%s", track.getName(), lineSep));
            sb.append(String.format("Type: %s%s", track.getTrackType().getDescription(), lineSep));
            if (track.getParent() != null) {
                sb.append(String.format("Location: %s%s", track.getParent().getName(), lineSep));
            }
            // Computed before the branch because both branches use it; for tracks below the
            // threshold this can visit every chromosome.
            String trackSize = getSizeDescription(track);
            // With chromosomes present, separate lines for this chromosome and for the whole
            // genome; an empty genome gets a single Size line.
            if (0 < track.getGenome().size()) {
                String trackletSize = getSizeDescription(tracklet);
                if (trackletSize != null && 0 < trackletSize.length()) {
                    sb.append(String.format("Size (chromosome %s): %s%s", tracklet.getChromosome().getName(), trackletSize, lineSep));
                }
                if (trackSize != null && 0 < trackSize.length()) {
                    sb.append(String.format("Size (whole genome): %s%s", trackSize, lineSep));
                }
            } else {
                if (trackSize != null && 0 < trackSize.length()) {
                    sb.append(String.format("Size: %s%s", trackSize, lineSep));
                }
            }
            String desc = track.getDescription();
            if (desc != null && 0 < desc.length()) {
                // The description line has no trailing separator; help text adds one before
                // itself.
                sb.append(String.format("Description: %s", StringTools.wrapWholeWord(desc, 80, lineSep)));
            }
            String helpText = TrackEditorUi.getHelpText(track.getTrackType());
            if (helpText != null && helpText.length() > 0) {
                sb.append(String.format("%s%s", lineSep, StringTools.wrapWholeWord(helpText, 80, lineSep)));
            }
            return sb.toString();
        }

        /**
         * Per-tracklet size: features, reads when grouped counts are known, otherwise matches,
         * then variants; any other case uses the tracklet's own text, and read failures give null
         * so the caller skips the line.
         */
        private String getSizeDescription(Tracklet<?> tracklet) {
            try {
                if (tracklet instanceof FeatureTracklet) {
                    Integer count = ((FeatureTracklet) tracklet).getFeatureCountIfKnown();
                    if (count != null) {
                        return formatAnnotationCount(count);
                    }
                } else if (tracklet instanceof MatchTracklet) {
                    MatchList matchList = ((MatchTracklet) tracklet).asMatchList();
                    BasicSequenceAccessor bsa = matchList.getBasicSequenceAccessor();
                    if (bsa.knowsGroupedBasicSequenceCounts()) {
                        // Paired count comes first and single count second, as formatReadCounts
                        // expects.
                        return formatReadCounts(bsa.getGroupedBasicSequenceCount(SequenceType.REGULAR, 2),
                            bsa.getGroupedBasicSequenceCount(SequenceType.REGULAR, 1));
                    } else {
                        return formatMatchCount(matchList.getMatchCount());
                    }
                } else if (tracklet instanceof VariantTracklet) {
                    Integer count = ((VariantTracklet) tracklet).getVariantCount();
                    if (count != null) {
                        return formatVariantCount(count);
                    }
                }
                return tracklet.getSizeDescription();
            } catch (TrackDataAccessException e) {
                return null; // no data
            }
        }

        private String getSizeDescription(Track<?> track) {
            // With more chromosomes than EditorThresholds.TOO_MANY_CHILDREN, feature, match and
            // variant tracks skip summing per chromosome and use the track's own size text.
            boolean avoidIteratingThroughChromosomes = EditorThresholds.TOO_MANY_CHILDREN < track.getGenome().size();
            try {
                if (track instanceof FeatureTrack) {
                    if (avoidIteratingThroughChromosomes) {
                        return track.getSizeDescription();
                    }
                    FeatureTrack featureTrack = (FeatureTrack)track;
                    // Counts are summed in a long; the first chromosome with an unknown count
                    // gives up and returns the track's own size text.
                    long totalCount = 0L;
                    for (Chromosome c : featureTrack.getGenome()) {
                        FeatureTracklet tracklet = featureTrack.getTracklet(c);
                        Integer count = tracklet.getFeatureCountIfKnown();
                        if (count == null) {
                            return track.getSizeDescription();
                        }
                        totalCount+=count;
                    }
                    return formatAnnotationCount(totalCount);
                } else if (track instanceof SymbolTrack) {
                    // Symbol tracks report the whole genome length: a genome of 3000000 positions
                    // gives "3,000,000bp".
                    return String.format("%,dbp", track.getGenome().getLength()); // as a hack, consider whole Genome size
                } else if (track instanceof MatchTrack) {
                    if (avoidIteratingThroughChromosomes) {
                        return track.getSizeDescription();
                    }
                    MatchTrack matchTrack = (MatchTrack)track;
                    long totalPairedReadCount = 0L;
                    long totalSingleReadCount = 0L;
                    long matchCount = 0L;
                    // The match count is summed for every chromosome; if any chromosome lacks
                    // grouped counts, the whole result reports matches instead of reads.
                    boolean useMatchCount = false;
                    for (Chromosome c : matchTrack.getGenome()) {
                        MatchTracklet tracklet = matchTrack.getTracklet(c);
                        MatchList matchList = tracklet.asMatchList();
                        matchCount+=matchList.getMatchCount();
                        BasicSequenceAccessor bsa = matchList.getBasicSequenceAccessor();
                        if (bsa.knowsGroupedBasicSequenceCounts()) {
                            totalPairedReadCount += bsa.getGroupedBasicSequenceCount(SequenceType.REGULAR, 2);
                            totalSingleReadCount += bsa.getGroupedBasicSequenceCount(SequenceType.REGULAR, 1);
                        } else {
                            useMatchCount = true;
                        }
                    }
                    return useMatchCount ? formatMatchCount(matchCount) : formatReadCounts(totalPairedReadCount, totalSingleReadCount);
                } else if (track instanceof VariantTrack) {
                    if (avoidIteratingThroughChromosomes) {
                        return track.getSizeDescription();
                    }
                    VariantTrack variantTrack = (VariantTrack)track;
                    long totalCount = 0L;
                    for (Chromosome c : variantTrack.getGenome()) {
                        VariantTracklet tracklet = variantTrack.getTracklet(c);
                        Integer count = tracklet.getVariantCount();
                        if (count == null) {
                            return track.getSizeDescription();
                        }
                        totalCount+=count;
                    }
                    return formatVariantCount(totalCount);
                }
                return track.getSizeDescription();
            } catch (TrackDataAccessException e) {
                return null; // no data
            }
        }

        private String formatAnnotationCount(long totalCount) {
            return StringTools.getCountString(totalCount, "annotation", "%,d");
        }

        private String formatVariantCount(long totalCount) {
            return StringTools.getCountString(totalCount, "variant", "%,d");
        }

        private String formatMatchCount(long matchCount) {
            return StringTools.getCountString(matchCount, "match", "%,d");
        }

        private String formatReadCounts(long totalPairedReadCount, long totalSingleReadCount) {
            // Pairs are shown as reads, so 40 pairs and 100 singles give "80 reads in pairs, "
            // followed by the single-read text; zero pairs gives only the single-read text (also
            // when both are zero), and zero singles only the paired text.
            String singleReadCountString = StringTools.getCountString(totalSingleReadCount, "single read", "%,d");
            String pairedReadCountString = String.format("%,d reads in pairs", 2*totalPairedReadCount);
            if (totalPairedReadCount == 0L) {
                return singleReadCountString;
            } else if (totalSingleReadCount == 0L) {
                return pairedReadCountString;
            }
            return pairedReadCountString +", " + singleReadCountString;
        }
    }
}
