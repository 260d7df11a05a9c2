/*
 * Holds the state behind SelectionNode and changes the TrackSelection in response to mouse
 * callbacks. For drawing, it turns the selection into at most one FeatureInfo in insertion
 * coordinates. The node's edge enter and exit calls set inLeftEdge and inRightEdge and switch the
 * mouse mode. On a press these flags decide which end of the region stays fixed. Each later drag
 * position then forms a new region with that fixed end until release clears isDragging. Hover
 * calls set the highlight and the status text through the active rendering context.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.coord;

import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.MouseMovedSelectionClcEvent;

import java.awt.Font;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;

/**
 * PresentationModel for selecting a selected area on the chromosome track.
 *
 */
public class SelectionNodePresentationModel {

    private final TrackSelection<?> selection;
    private final Genome genome;
    private final Chromosome chromosome;
    private final TickFontModel fontModel;
    private final ActiveRenderingContext activeContext;
    private final BackgroundRenderingContext backgroundContext;

    private final InsertionPositionProvider insPoser;

    /**
     * inLeftEdge and inRightEdge mirror the node's edge state and are read only on press.
     * fixedPosition is the reference position that stays put while dragging.
     */
    private boolean inLeftEdge = false;
    private boolean inRightEdge = false;
    private boolean isDragging = false;
    private int fixedPosition = 0;

    /**
     * Constructor
     *
     * @param selection         Track selection.
     * @param genome            The genome
     * @param chromosome        The chromosome
     * @param activeContext     active rendering context
     * @param backgroundContext background rendering context
     * @param fontModel         Font model
     * @param insPoser          insertion position provider
     */
    public SelectionNodePresentationModel(TrackSelection<?> selection, Genome genome, Chromosome chromosome,
                                          ActiveRenderingContext activeContext, BackgroundRenderingContext backgroundContext, TickFontModel fontModel,
                                          InsertionPositionProvider insPoser) {
        this.selection = selection;
        this.genome = genome;
        this.chromosome = chromosome;
        this.activeContext = activeContext;
        this.backgroundContext = backgroundContext;
        this.fontModel = fontModel;
        this.insPoser = insPoser;
    }

    /**
     * Get feature info of the features to draw.
     *
     * @param insStart Start of the area to check for features.
     * @param insEnd   End of the area  to check for features..
     * @return The feature infos.
     */
    public List<FeatureInfo> getFeatureInfos(int insStart, int insEnd) {
        // A selection on another chromosome, compared through the genome's compatible chromosome,
        // gives nothing to draw.
        if (!chromosome.equals(genome.getCompatibleChromosome(selection.getChromosome()))) {
            return Collections.emptyList();
        }
        Region refRegion = selection.getRegion();
        if (refRegion == null) {
            return Collections.emptyList();
        }
        // The region is converted to insertion coordinates so it matches the insStart and insEnd
        // range passed in.
        Region insRegion = insPoser.convertReferenceRegionToInsertionRegion(refRegion);
        int insStartPos = insRegion.getFirstPos().getMin();
        int insEndPos = insRegion.getLastPos().getMax();
        // && binds tighter than ||. A region with a length must overlap the range strictly: region
        // 5–15 against range 15–30 fails because 15 < 15 is false. A zero-length region passes
        // when it lies inside the range, ends included: region 10–10 against range 10–20 passes
        // the second test.
        if (insStart < insEndPos && insStartPos < insEnd || insStartPos == insEndPos
                && (insStart <= insEndPos && insStartPos <= insEnd)) {
            // The region is coloured with the selection colour and prepared with the active
            // context before it is returned.
            FeatureInfo info = new FeatureInfo(null, insRegion, SelectionTools.SELECTION_COLOR, 0);
            info.prepareForRendering(activeContext);
            return Collections.singletonList(info);
        } else {
            return Collections.emptyList();
        }
    }

    public ActiveRenderingContext getActiveRenderingContext() {
        return activeContext;
    }

    public Font getFont() {
        return fontModel.getFont();
    }

    public void renderingDone() {
        // The selection is reported only when the background context asks for rendering reports.
        if (backgroundContext.reportRendering()) {
            backgroundContext.objectsRendered("selection", selection);
        }
    }

