/*
 * Holds the editor state for one track list: it wraps the list, keeps a snapshot of its tracks,
 * and owns the per-track-type view models that back the tracks side panel. The constructor
 * registers two listeners on the list and raises its track synchronization count; cleanup removes
 * both listeners and lowers the count again, so every constructed model needs a matching cleanup.
 * Content changes refresh the track snapshot and fire layout and side panel updates. Selection
 * updates go either to a single track's selection or to the list's own selection. State is saved
 * and restored as the inherited state plus the view models under one key.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.tracklist.model;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.TrackRenderingToolkit;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.InsertionPositionsModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.MatchTrackFirstVisibleRowModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SpacingMode;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListener;
import com.zalvevio.api.free.datatypes.ClcObjectLockOwner;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackListCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackListEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.event.TrackListSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.AbstractTrackEditorModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.TrackTypeViewModelFactory;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.TrackTypeViewModels;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.TrackListSidePanelModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.ScaleGranularityConverter;

import java.util.ArrayList;
import java.util.List;

public class DefaultTrackListEditorModel extends AbstractTrackEditorModel implements TrackListEditorModel {
   /**
    * Key under which the view models' state is nested inside the model's State.
    */
   private static final String KEY_TRACK_VIEW = "track view";
   private final TrackList trackList;
   private final Property<Track> currentTrack = new DefaultProperty("current track", Track.class);
   private final ObjectListener selectionListener;
   private final ClcObjectListener trackListListener;
   private TrackTypeViewModels viewModels;
   private TrackListSidePanelModel tracksSidePanelModel;
   /**
    * Snapshot of the list's tracks, replaced as a whole on each content change; it is volatile so
    * readers on other threads see the newest list reference.
    */
   private volatile List<Track<?>> cachedTrackListTracks = new ArrayList();

   public DefaultTrackListEditorModel(TrackList trackList, ActiveRenderingContext activeRenderingContext, BackgroundRenderingContext backgroundRenderingContext, TrackTypeViewModelFactory trackTypeViewModelFactory, TrackRenderingToolkit trackRenderingToolkit) {
      super(activeRenderingContext, backgroundRenderingContext, trackRenderingToolkit);
      this.trackList = trackList;
      // Balanced by decreaseTrackSynchronization in cleanup.
      this.trackList.increaseTrackSynchronization();
      // Copying the tracks keeps the snapshot fixed until the next objectChanged replaces it.
      this.cachedTrackListTracks = new ArrayList(this.trackList.getTracks());
      this.viewModels = new TrackTypeViewModels(this.listenerSupport, trackList, this.trackRegistry, this.sessionRegistry, this.textLayoutModel, trackTypeViewModelFactory);
      this.tracksSidePanelModel = this.viewModels.asSidePanelModel();
      this.selectionListener = new DefaultTrackListEditorModel.TrackListSelectionListener();
      this.trackList.addListener(this.selectionListener);
      this.trackListListener = new ClcObjectListener() {
         public void ownerChanged(ClcObject model, ClcObjectLockOwner newOwner) {
         }

         // Only content changes are handled here. The snapshot is rebuilt before layout and the
         // navigation, search and insertion position panels are notified, so listeners that read
         // getTracks see the new tracks.
         public void objectChanged(ClcObject object) {
            DefaultTrackListEditorModel.this.cachedTrackListTracks = new ArrayList(DefaultTrackListEditorModel.this.trackList.getTracks());
            DefaultTrackListEditorModel.this.listenerSupport.fireLayoutChanged();
            DefaultTrackListEditorModel.this.navigationSidePanelModel.fireModelChanged();
            DefaultTrackListEditorModel.this.searchSidePanelModel.fireModelChanged();
            DefaultTrackListEditorModel.this.insertionPositionsSidePanelModel.fireModelChanged();
         }

         public void fieldsChanged(ClcObject object, boolean objectDiscarded) {
         }

         public void dirtyChanged(ClcObject object, boolean newDirtyValue) {
         }
      };
      this.trackList.addClcObjectListener(this.trackListListener);
      // Runs after viewModels is assigned because the override also resets the view models.
      this.setToFactory();
      this.createInsertionPositionProvider();
   }

   public ScaleGranularityConverter getScaleGranularityModel(TrackType<?> trackType) {
      return this.viewModels.getTrackTypeViewModel(trackType);
   }

   public <T extends TrackSessionViewModel> T getTrackSessionViewModel(Class<T> modelType, TrackSession<?> session) {
      // Insertion positions and matching first visible row are answered by the shared inherited
      // models regardless of session; every other type goes to the view models for that session.
      // Types are matched by exact class, not by subtype.
      if (modelType == InsertionPositionsModel.class) {
         return (T) modelType.cast(this.trackInsertionPositionsModel);
      } else {
         return modelType == MatchTrackFirstVisibleRowModel.class ? (T) modelType.cast(this.matchTrackFirstVisibleRowModel) : this.viewModels.getTrackSessionViewModel(modelType, session);
      }
   }

   public TrackSelection<?> getSelection() {
      return this.trackList.getSelection();
   }

   public TrackList getTrackList() {
      return this.trackList;
   }

   /**
    * Track lists always use no spacing.
    */
   public SpacingMode getSpacingMode() {
      return SpacingMode.NO_SPACING;
   }

   public void setToFactory() {
      super.setToFactory();
      this.viewModels.setToFactory();
   }

   /**
    * Undoes the constructor's registrations and empties the snapshot, so getTracks returns an
    * empty list afterwards.
    */
   public void cleanup() {
      super.cleanup();
      this.viewModels.cleanup();
      this.trackList.removeListener(this.selectionListener);
      this.trackList.removeClcObjectListener(this.trackListListener);
      this.cachedTrackListTracks.clear();
      this.trackList.decreaseTrackSynchronization();
   }

   public void setState(State state) {
      // The factory reset, the inherited state and the view model state are all applied inside one
      // update block of the listener support. The view models read the child that getState stores
      // under the track view key.
      this.listenerSupport.startUpdateBlock();
      this.setToFactory();
      super.setStateInner(state);
      this.viewModels.load(state.getChild("track view"));
      this.listenerSupport.endUpdateBlock();
   }

   public State getState() {
      // Mirror of setState: inherited entries first, then the view models' state under the track
      // view key.
      State map = new State();
      super.getStateInner(map);
      map.put("track view", this.viewModels.save());
      return map;
   }

   public TrackListSidePanelModel getTracksSidePanelModel() {
      return this.tracksSidePanelModel;
   }

   public void setCurrentTrack(Track<?> track) {
      this.currentTrack.setValue(track);
   }

   public Track<?> getCurrentTrack() {
      return (Track)this.currentTrack.getValue();
   }

   public Genome getGenome() {
      return this.trackList.getGenome();
   }

   public List<Track<?>> getTracks() {
      // Returns a copy, so callers can modify it without touching the snapshot.
      return new ArrayList(this.cachedTrackListTracks);
   }

   /**
    * Applies the selection as updateTrackSelectionDontChangeView does, then fires a highlight
    * event on the same selection it chose.
    */
   public void updateTrackSelection(Track<?> track, Chromosome chromosome, Region region) {
      this.updateTrackSelectionDontChangeView(track, chromosome, region);
      TrackSelection<?> selection = track != null ? track.getSelection() : this.trackList.getSelection();
      selection.fireHighlightEvent();
   }

   public void updateTrackSelectionDontChangeView(Track<?> track, Chromosome chromosome, Region region) {
      TrackSelection<?> selection;
      // With a track, the chromosome is first mapped to the compatible chromosome of that track's
      // genome. Without one, the list's selection takes the chromosome as given and its track is
      // cleared.
      if (track != null) {
         selection = track.getSelection();
         selection.setChromosome(track.getGenome().getCompatibleChromosome(chromosome));
         selection.setRegion(region);
      } else {
         selection = this.trackList.getSelection();
         selection.setChromosome(chromosome);
         selection.setRegion(region);
         selection.setTrack(null);
      }

   }

   public void clearTrackSelection() {
      this.trackList.getSelection().clear();
   }

   /**
    * Ties the inherited selection handling to the track list's selection and its event types, and
    * also refreshes layout on list events.
    */
   private class TrackListSelectionListener extends AbstractTrackEditorModel.SelectionListener<TrackListSelectionChangedEvent, TrackListCenterSelectionEvent> {
      public TrackListSelectionListener() {
         super(DefaultTrackListEditorModel.this.trackList);
      }

      protected void handleAdditionalEventTypeEvent(ObjectEvent event) {
         // Reacts only to TrackListEvents whose object is this very list, compared by identity;
         // layout is refreshed and the tracklet descriptor cache is dropped.
         if (event instanceof TrackListEvent && event.getObject() == DefaultTrackListEditorModel.this.getTrackList()) {
            DefaultTrackListEditorModel.this.listenerSupport.fireLayoutChanged();
            DefaultTrackListEditorModel.this.trackletDescriptor.clearCache();
         }

      }

      protected TrackSelection<?> getSelection() {
         return DefaultTrackListEditorModel.this.trackList.getSelection();
      }

      protected Class<TrackListSelectionChangedEvent> getSelectionChangedEventType() {
         return TrackListSelectionChangedEvent.class;
      }

      protected Class<TrackListCenterSelectionEvent> getCenterSelectionEventType() {
         return TrackListCenterSelectionEvent.class;
      }
   }
}
