/*
 * Builds and draws the lane area of a gel view. The constructor reads the gel's lanes and the side
 * panel model from the editor and adds one child node per lane, placed left to right in steps of
 * the lane width, with an optional marker lane first. internalDraw fills one background rectangle
 * wide enough for every lane plus the gap after the marker lane. getMinY reports the lowest point
 * any lane node reaches, and the editor uses it when fitting the view.
 */
package com.zalvevio.plugins.editors.graphics.gel;

import com.zalvevio.api.clc.datatypes.bioinformatics.gel.GelLane;
import com.zalvevio.api.clc.datatypes.bioinformatics.gel.Gelable;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.util.Iterator;
import java.util.List;

// Draws the gel background and holds one child node per lane
class GelChildNode extends ChildDrawingNode {

    /**
     * Not final because cleanup sets it to null to drop the reference to the editor.
     */
    private GelEditor editor;
    private final GelSidePanelModel model;

    // Gives editor a chance to let go of resources that have explicitly been requested
    @Override
    public void cleanup() {
        super.cleanup();
        editor = null;
    }

    /**
     * Lane layout is fixed at construction, so a change to the gel or the model needs a new node,
     * which the editor's createRootNode builds.
     */
    GelChildNode(GelEditor editor) {
        this.editor = editor;

        // Create lane nodes
        Gelable gel = editor.getGel();
        List<GelLane> lanes = gel.getLanes();
        // Counts the lane slots used so far; the marker lane, when present, takes slot 0.
        int slot = 0;
        model = editor.getModel();

        // Handle marker lane
        if (model.getIncludeMarker()) {
            // The marker lane is built from the gel's user markers, each added as a band at that
            // size with 0 as the second argument.
            GelLane lane = new GelLane();

            if (editor.getModel().getIncludeMarker()) {
                Iterator<Integer> iter = gel.getUserMarkers().iterator();

                while (iter.hasNext()) {
                    lane.addBand(iter.next(), 0);
                }
            }

            lane.setMarkerLane(true);
            lane.setName("Markers [bp]");

            GelLaneChildNode node =
                new GelLaneMarkerChildNode(editor, lane);
            // Each node is centred in its slot and placed 5.0 below the top; for slot 0 with a
            // lane width of 30 the x offset is 15.
            node.setOffset(
                editor.getLaneWidth() / 2.0f +
                editor.getLaneWidth() * slot, 5.0);
            addChild(node);
            slot++;
        }

        // Now handle the user-input lanes
        Iterator<GelLane> i = lanes.iterator();

        while (i.hasNext()) {
            GelLane lane = i.next();
            GelLaneChildNode node = new GelLaneChildNode(editor, lane);
            // With markers shown, user lanes are moved two extra slots right, leaving a two-lane
            // gap after the marker lane. With width 30 and two lanes, the marker sits at 15 and
            // the lanes at 105 and 135.
            int count = slot;

            if (model.getIncludeMarker()) {
                count += 2;
            }

            node.setOffset(
                editor.getLaneWidth() / 2.0f + editor.getLaneWidth() * count,
                5.0);
            addChild(node);
            slot++;
        }
    }

    /**
     * Starts from 0, so the result is never above 0; it is the most negative minY among the lane
     * nodes.
     */
    public double getMinY() {
        double minY = 0;

        synchronized(getChildren()) {
            Iterator<ChildDrawingNode> i = getChildren().iterator();

            while (i.hasNext()) {
                // Every child is cast to GelLaneChildNode, which holds because the constructor
                // adds only GelLaneChildNode and GelLaneMarkerChildNode nodes.
                GelLaneChildNode node = (GelLaneChildNode) i.next();
                double m = node.getMinY();

                if (m < minY) {
                    minY = m;
                }
            }
        }

        return minY;
    }

    protected DrawingResult internalDraw(
        Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer,
        double minX, double maxX, double minY, double maxY) {
        int laneCount = editor.getGel().getLanes().size();

        // Adds three lanes of width: the marker lane and the two-lane gap. Two user lanes of width
        // 30 give 5 * 30 = 150, which covers the last lane at 135.
        if (model.getIncludeMarker()) {
            laneCount += 3;
        }

        float x = laneCount * editor.getLaneWidth();
        // The height follows the parent's vertical scale, 100 units per scale step, less this
        // node's own y offset, so the rectangle ends at the same place however far down the node
        // sits.
        float y = (float) getParent().getScaleY() * 100.0f -
                      (float) getOffsetY();
        GeneralPath gp = new GeneralPath();
        gp.moveTo(0, 0);
        gp.lineTo(x, 0);
        gp.lineTo(x, y);
        gp.lineTo(0, y);
        gp.closePath();
        g2d.setColor(model.getLaneColor());
        g2d.fill(gp);
        g2d.setColor(Color.black);
        g2d.draw(gp);

        return DrawingResult.NORMAL;
    }
}
