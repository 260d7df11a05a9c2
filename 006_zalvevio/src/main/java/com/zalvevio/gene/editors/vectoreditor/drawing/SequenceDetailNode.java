/*
 * Shows a zoomed, letter-level view of the current selection, or of the whole sequence when
 * nothing is selected, with a few flanking positions on each side. setChild works out how many
 * positions fit in the node's width. It then lays them out either as one window or, when the
 * selection is too long, as two windows around its start and end. addNewChild fills each window
 * with feature rows, letter rows and selection overlays for both strands. The content is rebuilt
 * from scratch on selection or feature changes of the sequence, on any change of the feature
 * layout and show side-panel models, and on rescaling; cleanup detaches those listeners.
 */
package com.zalvevio.gene.editors.vectoreditor.drawing;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.editors.graphics.sequence.DefaultPositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ScalingSensitiveLayouter;
import com.zalvevio.api.clc.plugins.editors.graphics.GraphicsPrinterCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.LinearSequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.FeatureNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.features.FeatureInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.features.HeadsAndTailsFeatureProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeaturePositionMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureSpreadMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SpacingMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.plugins.editors.graphics.sequence.features.SequenceSelectionFeatureProvider;

import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputListener;

public class SequenceDetailNode extends SequentialChildNode implements Cleanupable {
    /**
     * Upper bound on flanking positions per side, and the starting number of selection positions
     * kept in each split window. It also sets the minimum width of 2*8+4 = 20 positions.
     */
    private final int mrgn = 8;
    private final BasicIndexer indexProvider;
    private final Sequence sequence;
    private final LinearSequenceTypeCanvasRendererContext canvasRendererContext;
    private final SequenceTypeEditorModel editorModel;
    private final GraphicsPrinterCanvasRendererFactory canvasRendererFactory;
    /**
     * Container for everything this node draws; it is null until the first setChild call and
     * replaced on every later one.
     */
    private ChildDrawingNode sequenceChild = null;
    private final SidePanelListener sidePanelListener;
    private ObjectListener listener = null;

