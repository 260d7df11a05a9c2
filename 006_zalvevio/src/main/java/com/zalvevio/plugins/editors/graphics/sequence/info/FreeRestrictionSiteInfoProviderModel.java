/*
 * Holds the restriction-enzyme display state for the sequence or sequence list open in a graphics
 * editor: which cutters are listed, selected and coloured, the cutter-group flags, the name mode
 * and sort type, plus the most recent computed cut sites. Object events, cutter changes, settings
 * loads and graph visibility all go through postNewUpdate, which cancels outstanding work and
 * posts a RestrictionSiteUpdate to the shared update manager only while the graph is shown. The
 * model passes itself into each update and gets the pending and finished states back through
 * setUpdatePending and setUpdateResult. Results are kept in sequenceCuts, cutsPerEnzyme and
 * hitsPerEnzyme, aligned with the name-sorted sequenceCutters array, and reload listeners hear
 * about each step through the fire methods. Settings are saved and restored keyed by cutter name.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterDB;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.NameMode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.gui.framework.update.UpdateManagerFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.CloningCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.CloningEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProviderModel;
import com.zalvevio.api.clc.util.bioinformatics.restriction.RestrictionSiteTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceLinearEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceResiduesReplacedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;

/**
 * Implementation of the RestrictionSite info provider
 *
 * @see RestrictionSiteInfoProviderModel
 */
public class FreeRestrictionSiteInfoProviderModel extends AbstractInfoProviderModel implements RestrictionSiteInfoProviderModel, RestrictionSiteUpdate.RestrictionSiteUpdateCallback, Cleanupable {
    private static final String NAME = "Restriction sites";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_NAME_MODE = "nameMode";
    private static final String KEY_SELECTED = "selected";
    private static final String KEY_SELECT_NON_CUTTERS = "selectNonCutters";
    private static final String KEY_SELECT_SINGLE_CUTTERS = "selectSingleCutters";
    private static final String KEY_SELECT_DOUBLE_CUTTERS = "selectDoubleCutters";
    private static final String KEY_SELECT_MULTIPLE_CUTTERS = "selectMultipleCutters";
    private static final String KEY_SELECT_BLUNT_OVERHANGS = "selectBluntOverhangs";
    private static final String KEY_SELECT_THREE_OVERHANGS = "selectThreeOverhangs";
    private static final String KEY_SELECT_FIVE_OVERHANGS = "selectFiveOverhangs";
    private static final String KEY_SORT_TYPE = "sortType";
    /**
     * Total residue count below which the graph is shown by default; showGraphByDefault compares a
     * single sequence's length, or the running sum over a list, against it.
     */
    private static final int SHOW_BY_DEFAULT_THRESHOLD = 20000;

    private final InfoProviderCanvasRendererFactory canvasRendererFactory;
    /**
     * A copy-on-write list lets a listener add or remove listeners while a fire method is
     * iterating, without a ConcurrentModificationException.
     */
    private final List<RestrictionSiteReloadModelListener> restrictionSiteReloadModelListeners = new CopyOnWriteArrayList<>();
    private ObjectListener clcObjectListener;

    private ClcObject clcObject;
    private Sequence selectedSequence;
    private SortType sortType;
    private NameMode[] nameModes;
    private NameMode nameMode = NameMode.NONE;
    private SequenceCutter[] sequenceCutters;
    private Map<SequenceCutter, Boolean> cutterSelection = new HashMap<>();
    private Map<SequenceCutter, Color> cutterColors = new HashMap<>();
    private Map<CutterGroup, Boolean> cutterGroupSelection = new HashMap<>();
    private Map<CutterGroup, List<SequenceCutter>> sequenceCuttersPerCutterGroup = new HashMap<>();
    /**
     * Per sequence, an array of hit lists from the last accepted result. Null means no results, as
     * after setCutters or cleanup. An empty map means an update is pending, so every lookup
     * returns null.
     */
    private Map<Sequence, List<RestrictionHit>[]> sequenceCuts = new HashMap<>();
    private List<RestrictionSite>[] hitsPerEnzyme;

