/*
 * Holds the state behind a Venn diagram editor: subclasses supply the data sets, and the model
 * builds a VennDiagram from them, keeps the user's area selection and owns the text and layout
 * side-panel models. Rebuilds start from side-panel events or from subclass calls to
 * fireDataSetsUpdated or fireDataSetContentsUpdated. Each rebuild replaces the diagram, resizes
 * the root node, moves the selection onto the new areas and then notifies VennDiagramListeners
 * through fireLayoutUpdated. Notifications can be held back by nesting startUpdateBlock and
 * endUpdateBlock; the outermost endUpdateBlock sends a single notification if anything changed
 * inside the block. getState and setState persist the two side-panel models under their own keys.
 */
package com.zalvevio.api.clc.editors.venndiagram;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.TextLayoutModel;
import com.zalvevio.api.clc.editors.tooltip.EditorTooltipHandler;
import com.zalvevio.api.free.editors.framework.AbstractEditor;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelDataChangedEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelNoVisualChangeEvent;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

public abstract class VennDiagramEditorModel<T extends Named> {
    final public static int ZERO_GROUPS = 0;
    final public static int ONE_GROUP = 1;
    final public static int TWO_GROUPS = 2;
    final public static int THREE_GROUPS = 3;
    final public static int FOUR_GROUPS = 4;
    final public static int FIVE_GROUPS = 5;
    
    /**
     * Upper bound used in error messages; createVennDiagram has a case for each count from 0 to
     * this value, and any larger count throws.
     */
    final public static int MAX_GROUPS = FIVE_GROUPS;
    
    
    // keys for saving and loading
    private static final String KEY_TEXT   = "text";
    private static final String KEY_LAYOUT = "layout";
    
    
    private final EditorTooltipHandler tooltipHandler;
    private final VennDiagramRootNode<T> rootNode;
    final private VennDiagramLayoutModel vennDiagramLayoutModel;
    final private TextLayoutModel textLayoutModel;
    
    /**
     * Notified in insertion order by fireLayoutUpdated and endUpdateBlock; duplicates are not
     * filtered, so a listener added twice is called twice.
     */
    private final Collection<VennDiagramListener> listeners = new ArrayList<>();
    
    /**
     * Null until getVennDiagram or fireDataSetContentsUpdated builds it, and replaced on each
     * rebuild, so callers should not hold on to an old instance.
     */
    protected VennDiagram<T> vennDiagram;
    /**
     * Holds areas of the current vennDiagram; after a rebuild updateSelectionAfterUpdate swaps in
     * the matching areas of the new diagram, so isSelected keeps matching the areas being drawn.
     */
    private Set<VennDiagramSingleArea<T>> selectedAreas = new HashSet<>();
    
    /**
     * Nesting depth of update blocks; 0 means notifications go out at once.
     */
    private int updateBlockLevel = 0;
    /**
     * Set when fireLayoutUpdated is held back inside a block, so endUpdateBlock knows whether a
     * deferred notification is owed.
     */
    private boolean diagramUpdated = false;
    
