/*
 * Couples a data set's name and its changeable color with the area the set is drawn as.
 */
package com.zalvevio.api.clc.editors.venndiagram;

import com.zalvevio.api.base.util.Named;

import java.awt.Color;
import java.awt.Rectangle;

public final class VennDiagramDataSetLayout<T extends Named> {

    private final String name;
    private final VennDiagramArea<T> area;
    private Color color;

    public VennDiagramDataSetLayout(String name, VennDiagramAreaCreator<T> areaCreator, Color color) {
        this.name = name;
        // The creator receives this layout while it is still being built, so the area can refer
        // back to it. At this point only the name is set, and color is still null.
        this.area = areaCreator.createArea(this);
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public VennDiagramArea<T> getArea() {
        return area;
    }

    public Rectangle getBounds() {
        return area.getShape().getBounds();
    }

    public Color getColor() {
        return color;
    }

    public void updateColor(Color color) {
        this.color = color;
    }

    @Override
    public String toString() {
        return name + ": [ area: " + area.toString() + "]";
    }

    public interface VennDiagramAreaCreator<T extends Named> {
        VennDiagramArea<T> createArea(VennDiagramDataSetLayout<T> dataSetLayout);
    }
}