    private int[] cutsPerEnzyme;
    private boolean graphShown = false;
    /**
     * Starts true so the first showGraphChanged(true) posts an update. It is set again whenever
     * postNewUpdate runs while the graph is hidden, and cleared once a result arrives.
     */
    private boolean updateIgnored = true;
    /**
     * Incremented on every update actually posted; the permission retry timer compares it to tell
     * whether a newer update has been posted since.
     */
    private int postedUpdateCount = 0;
    private SequenceTypeEditorModel editorModel;

    public FreeRestrictionSiteInfoProviderModel(InfoProviderCanvasRendererFactory canvasRendererFactory) {
        this.canvasRendererFactory = canvasRendererFactory;
        // By default every name mode is allowed; setNameModes may narrow this later.
        this.nameModes = NameMode.values();

    }

    /**
     * Used only by createClone, which binds a fresh model to the editor's object. Only the
     * renderer factory is shared; selection, colours and results start empty.
     */
    private FreeRestrictionSiteInfoProviderModel(InfoProviderCanvasRendererFactory canvasRendererFactory, SequenceTypeEditorModel editorModel) {
        this(canvasRendererFactory);
        this.editorModel = editorModel;
        this.clcObject = editorModel.getObject();
    }

    public final void addRestrictionSiteReloadModelListener(RestrictionSiteReloadModelListener restrictionSiteReloadModelListener) {
        restrictionSiteReloadModelListeners.add(restrictionSiteReloadModelListener);
    }

    public void removeRestrictionSiteReloadModelListener(RestrictionSiteReloadModelListener restrictionSiteReloadModelListener) {
        restrictionSiteReloadModelListeners.remove(restrictionSiteReloadModelListener);
    }

    private void fireSequenceCuttersChanged() {
        for (RestrictionSiteReloadModelListener restrictionSiteUpdateListener : restrictionSiteReloadModelListeners) {
            restrictionSiteUpdateListener.sequenceCuttersChanged();
        }
    }

    private void fireSelectedSequenceChanged() {
        for (RestrictionSiteReloadModelListener restrictionSiteUpdateListener : restrictionSiteReloadModelListeners) {
            restrictionSiteUpdateListener.selectedSequenceChanged();
        }
    }

    private void fireRestrictionSitesUpdated(RestrictionSiteUpdateResult result) {
        for (RestrictionSiteReloadModelListener restrictionSiteReloadModelListener : restrictionSiteReloadModelListeners) {
            restrictionSiteReloadModelListener.restrictionSitesUpdated(result);
        }
    }

    private void fireRestrictionSitesPending() {
        for (RestrictionSiteReloadModelListener restrictionSiteReloadModelListener : restrictionSiteReloadModelListeners) {
            restrictionSiteReloadModelListener.restrictionSitesPending();
        }
    }

    private void fireRestrictionSitesAwaitingPermissions() {
        for (RestrictionSiteReloadModelListener restrictionSiteReloadModelListener : restrictionSiteReloadModelListeners) {
            restrictionSiteReloadModelListener.restrictionSitesAwaitingPermissions();
        }
    }

