/*
 * Builds the disjoint regions of a Venn diagram from the layouts of its data sets and keeps the
 * drawing width and height. For n layouts it makes 2^n - 1 single areas, one for each non-empty
 * combination of sets. Each area holds only the elements and shape that lie in exactly those sets
 * and in none of the others. The layout list is copied on construction and handed out only as an
 * unmodifiable view.
 */
package com.zalvevio.api.clc.editors.venndiagram;

import com.zalvevio.api.base.util.Named;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class VennDiagram<T extends Named>  {

    private static final BigInteger TWO = BigInteger.valueOf(2);

    private final List<VennDiagramDataSetLayout<T>> dataSetLayouts;
    private final Collection<VennDiagramSingleArea<T>> singleAreas;

    private final double width;
    private final double height;

    public VennDiagram(final List<VennDiagramDataSetLayout<T>> dataSetLayouts, final double width, final double height) {

        if(width < 0 || height < 0) {
            throw new IllegalArgumentException("Width and height must both be non-negative.");
        }

        this.dataSetLayouts = new ArrayList<>(dataSetLayouts);
        this.width = width;
        this.height = height;

        singleAreas = createAreas();
    }

    private Collection<VennDiagramSingleArea<T>> createAreas() {
        int numberOfSets = dataSetLayouts.size();
        // Each non-zero bit mask of n bits selects one combination: three sets give masks 1 to 7,
        // so 7 areas. With no layouts the count is 0 and no area is made.
        int numberOfAreas = TWO.pow(numberOfSets).intValue() - 1;

        Collection<VennDiagramSingleArea<T>> areas = new ArrayList<>(numberOfAreas);

        for (BigInteger setSelector = BigInteger.ONE; setSelector.intValue() <= numberOfAreas; setSelector = setSelector.add(BigInteger.ONE)) {
            // Starts from the lowest selected set, then intersects with every other selected set
            // and subtracts every unselected one. For example, mask 5 (binary 101) with three sets
            // gives set 0 intersected with set 2, minus set 1.
            int firstSet = setSelector.getLowestSetBit();
            VennDiagramArea<T> firstArea = dataSetLayouts.get(firstSet).getArea();
            for (int i = 0; i < dataSetLayouts.size(); ++i) {
                if (i != firstSet) {
                    VennDiagramArea<T> otherArea = dataSetLayouts.get(i).getArea();
                    if (setSelector.testBit(i)) {
                        firstArea = firstArea.intersect(otherArea);
                    } else {
                        firstArea = firstArea.subtract(otherArea);
                    }
                }
            }
            // The mask is stored with the area, so the area can be traced back to the sets that
            // produced it.
            areas.add(new VennDiagramSingleArea<>(firstArea, setSelector));
        }

        return areas;
    }

    public List<VennDiagramDataSetLayout<T>> getDataSetLayouts() {
        return Collections.unmodifiableList(dataSetLayouts);
    }

    Collection<VennDiagramSingleArea<T>> getSingleAreas() {
        return Collections.unmodifiableCollection(singleAreas);
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "VennDiagramGraphicsDTO" + dataSetLayouts.toString();
    }
}
