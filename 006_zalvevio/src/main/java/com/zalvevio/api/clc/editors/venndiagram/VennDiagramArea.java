/*
 * Pairs a set of elements with the geometric shape they are drawn in and with the data-set layouts
 * the region belongs to. Intersect and subtract combine the data and the shape at the same time.
 * They work on copies and return a new area, so neither operand is changed. An area's color mixes
 * the colors of its layouts, so overlapping regions show blended colors.
 */
package com.zalvevio.api.clc.editors.venndiagram;

import com.zalvevio.api.base.util.Named;

import java.awt.Color;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

class VennDiagramArea<T extends Named> {

    private final Set<T> data;
    private final Area shape;
    private final Collection<VennDiagramDataSetLayout<T>> dataSetLayouts;

    VennDiagramArea(Collection<T> data, Area shape, Collection<VennDiagramDataSetLayout<T>> dataSetLayouts) {
        // A LinkedHashSet keeps elements in insertion order, so getData and toString list them in
        // a stable order.
        this.data = new LinkedHashSet<>(data);
        this.shape = shape;

        this.dataSetLayouts = new ArrayList<>(dataSetLayouts);
    }

    public VennDiagramArea(Collection<T> data, Area shape, VennDiagramDataSetLayout<T> dataSetLayout) {
        this(data, shape, Collections.singleton(dataSetLayout));
    }

    public final Area getShape() {
        return shape;
    }

    public final int numberOfElements() {
        return data.size();
    }

    public final Set<T> getData() {
        return Collections.unmodifiableSet(data);
    }

    public Collection<String> getDataSetNames() {
        Collection<String> result = new ArrayList<>(dataSetLayouts.size());
        for (VennDiagramDataSetLayout<T> dataSetLayout : dataSetLayouts) {
            result.add(dataSetLayout.getName());
        }

        return result;
    }

    @SafeVarargs
    public final VennDiagramArea<T> intersect(VennDiagramArea<T>... others) {
        Set<T> dataIntersected = new LinkedHashSet<>(data);
        // The shape is cloned because Area.intersect changes the area it is called on.
        Area areaIntersected = (Area) shape.clone();
        Collection<VennDiagramDataSetLayout<T>> dataSetLayoutsCollected = new ArrayList<>(dataSetLayouts);

        for (VennDiagramArea<T> other : others) {
            dataIntersected.retainAll(other.data);
            areaIntersected.intersect(other.shape);
            // Layouts accumulate, so an intersection belongs to every set it was built from, and
            // its color mixes all of them.
            dataSetLayoutsCollected.addAll(other.dataSetLayouts);
        }

        return new VennDiagramArea<>(dataIntersected, areaIntersected, dataSetLayoutsCollected);
    }

    @SafeVarargs
    public final VennDiagramArea<T> subtract(VennDiagramArea<T>... others) {
        Set<T> dataSubtracted = new LinkedHashSet<>(data);
        Area areaSubtracted = (Area) shape.clone();

        for (VennDiagramArea<T> other : others) {
            dataSubtracted.removeAll(other.data);
            areaSubtracted.subtract(other.shape);
        }

        // Subtracting only removes region, so the result keeps this area's own layouts unchanged.
        return new VennDiagramArea<>(dataSubtracted, areaSubtracted, dataSetLayouts);
    }

    public final Color getColor() {
        return mixColors(dataSetLayouts.stream().map(d -> d.getColor()).collect(Collectors.toList()));
    }

    private static Color mixColors(Collection<Color> colors) {
        // Each channel is the root mean square of the inputs. Red values 255 and 0 give
        // sqrt((65025 + 0) / 2), about 180, which is brighter than the plain average of 127. Alpha
        // uses the plain mean. An empty color list makes getAsDouble throw NoSuchElementException.
        int r = (int) Math.sqrt((double) colors.stream().mapToInt((c) -> c.getRed() * c.getRed()).sum() / colors.size());
        int g = (int) Math.sqrt((double) colors.stream().mapToInt((c) -> c.getGreen() * c.getGreen()).sum() / colors.size());
        int b = (int) Math.sqrt((double) colors.stream().mapToInt((c) -> c.getBlue() * c.getBlue()).sum() / colors.size());
        int a = (int) colors.stream().mapToInt((c) -> c.getAlpha()).average().getAsDouble();
        return new Color(r, g, b, a);
    }

    @Override
    public final String toString() {
        return data.toString();
    }
}