    @Override
    public String getId() {
        return "RestrictionSiteInfoProvider";
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public FreeRestrictionSiteInfoProviderModel createClone(SequenceTypeEditorModel editorModel) {
        // The listener is registered here rather than in the constructor, so models made with the
        // public constructor never listen to an object.
        FreeRestrictionSiteInfoProviderModel clone = new FreeRestrictionSiteInfoProviderModel(canvasRendererFactory, editorModel);
        clone.registerClcObjectChangeHandler();
        return clone;
    }

    private void registerClcObjectChangeHandler() {
        // With no object there is nothing to listen to, and clcObjectListener stays null.
        if (clcObject != null) {
            clcObjectListener = event -> handleEvent(event);
            clcObject.addListener(clcObjectListener);
        }
    }

    private void handleEvent(ObjectEvent event) {
        // Only residue, topology, sequence-list and feature changes can move cut sites, so only
        // these re-run the search; other events are ignored.
        if (event instanceof SequenceResiduesReplacedEvent || event instanceof SequenceLinearEvent || event instanceof SequenceListEvent || event instanceof SequenceFeatureChangedEvent) {
            postNewUpdate();
            fireGraphChangeNotInvolvingUserState();
        }
    }

    public ClcObject getObject() {
        return clcObject;
    }

    @Override
    public void setSelectedSequence(Sequence sequence) {
        selectedSequence = sequence;
        fireSelectedSequenceChanged();
    }

    public Sequence getSelectedSequence() {
        return selectedSequence;
    }

    public SortType getSortType() {
        return sortType;
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
        // The sort type is only stored here; the reload event lets listeners reorder their
        // display.
        fireReloadModelEvent();
    }

    @Override
    public void setCutters(SequenceCutter[] sequenceCutters) {
        // Arrays.sort works in place, so the caller's array is reordered and the loop below walks
        // the same, now sorted, array.
        this.sequenceCutters = sortCutters(sequenceCutters);

        Map<SequenceCutter, Boolean> oldCutterSelection = cutterSelection;
        Map<SequenceCutter, Color> oldCutterColors = cutterColors;
        cutterSelection = new HashMap<>();
        cutterColors = new HashMap<>();
        for (SequenceCutter sequenceCutter : sequenceCutters) {
            // Cutters kept from the previous set keep their selection and colour; new ones start
            // selected with the default colour. Example: old {A unselected}, new {A, B} gives A
            // unselected and B selected.
            if (oldCutterSelection != null && oldCutterSelection.containsKey(sequenceCutter))
                cutterSelection.put(sequenceCutter, oldCutterSelection.get(sequenceCutter));
            else
                cutterSelection.put(sequenceCutter, true);
            if (oldCutterColors != null && oldCutterColors.containsKey(sequenceCutter))
                cutterColors.put(sequenceCutter, oldCutterColors.get(sequenceCutter));
            else
                cutterColors.put(sequenceCutter, RestrictionSiteTools.getColor(sequenceCutter));
        }
        // Old hits are indexed by the old cutter order, so they are dropped before the new search
        // is posted.
        sequenceCuts = null;
        postNewUpdate();
        fireSequenceCuttersChanged();
    }

    private SequenceCutter[] sortCutters(SequenceCutter[] sequenceCutters) {
        if (sequenceCutters != null) {
            // Sorts case-insensitively by name, in place, and returns the same array; null passes
            // through unchanged.
            Arrays.sort(sequenceCutters, Comparator.comparing(SequenceCutter::getName, String.CASE_INSENSITIVE_ORDER));
        }
        return sequenceCutters;
    }

    private void postNewUpdate() {
        // Any queued or running update for this model is cancelled first, so only the newest
        // request can deliver a result.
        UpdateManagerFactory.getUpdateManager().invalidateUpdates(this);
        // While the graph is hidden nothing is computed; the flag makes showGraphChanged(true)
        // post the deferred update.
        if (!graphShown) {
            updateIgnored = true;
            return;
        }

        List<Sequence> sequences = getSequences();
        if (sequences != null) {
            // The sequence list is copied so the update works on a fixed snapshot. The model is
            // passed twice, as owner and as callback.
            UpdateManagerFactory.getUpdateManager().postUpdate(this, new RestrictionSiteUpdate(new ArrayList<>(sequences), this, this, false));
        } else {
            // getSequences returns null for lists over 100000 entries; the update then gets an
            // empty list and the true flag instead of the sequences.
            UpdateManagerFactory.getUpdateManager().postUpdate(this, new RestrictionSiteUpdate(new ArrayList<>(), this, this, true));
        }
        postedUpdateCount++;
    }

    @Override
    public void setUpdatePending() {
        // An empty map, not null, marks results as pending: lookups return null, but the map
        // itself is present.
        sequenceCuts = new HashMap<>();
        fireRestrictionSitesPending();
        fireGraphChangeNotInvolvingUserState();
    }

    @Override
    public void setUpdateResult(RestrictionSiteUpdateResult result) {
        updateIgnored = false;
        // On a permission violation the search is retried once after 5000 ms on a one-shot Swing
        // timer, which fires on the event dispatch thread.
        if (result != null && result.isPermissionViolation) {
            final int oldPostedUpdateCount = postedUpdateCount;
            Timer timer = new Timer(5000, e -> {
                // only do this if there haven't been a new update posted during the time out
                if (postedUpdateCount == oldPostedUpdateCount) {
                    postNewUpdate();
                }
            });
            timer.setRepeats(false);
            timer.start();
            fireRestrictionSitesAwaitingPermissions();
        } else if (result != null && sequenceCutters.length == result.counts.length) {
            sequenceCuts = result.sequenceCutMap;
            cutsPerEnzyme = result.counts;
            hitsPerEnzyme = result.restrictionSiteHits;
            fireRestrictionSitesUpdated(result);
            fireGraphChangeNotInvolvingUserState();
        }
    }

    @Override
    public boolean isCloning() {
        return editorModel instanceof CloningEditorModel;
    }

    @Override
    public SequenceCutter[] getCutters() {
        return sequenceCutters;
    }

    public boolean isSequenceCutterSelected(SequenceCutter sequenceCutter) {
        // Cutters without an entry, including those never registered, count as unselected.
        if (cutterSelection != null && cutterSelection.containsKey(sequenceCutter)) {
            return cutterSelection.get(sequenceCutter);
        }
        return false;
    }

    @Override
    public boolean isCutterSelectedByIndex(int index) {
        // Indexes follow the name-sorted sequenceCutters; an index past the end reports
        // unselected.
        if (index < sequenceCutters.length) {
            return isSequenceCutterSelected(sequenceCutters[index]);
        }
        return false;
    }

    public void setSequenceCutterSelected(SequenceCutter sequenceCutter, boolean isSelected) {
        cutterSelection.put(sequenceCutter, isSelected);
        fireReloadModelEvent();
    }

    @Override
    public void selectExclusiveCutters(List<String> sequenceCutterNames) {
        // Clears every cutter first, then selects those whose names match exactly
        // (case-sensitive), so only the named cutters stay selected.
        for (SequenceCutter sequenceCutter : sequenceCutters) {
            cutterSelection.put(sequenceCutter, false);
        }
        for (SequenceCutter sequenceCutter : sequenceCutters) {
            if (sequenceCutterNames.contains(sequenceCutter.getName())) {
                cutterSelection.put(sequenceCutter, true);
            }
        }
        fireReloadModelEvent();
    }

    @Override
    public void selectCutters(List<String> sequenceCutterNames) {
        // Additive: named cutters are selected and all others keep their state.
        for (SequenceCutter sequenceCutter : sequenceCutters) {
            if (sequenceCutterNames.contains(sequenceCutter.getName())) {
                cutterSelection.put(sequenceCutter, true);
            }
        }
        fireReloadModelEvent();
    }

    @Override
    public List<SequenceCutter> getSelectedCutters() {
        List<SequenceCutter> result = new ArrayList<>();
        // Returned in the name-sorted cutter order, not the order in which cutters were selected.
        for (SequenceCutter sequenceCutter : sequenceCutters) {
            if (cutterSelection.get(sequenceCutter)) {
                result.add(sequenceCutter);
            }
        }
        return result;
    }

    public Color getSequenceCutterColor(SequenceCutter sequenceCutter) {
        // Cutters without a stored colour, for example ones absent from loaded settings, are drawn
        // in black.
        if (cutterColors != null && cutterColors.containsKey(sequenceCutter)) {
            return cutterColors.get(sequenceCutter);
        }
        return Color.BLACK;
    }

    @Override
    public Color getCutterColorByIndex(int index) {
        if (index < sequenceCutters.length) {
            return getSequenceCutterColor(sequenceCutters[index]);
        }
        return Color.BLACK;
    }

    public void setSequenceCutterColor(SequenceCutter sequenceCutter, Color color) {
        cutterColors.put(sequenceCutter, color);
        fireReloadModelEvent();
    }

    @Override
    public int getCutterIndex(SequenceCutter sequenceCutter) {
        return ArrayTools.indexOf(sequenceCutters, sequenceCutter);
    }

    public void addCutterGroup(CutterGroup cutterGroup, List<SequenceCutter> sequenceCutters) {
        // The list is stored as given; setCutterGroupSelected later walks it to switch its member
        // cutters.
        sequenceCuttersPerCutterGroup.put(cutterGroup, sequenceCutters);
    }

    public void setCutterGroupSelected(CutterGroup cutterGroup, boolean isSelected) {
        // The group flag is stored even when no members were registered with addCutterGroup;
        // member cutters are then left untouched. Changing a single cutter afterwards does not
        // update the group flag.
        cutterGroupSelection.put(cutterGroup, isSelected);
        if (sequenceCuttersPerCutterGroup.containsKey(cutterGroup)) {
            for (SequenceCutter sequenceCutter : sequenceCuttersPerCutterGroup.get(cutterGroup)) {
                cutterSelection.put(sequenceCutter, isSelected);
            }
        }
        fireReloadModelEvent();
    }

    public boolean isCutterGroupSelected(CutterGroup cutterGroup) {
        // Groups never set count as unselected.
        return cutterGroupSelection.containsKey(cutterGroup) ? cutterGroupSelection.get(cutterGroup) : false;
    }

    @Override
    public void setSelectionAllCuttersAndCutterGroups(boolean isSelected) {
        for (SequenceCutter sequenceCutter : sequenceCutters) cutterSelection.put(sequenceCutter, isSelected);
        // Covers every CutterGroup value, including groups with no registered member list.
        for (CutterGroup cutterGroup : CutterGroup.values()) cutterGroupSelection.put(cutterGroup, isSelected);
        fireReloadModelEvent();
    }

    public List<Sequence> getSequences() {
        List<Sequence> sequences = null;
        // A single sequence gives a one-element list; a sequence list is copied out through its
        // iterator.
        if (clcObject instanceof Sequence) {
            sequences = Collections.singletonList((Sequence) clcObject);
        } else if (clcObject instanceof SequenceList) {
            SequenceList list = (SequenceList) clcObject;
            // Lists over 100000 entries give null, which postNewUpdate turns into an update with
            // no sequences.
            if (list.size() <= 100000) {
                sequences = new ArrayList<>(list.size());
                MovableSequenceIterator it = list.getSequenceIterator();
                while (it.hasNext()) {
                    sequences.add(it.next());
                }
            }
        } else {
            // Any other object, including a null one after cleanup, is rejected here.
            throw new AssertionError("Unknown ClcObject " + clcObject);
        }

        return sequences;
    }

    @Override
    public List<RestrictionHit>[] getCutsForSequence(Sequence sequence) {
        // Null both when no results are held and, through the empty pending map, for any sequence
        // while an update is running.
        if (sequenceCuts == null) return null;
        return sequenceCuts.get(sequence);
    }

    public boolean isMultiSequence() {
        // More than one entry means the last result covered several sequences; pending (empty) or
        // absent results count as single.
        return sequenceCuts != null && sequenceCuts.size() > 1;
    }

    public List<RestrictionSite> getHits(SequenceCutter sequenceCutter) {
        // Assumes the hit arrays follow the same order as sequenceCutters, which setUpdateResult
        // checks only by length.
        return hitsPerEnzyme[getCutterIndex(sequenceCutter)];
    }

    public int[] getCutsPerEnzyme() {
        return cutsPerEnzyme;
    }

    @Override
    public void cleanup() {
        // Detaches the listener before dropping the object; afterwards no cuts are held and
        // getCutsForSequence returns null.
        if (clcObject != null) clcObject.removeListener(clcObjectListener);
        clcObject = null;
        sequenceCuts = null;
    }

    @Override
    public void showGraphChanged(boolean shown) {
        graphShown = shown;
        // Showing the graph posts an update only if one was skipped while hidden; hiding it
        // cancels outstanding work so nothing runs for an invisible graph.
        if (shown && updateIgnored) {
            postNewUpdate();
        } else if (!shown) {
            UpdateManagerFactory.getUpdateManager().invalidateUpdates(this);
        }
    }

    @Override
    public boolean showGraphByDefault() {
        if (clcObject instanceof Sequence) {
            return ((Sequence) clcObject).getLength() < SHOW_BY_DEFAULT_THRESHOLD;
        } else if (clcObject instanceof SequenceList) {
            // The lengths are summed with an early exit once the threshold is reached. Example:
            // lengths 8000 and 12000 total 20000, so false is returned after the second sequence.
            int totalLength = 0;
            MovableSequenceIterator it = ((SequenceList) clcObject).getSequenceIterator();
            while (it.hasNext()) {
                Sequence seq = it.next();
                totalLength += seq.getLength();
                if (SHOW_BY_DEFAULT_THRESHOLD <= totalLength) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setNameModes(Set<NameMode> nameModes) {
        // If the current mode is no longer allowed, a fallback is chosen. Each mode change, plus
        // the final reload here, fires its own event.
        this.nameModes = nameModes.toArray(new NameMode[0]);
        if (!hasNameMode(nameMode)) {
            resetNameMode();
        }
        fireReloadModelEvent();
    }

    public NameMode[] getNameModes() {
        return nameModes;
    }

    @Override
    public NameMode getNameMode() {
        return nameMode;
    }

    @Override
    public void setNameMode(NameMode nameMode) {
        // A mode outside the allowed set is ignored without notice.
        if (hasNameMode(nameMode)) {
            this.nameMode = nameMode;
            fireReloadModelEvent();
        }
    }

    @Override
    public SequentialChildNode getSequenceNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, ChildSizeTracker childSizeTracker, SequenceTypeCanvasRendererContext canvasRendererContext, Sequence sequence, Source<Double> sequenceDistance, boolean isSimple) {
        // The cloning flag comes from the renderer context type, which may differ from isCloning,
        // which checks the editor model.
        return new RestrictionSiteNode(letterPositionProvider, linePositionProvider, childSizeTracker, canvasRendererContext, this, sequence, sequenceDistance, isSimple, canvasRendererContext instanceof CloningCanvasRendererContext, canvasRendererFactory);
    }

    @Override
    public ChildDrawingNode getCircularNode(PositionProvider positionProvider, SequenceTypeCanvasRendererContext canvasRendererContext, Sequence sequence) {
        return new CircularRestrictionSiteNode(positionProvider, canvasRendererContext, this, sequence, canvasRendererContext instanceof CloningCanvasRendererContext, canvasRendererFactory);
    }

    /**
     * Linear search with equals over the allowed modes; an empty set matches nothing.
     */
    private boolean hasNameMode(NameMode queriedNameMode) {
        for (NameMode nameMode : nameModes) {
            if (nameMode.equals(queriedNameMode)) {
                return true;
            }
        }
        return false;
    }

    private void setDefaultSequenceCutters() {
        List<SequenceCutter> sequenceCuttersList = new ArrayList<>();
        // Colours are rebuilt from scratch, but cutterSelection is left alone;
        // setToFactoryInternal selects every cutter afterwards.
        cutterColors = new HashMap<>();
        SequenceCutter[] sequenceCuttersDB = SequenceCutterDB.getAllSequenceCutters();
        for (int i = 0; i < sequenceCuttersDB.length; i++) {
            SequenceCutter sequenceCutter = sequenceCuttersDB[i];
            // Only cutters with a popularity of at least 5 become defaults.
            if (sequenceCutter.getPopularity() >= 5) {
                sequenceCuttersList.add(sequenceCutter);
                cutterColors.put(sequenceCutter, RestrictionSiteTools.getColor(sequenceCutter));
            }
        }
        this.sequenceCutters = sortCutters(sequenceCuttersList.toArray(new SequenceCutter[sequenceCuttersList.size()]));
        fireSequenceCuttersChanged();
    }

    @Override
    protected void loadModelInternal(State state) {
        super.loadModelInternal(state);

        // A missing name mode falls back through resetNameMode, which checks the mode set
        // currently allowed.
        NameMode nameMode = state.get(KEY_NAME_MODE, NameMode.class);
        if (nameMode != null) this.nameMode = nameMode;
        else resetNameMode();

        State selectedMap = state.getChild(KEY_SELECTED);
        List<String> cutterNameList = new ArrayList<>();
        // The cutter set is rebuilt from the names saved as keys of the selection map, looked up
        // in the cutter database.
        for (String cutter : selectedMap.keySet()) {
            cutterNameList.add(cutter);
        }
        sequenceCutters = sortCutters(SequenceCutterDB.getSequenceCutters(cutterNameList.toArray(new String[0])));


        // Each group flag is overwritten only when it was saved; groups absent from the state keep
        // their current value.
        Boolean b = state.get(KEY_SELECT_NON_CUTTERS, Boolean.class);
        if (b != null)
            cutterGroupSelection.put(CutterGroup.NON_CUTTER, b);
        b = state.get(KEY_SELECT_SINGLE_CUTTERS, Boolean.class);
        if (b != null)
            cutterGroupSelection.put(CutterGroup.SINGLE_CUTTER, b);
        b = state.get(KEY_SELECT_DOUBLE_CUTTERS, Boolean.class);
        if (b != null)
            cutterGroupSelection.put(CutterGroup.DOUBLE_CUTTER, b);
        b = state.get(KEY_SELECT_MULTIPLE_CUTTERS, Boolean.class);
        if (b != null)
            cutterGroupSelection.put(CutterGroup.MULTI_CUTTER, b);
        b = state.get(KEY_SELECT_BLUNT_OVERHANGS, Boolean.class);
        if (b != null)
            cutterGroupSelection.put(CutterGroup.BLUNT_CUTTER, b);
        b = state.get(KEY_SELECT_THREE_OVERHANGS, Boolean.class);
        if (b != null)
            cutterGroupSelection.put(CutterGroup.THREE_PRIME_CUTTER, b);
        b = state.get(KEY_SELECT_FIVE_OVERHANGS, Boolean.class);
        if (b != null)
            cutterGroupSelection.put(CutterGroup.FIVE_PRIME_CUTTER, b);

        SortType sortType = state.get(KEY_SORT_TYPE, SortType.class);
        if (sortType != null) this.sortType = sortType;


        // The cutter array must be restored before these loops, since selection and colours are
        // matched by cutter name. Existing map entries are not cleared, so cutters without a saved
        // value keep any earlier entry.
        for (SequenceCutter sequenceCutter : sequenceCutters) {
            Boolean isSelected = selectedMap.get(sequenceCutter.getName(), Boolean.class);
            if (isSelected != null) cutterSelection.put(sequenceCutter, isSelected);
        }

        State colorMap = state.getChild(KEY_COLORS);
        if (colorMap != null) {
            for (SequenceCutter sequenceCutter : sequenceCutters) {
                Color color = colorMap.get(sequenceCutter.getName(), Color.class);
                if (color != null) {
                    cutterColors.put(sequenceCutter, color);
                }
            }
        }

        fireSequenceCuttersChanged();

        // Notification comes before the new search is posted. postNewUpdate only posts if the
        // graph is shown and otherwise defers the search.
        postNewUpdate();
    }

    @Override
    protected State saveModelInternal() {
        State fullMap = super.saveModelInternal();
        fullMap.put(KEY_NAME_MODE, getNameMode());

        State selectedMap = new State();
        State colorMap = new State();
        // Selection and colour are keyed by cutter name, which is what loadModelInternal reads
        // back.
        for (SequenceCutter sequenceCutter : sequenceCutters) {
            selectedMap.put(sequenceCutter.getName(), cutterSelection.get(sequenceCutter));
            colorMap.put(sequenceCutter.getName(), cutterColors.get(sequenceCutter));
        }
        fullMap.put(KEY_SELECTED, selectedMap);
        fullMap.put(KEY_COLORS, colorMap);

        // Groups never set are written with a null value; loading skips nulls, so they stay
        // unchanged.
        fullMap.put(KEY_SELECT_NON_CUTTERS, cutterGroupSelection.get(CutterGroup.NON_CUTTER));
        fullMap.put(KEY_SELECT_SINGLE_CUTTERS, cutterGroupSelection.get(CutterGroup.SINGLE_CUTTER));
        fullMap.put(KEY_SELECT_DOUBLE_CUTTERS, cutterGroupSelection.get(CutterGroup.DOUBLE_CUTTER));
        fullMap.put(KEY_SELECT_MULTIPLE_CUTTERS, cutterGroupSelection.get(CutterGroup.MULTI_CUTTER));
        fullMap.put(KEY_SELECT_BLUNT_OVERHANGS, cutterGroupSelection.get(CutterGroup.BLUNT_CUTTER));
        fullMap.put(KEY_SELECT_THREE_OVERHANGS, cutterGroupSelection.get(CutterGroup.THREE_PRIME_CUTTER));
        fullMap.put(KEY_SELECT_FIVE_OVERHANGS, cutterGroupSelection.get(CutterGroup.FIVE_PRIME_CUTTER));

        fullMap.put(KEY_SORT_TYPE, sortType);

        return fullMap;
    }

    @Override
    protected void setToFactoryInternal() {
        // setDefaultSequenceCutters must run before the selection call, which walks the new cutter
        // array; the update is posted last so it searches the final cutter set.
        resetNameMode();
        setDefaultSequenceCutters();
        setSelectionAllCuttersAndCutterGroups(true);
        postNewUpdate();
    }

    private void resetNameMode() {
        // Preference order: STACKED, then NONE, then the first allowed mode; with no allowed modes
        // the current mode is kept.
        if (hasNameMode(NameMode.STACKED)) setNameMode(NameMode.STACKED);
        else if (hasNameMode(NameMode.NONE)) setNameMode(NameMode.NONE);
        else if (nameModes.length > 0) setNameMode(this.nameModes[0]);
    }


    /**
     * Callbacks fired by this model's fire methods, in the order an update moves through: pending,
     * then updated or awaiting permissions.
     */
    public interface RestrictionSiteReloadModelListener {
        void sequenceCuttersChanged();

        void selectedSequenceChanged();

        void restrictionSitesUpdated(RestrictionSiteUpdateResult result);

        void restrictionSitesPending();

        void restrictionSitesAwaitingPermissions();
    }

    /**
     * Keys of the group-selection flags; each value is saved under its own state key.
     */
    public enum CutterGroup {
        NON_CUTTER, SINGLE_CUTTER, DOUBLE_CUTTER, MULTI_CUTTER, BLUNT_CUTTER, THREE_PRIME_CUTTER, FIVE_PRIME_CUTTER
    }

    public enum SortType {
        ALPHABETICAL, CUT_SITES, OVERHANG_TYPE
    }

    public interface ObjectChangeHandler {
        void handleChange();
    }
}