    /**
     * Builds the content once right away, then registers the listeners that rebuild it. cleanup
     * removes the instances kept in the fields, so those must stay the registered ones.
     */
    public SequenceDetailNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, LinearSequenceTypeCanvasRendererContext canvasRendererContext, BasicIndexer indexer, GraphicsPrinterCanvasRendererFactory canvasRendererFactory) {
        super(letterPositionProvider, linePositionProvider, 0, 30);
        this.canvasRendererContext = canvasRendererContext;
        this.editorModel = canvasRendererContext.getEditorModel();
        this.canvasRendererFactory = canvasRendererFactory;
        this.indexProvider = indexer;
        this.sequence = indexer.getSequence();
        setChild();

        listener = new ObjectListener() {
            public void eventOccurred(ObjectEvent event) {
                // Only selection and feature changes matter here; any other sequence event leaves
                // the view as it is.
                if (event instanceof SequenceSelectionChangedEvent || event instanceof SequenceFeatureChangedEvent) {
                    setChild();
                }
            }
        };
        sequence.addListener(listener);

        sidePanelListener = new SidePanelListener() {
            public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                setChild();
            }
        };
        // Any change in either side-panel model, whatever its kind, triggers a full rebuild.
        this.editorModel.getFeatureLayoutModel().addSidePanelListener(sidePanelListener, true);
        this.editorModel.getFeatureShowModel().addSidePanelListener(sidePanelListener, true);

        // Marks every mouse event it receives as consumed, so clicks, moves and drags inside the
        // detail view are flagged as handled at this node.
        addMouseInputListener(new MouseInputListener() {

            public void mouseClicked(MouseEvent e) {
                e.consume();
            }


            public void mousePressed(MouseEvent e) {
                e.consume();
            }


            public void mouseReleased(MouseEvent e) {
                e.consume();
            }


            public void mouseEntered(MouseEvent e) {
                e.consume();
            }


            public void mouseExited(MouseEvent e) {
                e.consume();
            }


            public void mouseDragged(MouseEvent e) {
                e.consume();
            }


            public void mouseMoved(MouseEvent e) {
                e.consume();
            }
        });
    }


    /**
     * Cleans the current content and undoes the three listener registrations made in the
     * constructor. Without it, the sequence and the editor models keep references to this node
     * through the anonymous listeners.
     */
    public void cleanup() {
        if (sequenceChild != null) {
            sequenceChild.cleanup();
        }
        editorModel.getFeatureLayoutModel().removeSidePanelListener(sidePanelListener);
        editorModel.getFeatureShowModel().removeSidePanelListener(sidePanelListener);
        sequence.removeListener(listener);
    }


    /**
     * Rebuilds because the usable width, and with it how many positions fit, depends on the
     * horizontal scale; before the first child exists there is nothing to replace.
     */
    public void setScale(double scaleX, double scaleY) {
        super.setScale(scaleX, scaleY);
        if (sequenceChild != null) {
            setChild();
        }
    }


    /**
     * Always discards the previous content first, so repeated calls never stack children.
     */
    protected void setChild() {
        if (sequenceChild != null) {
            sequenceChild.cleanup();
            removeChild(sequenceChild);
        }
        if (sequence == null) {
            return;
        }
        // The node's width at the current scale, divided by the unscaled letter width, gives how
        // many letters fit. For example, 150 units at 10 per letter gives 15, which is raised to
        // the minimum of 20 positions and widens the usable end to 200.
        double thisEndCoordinate = currentPositionProvider.getEndCoordinate(scaleX);
        double positionWidth = letterPositionProvider.getPositionWidth(1.0);
        int maxPositions = (int) Math.floor(thisEndCoordinate / positionWidth);
        if (maxPositions < 2 * mrgn + 4) {
            maxPositions = 2 * mrgn + 4;
            thisEndCoordinate = maxPositions * positionWidth;
        }

        // With no selection, the whole sequence from 0 to its length is treated as the selected
        // region.
        Region region = sequence.getSelection().getRegion();
        if (region == null) {
            region = new Region(0, sequence.getLength());
        }
        // Flank size is a quarter of the room left after two gap positions, capped at 8. For
        // example, 20 positions give (20-2)/4 = 4, and 60 positions give 14, capped to 8.
        int margin = (maxPositions - 2) / 4;
        if (margin > mrgn) {
            margin = mrgn;
        }
        // Start comes from the first interval and end from the last interval the loop visits, so a
        // multi-interval selection is handled as one span from its first to its last interval.
        int start = region.getIntervalAt(0).getFirstPos().getMin();
        int end = 0;
        for (Interval interval : region) {
            end = interval.getLastPos().getMax();
        }
        // Swapped so start is never after end.
        if (end < start) {
            int tmp = start;
            start = end;
            end = tmp;
        }
        // Flanks are clipped to the sequence bounds, so startMargin and endMargin below can be
        // smaller than margin near either end of the sequence.
        int marginStart = start - margin;
        int marginEnd = end + margin;
        if (marginStart < 0) {
            marginStart = 0;
        }
        if (marginEnd > sequence.getLength()) {
            marginEnd = sequence.getLength();
        }

        int startMargin = start - marginStart;
        int endMargin = marginEnd - end;
        // -1 means one contiguous window; any other value is the number of selection positions
        // kept next to each flank in two separate windows.
        int regionPositions = -1;
        int distance = end - start;
        // A selection longer than 18 positions is always split, starting with 8 positions at each
        // end.
        if (distance > 2 * mrgn + 2) {
            distance = 2 * mrgn + 2;
            regionPositions = mrgn;
        }
        // Also splits a shorter selection when flanks plus selection overflow the width, then
        // shrinks each part to fit, capped at margin. For example, with 20 positions, margin 4 and
        // selection 100..115: 4+15+4 = 23 > 20, so (20-4-4-2)/2 = 5, capped to 4, giving windows
        // 96..104 and 111..119.
        if (startMargin + distance + endMargin > maxPositions) {
            regionPositions = ((maxPositions - startMargin - endMargin) - 2) / 2;
            if (regionPositions > margin) {
                regionPositions = margin;
            }
        }

        // Its cleanup cleans every child before removing them all, so the nodes built in
        // addNewChild are released together.
        sequenceChild = new ChildDrawingNode(true) {
            public void cleanup() {
                for (ChildDrawingNode child : getChildren()) {
                    child.cleanup();
                }
                removeAllChildren();
            }
        };
        sequenceChild.setOffset(0, 15);

        // Coordinates of the selection's first and last position at the current scale; the windows
        // are centred on these anchors.
        double startCoordinate = currentPositionProvider.getCoordinate(start, RenderPosition.DIRECTION_FORWARD, scaleX);
        double endCoordinate = currentPositionProvider.getCoordinate(end, RenderPosition.DIRECTION_BACKWARD, scaleX);

        // Single window: centred on the middle of the selection, then pushed to stay inside
        // 0..thisEndCoordinate. For example, anchors 50 and 70 with a window of 18 positions at
        // width 10 give centre 60 and half width 90; since 60-90 < 0, the window starts at 0.
        if (regionPositions == -1) {
            double x = (startCoordinate + endCoordinate) / 2;
            double halfWidth = (marginEnd - marginStart) * positionWidth / 2;
            if (x - halfWidth < 0) {
                x = 0;
            } else if (x + halfWidth > thisEndCoordinate) {
                // Pinned so the window's right edge lands on the usable end.
                x = thisEndCoordinate - halfWidth * 2;
            } else {
                x -= halfWidth;
            }
            addNewChild(marginStart, marginEnd, x);
        } else {
            // Two windows: the left holds the start flank plus regionPositions, and the right
            // holds regionPositions plus the end flank. Their centres must be at least both half
            // widths plus two letter widths apart, which leaves a two-position gap.
            double halfWidth1 = (startMargin + regionPositions) * positionWidth / 2;
            double halfWidth2 = (endMargin + regionPositions) * positionWidth / 2;
            double betweenDistance = halfWidth1 + halfWidth2 + 2 * positionWidth;
            double x1 = startCoordinate;
            double x2 = endCoordinate;
            // Each centre is first clamped so its window stays inside the usable width.
            if (x2 > thisEndCoordinate - halfWidth2) {
                x2 = thisEndCoordinate - halfWidth2;
            }
            if (x1 < halfWidth1) {
                x1 = halfWidth1;
            }
            // Any shortfall is split: the left window moves left by half (less if it reaches 0)
            // and the right window takes the rest. If that pushes the right window past the end,
            // it is clamped and the left window moves further left by the overflow. For example,
            // width 10, half widths 80 and 80, centres 300 and 350: 180 is needed, the shortfall
            // is 130, so 300 becomes 235 and 350 becomes 415.
            double movement = betweenDistance - (x2 - x1);
            if (movement > 0) {
                double move1 = x1;
                x1 -= movement / 2;
                if (x1 < halfWidth1) {
                    x1 = halfWidth1;
                }
                move1 -= x1;

                x2 += movement - move1;
                if (x2 > thisEndCoordinate - halfWidth2) {
                    double move2 = x2;
                    x2 = thisEndCoordinate - halfWidth2;
                    move2 -= x2;

                    x1 -= move2;
                }
            }
            // Windows are passed by their left edges. For example, selection 100..200 with margin
            // 8 and regionPositions 8 gives positions 92..108 and 192..208.
            addNewChild(marginStart, start + regionPositions, x1 - halfWidth1);
            addNewChild(end - regionPositions, marginEnd, x2 - halfWidth2);
        }
        // Added only after all of its children are in place.
        addChild(sequenceChild);
    }

    /**
     * Fills one window covering positions start..end, drawn from x offset position. The positive
     * strand sits above the centre line at -7.5 and the negative strand below it at +7.5, each
     * with a feature row and an overhang-aware letter row. Then comes the first shown
     * restriction-site graph between them, and last a selection overlay per strand.
     */
    private void addNewChild(int start, int end, double position) {
        // Both providers map the same positions at the unscaled letter width with no spacing,
        // independent of this node's scale, so each window is a fixed number of letters wide.
        PositionProvider newLetterPositionProvider = new DefaultPositionProvider(new RenderPosition(start, RenderPosition.DIRECTION_FORWARD), new RenderPosition(end, RenderPosition.DIRECTION_BACKWARD), SpacingMode.NO_SPACING, letterPositionProvider.getPositionWidth(1.0));
        PositionProvider newLinePositionProvider = new DefaultPositionProvider(new RenderPosition(start, RenderPosition.DIRECTION_FORWARD), new RenderPosition(end, RenderPosition.DIRECTION_BACKWARD), SpacingMode.NO_SPACING, letterPositionProvider.getPositionWidth(1.0));
        FeatureRenderSettings sfrs = new FeatureRenderSettings();
        // Selection overlay settings: a third of the normal selection transparency, blunt ends,
        // unconnected pieces, and a half width of 7.5, matching each row's distance from the
        // centre line.
        sfrs.transparency = SelectionTools.SELECTION_TRANSPARENCY / 3;
        sfrs.isSelection = true;
        sfrs.frontEndType = FeatureRenderSettings.BLUNT_END;
        sfrs.connect = false;
        sfrs.halfWidth = 15f / 2;
        FeatureRenderSettings frs = new FeatureRenderSettings();
        frs = (FeatureRenderSettings) frs.clone();
        // Feature rows show no names and pile features directly on the sequence.
        frs.nameMode = FeatureNameMode.NONE;
        frs.spread = FeatureSpreadMode.PILED;
        frs.position = FeaturePositionMode.ON_SEQUENCE;


        // One heads-and-tails provider is shared by both feature rows and both letter rows, so the
        // letter rows test for overhangs against the same provider the feature rows draw from.
        FeatureInfoProvider featureProvider = new HeadsAndTailsFeatureProvider(editorModel.getFeatureShowModel(), new SequenceIndexer(sequence), sequence);
        InfoProvider[] infoProviders = editorModel.getSequenceInfoModel().getDataProviders();
        FeatureNode featureNode = new FeatureNode(canvasRendererContext, editorModel.getFeatureShowModel(), newLetterPositionProvider, newLinePositionProvider, featureProvider, FeatureStrandMode.POSITIVE_AND_UNDEFINED, indexProvider, frs, canvasRendererContext.getFeatureListener(0), null);
        featureNode.setOffset(position, -15.0 / 2);
        sequenceChild.addChild(featureNode);
        // Laid out once at build time; later scale changes go through setScale and a full rebuild.
        featureNode.doLayoutWithPresentScaling(false);
        // true marks the upper, positive-strand row, which replaces letters where negative-strand
        // single-stranded features are found.
        ChildDrawingNode letterNode = new OverhangSequenceLettersNode(newLetterPositionProvider, newLinePositionProvider, canvasRendererContext, new SequenceIndexer(sequence), SequencePart.SINGLE, true, featureProvider, canvasRendererFactory);
        letterNode.setOffset(position, -15.0 / 2);
        sequenceChild.addChild(letterNode);

        featureNode = new FeatureNode(canvasRendererContext, editorModel.getFeatureShowModel(), newLetterPositionProvider, newLinePositionProvider, featureProvider, FeatureStrandMode.NEGATIVE, indexProvider, frs, canvasRendererContext.getFeatureListener(1), null);
        featureNode.setOffset(position, 15.0 / 2);
        sequenceChild.addChild(featureNode);
        featureNode.doLayoutWithPresentScaling(false);
        letterNode = new OverhangSequenceLettersNode(newLetterPositionProvider, newLinePositionProvider, canvasRendererContext, new SequenceIndexer(sequence), SequencePart.SINGLE, false, featureProvider, canvasRendererFactory);
        letterNode.setOffset(position, 15.0 / 2);
        sequenceChild.addChild(letterNode);

        SequenceInfoModel model = editorModel.getSequenceInfoModel();
        // Only the first info provider that is shown and is a restriction-site provider gets a
        // node; the break stops after it, so any other shown providers get none.
        for (int i = 0; i < infoProviders.length; i++) {
            if (model.showGraph(i)) {
                if (infoProviders[i] instanceof RestrictionSiteInfoProvider) {
                    ChildDrawingNode child = ((RestrictionSiteInfoProvider) infoProviders[i]).getInfoProviderModel().getSequenceNode(newLetterPositionProvider, newLinePositionProvider, null, canvasRendererContext, sequence, new Source<Double>() {
                        public Double get() {
                            return 30D / 2;
                        }
                    }, true);

                    // Placed at y 0, on the centre line between the two strand rows.
                    child.setOffset(position, 0.0);
                    sequenceChild.addChild(child);
                    if (child instanceof ScalingSensitiveLayouter) {
                        ((ScalingSensitiveLayouter) child).doLayoutWithPresentScaling(false);
                    }
                    break;
                }
            }
        }

        // Selection overlays are added last. They use a selection-based feature provider, the
        // selection settings, and the canvas context's selection listeners 0 and 1 for the upper
        // and lower rows.
        featureNode = new FeatureNode(canvasRendererContext, editorModel.getFeatureShowModel(), newLetterPositionProvider, newLinePositionProvider, new SequenceSelectionFeatureProvider(sequence), FeatureStrandMode.POSITIVE_AND_UNDEFINED, indexProvider, sfrs, canvasRendererContext.getSelectionListener(0));
        featureNode.setOffset(position, -15.0 / 2);
        sequenceChild.addChild(featureNode);

        featureNode = new FeatureNode(canvasRendererContext, editorModel.getFeatureShowModel(), newLetterPositionProvider, newLinePositionProvider, new SequenceSelectionFeatureProvider(sequence), FeatureStrandMode.NEGATIVE_AND_UNDEFINED, indexProvider, sfrs, canvasRendererContext.getSelectionListener(1));
        featureNode.setOffset(position, 15.0 / 2);
        sequenceChild.addChild(featureNode);
    }
}