    public void handleMouseOverFeature(MouseEvent e, FeatureInfo f) {
        // This model is registered as the highlight source, which is what highlight checks later.
        activeContext.highlightObject(this, f);
        activeContext.setStatusInformation(this, getSelectionStatusInformation(selection));
    }

    public void handleMouseLeavingFeature() {
        activeContext.highlightObject(this, null);
        activeContext.clearStatusInformation(this);
    }

    public boolean highlight(FeatureInfo info) {
        // True only if this model set the highlight and the highlighted object equals the given
        // info.
        return activeContext.isHighlightSource(this) && info.equals(activeContext.getHighlightedObject());
    }

    public void handleMousePressed(MouseEvent e, FeatureInfo f) {
        // A press on the left edge keeps the right end (last maximum) fixed, and a press on the
        // right edge keeps the left end (first minimum) fixed. With a null region, isDragging is
        // still set but fixedPosition keeps its previous value.
        if (inLeftEdge) {
            isDragging = true;

            Region region = selection.getRegion();
            if (region != null) {
                fixedPosition = region.getLastPos().getMax();
            }

        } else if (inRightEdge) {
            isDragging = true;

            Region region = selection.getRegion();
            if (region != null) {
                fixedPosition = region.getFirstPos().getMin();
            }
        }
    }

    public void handleMouseReleased(MouseEvent e, FeatureInfo f) {
        // Ends the drag. The edge flags stay as they are until the node reports an exit.
        isDragging = false;
    }

    public void handleMouseEnteredFeatureLeftEdge() {
        // Shows the west drag mode while the pointer is on the left edge. The exit call resets the
        // mode to null.
        activeContext.setMouseMode(this, MouseMode.DRAG_LEFT_RIGHT_MODE_W);
        inLeftEdge = true;
    }

    public void handleMouseExitedFeatureLeftEdge() {
        activeContext.setMouseMode(this, null);
        inLeftEdge = false;
    }

    public void handleMouseEnteredFeatureRightEdge() {
        // Shows the east drag mode while the pointer is on the right edge.
        activeContext.setMouseMode(this, MouseMode.DRAG_LEFT_RIGHT_MODE_E);
        inRightEdge = true;
    }

    public void handleMouseExitedFeatureRightEdge() {
        activeContext.setMouseMode(this, null);
        inRightEdge = false;
    }

    public void handleMouseInSelection(ClcMouseEvent event, boolean isInFeature) {
        // Fires the event with the region and the inside flag. Without a region it fires false and
        // null.
        if (selection != null && selection.getRegion() != null) {
            Region region = selection.getRegion();
            activeContext.fireClcDrawingEvent(MouseMovedSelectionClcEvent.class,
                    new MouseMovedSelectionClcEvent(isInFeature, region));
        } else {
            activeContext.fireClcDrawingEvent(MouseMovedSelectionClcEvent.class,
                    new MouseMovedSelectionClcEvent(false, null));
        }
    }

    public void handleMouseDragged(ClcMouseEvent event, FeatureInfo f, int position) {
        // Drags are ignored while the selection is empty, even during an edge drag.
        if (selection.isEmpty()) {
            return;
        }
        if (isDragging) {
            updateSelection(position);
        }
    }

    private void updateSelection(int pos) {
        // A position of -1, or one equal to the fixed end, is skipped, so a drag never produces a
        // zero-length region.
        if (pos == -1 || pos == fixedPosition) {
            return;
        }
        // Min and max let the drag cross the fixed end. With fixed 500, position 320 gives 320–500
        // and position 620 gives 500–620.
        selection.setRegion(new Region(Math.min(pos, fixedPosition), Math.max(pos, fixedPosition)));
        activeContext.setStatusInformation(this, getSelectionStatusInformation(selection));
    }

    /**
     * Gives the region's user string and size for the status bar, or "No selection" when there is
     * no region.
     */
    public static String getSelectionStatusInformation(TrackSelection<?> selection) {
        Region region = selection.getRegion();
        if (region != null) {
            return String.format("Selection: %s size %d", region.toUserString(), region.getSize());
        }

        return "No selection";
    }
}