    protected VennDiagramEditorModel(AbstractEditor editor) {
        tooltipHandler = new EditorTooltipHandler(editor);
        
        this.rootNode = new VennDiagramRootNode<>(this);
        
        textLayoutModel = new TextLayoutModel();
        // Text settings only change appearance, so they trigger a layout notification but never a
        // diagram rebuild; events that report no visual change are ignored.
        textLayoutModel.addSidePanelListener(new SidePanelListener() {
            @Override
            public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                if (!(event instanceof SidePanelNoVisualChangeEvent)) {
                    fireLayoutUpdated();
                }
            }
        });
        
        
        // createLayoutModel is overridable and runs inside this constructor, so an override
        // executes before any subclass fields are initialised.
        vennDiagramLayoutModel = createLayoutModel();
        vennDiagramLayoutModel.addSidePanelListener(new SidePanelListener() {
            @Override
            public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                if (!(event instanceof SidePanelNoVisualChangeEvent)) {
                    fireLayoutUpdated();
                }
                // A data-changed event also rebuilds the diagram, and that rebuild calls
                // fireLayoutUpdated again, so outside an update block listeners can be told twice
                // for one event.
                if (event instanceof SidePanelDataChangedEvent) {
                	fireDataSetContentsUpdated();
                }
            }
        });
    }

    protected VennDiagramLayoutModel createLayoutModel() {
        return new VennDiagramLayoutModel(new VennDiagramLayoutModelCallback());
    }
    
    public EditorTooltipHandler getTooltipHandler() {
        return tooltipHandler;
    }

    VennDiagramRootNode<T> getRootNode() {
        return rootNode;
    }
    
    /**
     * Call this when (new) data sets are changed. This includes when the contents of the data have changed, not just
     * when a complete set of new data sets are set.
     */
    protected final void fireDataSetsUpdated() {
        // The selection is dropped first because the old areas may have no counterpart in the new
        // data sets; with it empty, the rebuild skips remapping. The layout model rechecks
        // proportional-layout support before the rebuild, since support depends on the data-set
        // count.
        clearSelectedAreas();
        updateAreaProportionalLayoutSupported();
        fireDataSetContentsUpdated();
    }

    /**
     * Call this when only the contents of data sets are changed, not when new data sets are set.
     */
    protected final void fireDataSetContentsUpdated() {
        // Order matters: the root node is sized from the new diagram and the selection is moved
        // onto its areas before listeners hear about the change.
        vennDiagram = createVennDiagram();
        rootNode.setSize();
        updateSelectionAfterUpdate();
        fireLayoutUpdated();
    }

    protected final void fireLayoutUpdated() {
    	if (isInUpdateBlock()) {
    		diagramUpdated = true;
    	} else {
	        for (VennDiagramListener listener : listeners) {
	            listener.diagramUpdated();
	        }
    	}
    }
    
    public final void addListener(VennDiagramListener listener) {
        listeners.add(listener);
    }
    
    public final double getWidth() {
        // Adds a fixed margin of 20 to the diagram width, e.g. a diagram 300 wide gives 320.
        return getVennDiagram().getWidth() + 20;
    }
    
    public final double getHeight() {
        // Adds a fixed 80 to the height, e.g. 300 becomes 380.
        return getVennDiagram().getHeight() + 80;
    }
    
    /**
     * Returns the diagram, creating it first if it has not been created yet
     */
    public final VennDiagram<T> getVennDiagram() {
    	if (vennDiagram == null) {
    		vennDiagram = createVennDiagram();
    	}
        return vennDiagram;
    }
    
	private VennDiagram<T> createVennDiagram() {
		List<VennDiagramDataSet<T>> dataSets = getDataSets();
        
        // Chosen by data-set count: 0 gives an empty 0 by 0 diagram, 2 and 3 follow the layout
        // model's proportional setting, 4 and 5 always use fixed overlaps, and 6 or more throws
        // IllegalArgumentException.
        switch (dataSets.size()) {
            case ZERO_GROUPS: {
                return new VennDiagram<>(CreateList.of(), 0, 0);
            }
            case ONE_GROUP: {
                return VennDiagramLayoutCalculator.layoutOneDataSet(dataSets.get(0), getColors().get(0));
            }
            case TWO_GROUPS: {
                if (vennDiagramLayoutModel.useAreaProportionalLayout()) {
                    return VennDiagramLayoutCalculator.layoutTwoDataSetsOverlapProportionalToSize(dataSets, getColors());
                } else {
                    return VennDiagramLayoutCalculator.layoutTwoDataSetsFixedOverlaps(dataSets, getColors());
                }
            }
            case THREE_GROUPS: {
                if (vennDiagramLayoutModel.useAreaProportionalLayout()) {
                    return VennDiagramLayoutCalculator.layoutThreeDataSetsOverlapProportionalToSize(dataSets, getColors());
                } else {
                    return VennDiagramLayoutCalculator.layoutThreeDataSetsFixedOverlaps(dataSets, getColors());
                }
            }
            case FOUR_GROUPS: {
                return VennDiagramLayoutCalculator.layoutFourDataSetsFixedOverlaps(dataSets, getColors());
            }
            case FIVE_GROUPS: {
                return VennDiagramLayoutCalculator.layoutFiveDataSetsFixedOverlaps(dataSets, getColors());
            }
            default:
                throw new IllegalArgumentException("The Venn diagram can only show up to " + MAX_GROUPS  + " data sets, not " + dataSets.size());
        }
	}

    
    /**
     * Only two or three data sets can be laid out proportionally, matching the branches in
     * createVennDiagram.
     */
    private static boolean supportsAreaProportionalLayout(int datasetCount) {
        return TWO_GROUPS == datasetCount || THREE_GROUPS == datasetCount;
    }
    
    
    protected abstract List<VennDiagramDataSet<T>> getDataSets();
    
    /**
     * Clear the selected areas. The method should only be called by VennDiagramRootNode
     */
    final void clearSelectedAreas() {
        selectedAreas.clear();
        selectionUpdated();
    }

    /**
     * Add a selected area. The method should only be called by VennDiagramRootNode
     * @param area
     */
    final void selectedArea(VennDiagramSingleArea<T> area) {
        selectedAreas.add(area);
        selectionUpdated();
    }
    
    /**
     * Remove a selected area. The method should only be called by VennDiagramRootNode
     * @param area
     */
    final void deselectedArea(VennDiagramSingleArea<T> area) {
        selectedAreas.remove(area);
        selectionUpdated();
    }
    
    /**
     * Each selected area must have a sameArea counterpart in the new diagram. Both sets are sorted
     * by the areas' natural order and the scan over new areas only moves forward; e.g. old
     * selection {B, D} against new [A', B', C', D'] skips A', takes B', skips C', takes D'.
     * Without a counterpart, next() throws NoSuchElementException.
     */
    private void updateSelectionAfterUpdate() {
        if (selectedAreas.isEmpty()) {
            // We do not have to update anything now
        } else {
            // The old and the new selected area are the same and in the same order
            SortedSet<VennDiagramSingleArea<T>> currentSelectedAreas = new TreeSet<>(selectedAreas);
            SortedSet<VennDiagramSingleArea<T>> newAreas = new TreeSet<>(vennDiagram.getSingleAreas());
            // Cleared before refilling so only areas of the new diagram remain; the TreeSet copy
            // above keeps the old ones for matching.
            selectedAreas.clear();
            Iterator<VennDiagramSingleArea<T>> newAreasIterator = newAreas.iterator();
            for (VennDiagramSingleArea<T> currentSelectedArea : currentSelectedAreas) {
                VennDiagramSingleArea<T> newArea = newAreasIterator.next();    // they are guaranteed to be in the same order
                while (!newArea.sameArea(currentSelectedArea)) {
                    newArea = newAreasIterator.next();
                }
                selectedAreas.add(newArea);
            }
            selectionUpdated();
        }
    }
    
    private void updateAreaProportionalLayoutSupported() {
        vennDiagramLayoutModel.checkAreaProportionalLayoutSupported();
    }
    
    private void selectionUpdated() {
        // Flattens the data of every selected area into one set, so an element lying in two
        // selected areas is reported once to subclasses.
        selectionUpdated(selectedAreas.stream().flatMap(sa -> sa.getArea().getData().stream()).collect(Collectors.toSet()));
    }
    
    protected void selectionUpdated(Set<T> selectedData) {
        // Implementing classes may override this in order to react on changes in the selection
    }
    
    final Set<VennDiagramArea<T>> getSelectedAreas() {
        // Returns the underlying areas in a new set built on each call, so changing it does not
        // affect the selection.
        return selectedAreas.stream().map(sa -> sa.getArea()).collect(Collectors.toSet());
    }
    
    final boolean isSelected(VennDiagramSingleArea<T> area) {
        return selectedAreas.contains(area);
    }
    
    public final Font getFont() {
        return textLayoutModel.getSizedFont();
    }
    
    final TextLayoutModel getTextLayoutModel() {
        return textLayoutModel;
    }
    
    final VennDiagramLayoutModel getVennDiagramLayoutModel() {
        return vennDiagramLayoutModel;
    }
    
    final boolean showLabels() {
        return vennDiagramLayoutModel.showLabels();
    }
    
    final boolean showCounts() {
        return vennDiagramLayoutModel.showCounts();
    }
    
    protected List<Color> getColors() {
        // TODO Default colors
        return Arrays.asList(
                Color.cyan, Color.magenta, Color.yellow);
    }
    
    protected final boolean isInUpdateBlock() {
    	return 0 < updateBlockLevel;
    }
    
    protected final void startUpdateBlock() {
    	updateBlockLevel++;
    }
    
    /**
     * Calling this more often than startUpdateBlock throws IllegalStateException. Only the
     * outermost end sends the deferred notification, once per listener, then resets the flag; e.g.
     * start, start, change, end (level 1, nothing sent), end (level 0, each listener told once).
     */
    protected final void endUpdateBlock() {
    	if (updateBlockLevel ==0) {
    		throw new IllegalStateException("No update block to finish");
    	}
    	updateBlockLevel--;
    	if (updateBlockLevel == 0 && diagramUpdated) {
    		for (VennDiagramListener listener : listeners) {
    			if (diagramUpdated) {
    				listener.diagramUpdated();
    			}
    		}
    		diagramUpdated = false;
    	}
    }
    
    /**
     * Only the text and layout settings are saved; data sets and selection are not part of the
     * state.
     */
    protected State getState() {
        State map = new State();
        map.put(KEY_TEXT, textLayoutModel.save());
        map.put(KEY_LAYOUT,  vennDiagramLayoutModel.save());

        return map;
    }
    
    protected void setState(State state) {
    	// The block makes the reset and both loads, each of which may fire events, end in at most
    	// one listener notification; setToFactory runs first so loading starts from defaults.
    	startUpdateBlock();
    	
        setToFactory();
        textLayoutModel.load(state.getChild(KEY_TEXT));
        vennDiagramLayoutModel.load(state.getChild(KEY_LAYOUT));
        
        endUpdateBlock();
    }
    
    protected void setToFactory() {
        textLayoutModel.setToFactory();
        textLayoutModel.setExpanded(true);
        vennDiagramLayoutModel.setToFactory();
    }
    
    /**
     * Lets the layout model ask whether proportional layout is possible; getDataSets is read
     * afresh on each call, so the answer follows the subclass's current data.
     */
    private class VennDiagramLayoutModelCallback implements VennDiagramLayoutModel.Callback {
        @Override
        public boolean isAreaProportionalLayoutSupported() {
            int datasetSize = getDataSets().size();
            return VennDiagramEditorModel.supportsAreaProportionalLayout(datasetSize);
        }
    }
}
