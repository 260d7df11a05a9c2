/*
 * Contract for a layer of labels: labels go in as LabelInfo and come out as LabelItems with their
 * bounding coordinates, all of them or those within a horizontal pixel range.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import java.util.List;

public interface LabelLayer
{

    public static interface LabelItem
    {

        public LabelInfo getLabel();

        public double getMinX();

        public double getMaxX();

        public double getMinY();

        public double getMaxY();

    }

    public void addLabel(LabelInfo info);

    public void clear();

    public void refresh();

    public List<LabelItem> getLabels();

    public List<LabelItem> getLabelsInRange(double leftPixel, double rightPixel);

    public double getWidth2();

    public double getHeight2();

}
