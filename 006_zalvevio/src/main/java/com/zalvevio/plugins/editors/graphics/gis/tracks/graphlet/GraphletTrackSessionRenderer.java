/*
 * Drawing contract that a graphlet track node offers its presentation model. It covers height and
 * scale setup, a background stamp, a three-step line graph sequence, and conversions between
 * sequence positions and canvas x coordinates.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.graphlet;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.LineGraphRenderer;

import java.awt.Color;

public interface GraphletTrackSessionRenderer extends TrackSessionRenderer<GraphletTrackSessionRenderer> {

    void drawScale(String min, String max);

    void setHeight(double height);

    void drawBackground(Color fgColor, Color bgColor);

    /**
     * Starts a graph, which must end with graphFinalize after the graphDrawToCanvasPos calls.
     */
    void graphInitialize(LineGraphRenderer.GraphTypeEnum type);

    void graphDrawToCanvasPos(double x, double y);
    void graphFinalize(Color fgColor, Color bgColor, boolean clearFirst, boolean highlight);

    Mapper<Integer, Double> getPositionMapper(InsertionPositionProvider insPoser);

    double adjustCanvasPosition(double canvasPos);

    double getCanvasPos(int pos);

    int getPosFromCanvas(double canvasX);
    double getEndCanvasPos();

}
