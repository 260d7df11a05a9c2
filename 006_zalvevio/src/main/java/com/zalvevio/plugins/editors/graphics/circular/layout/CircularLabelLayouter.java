/*
 * Contract for placing labels around a circle: labels are added or cleared, and getDrawingInfo
 * returns each label's target coordinates, justification and attachment height for a given radius.
 */
package com.zalvevio.plugins.editors.graphics.circular.layout;

import java.util.List;

public interface CircularLabelLayouter {

    void add(CircularLabelInfo labelinfo);

    void clear();

    List<LabelDrawingInfo> getDrawingInfo(double radius);

    public interface LabelDrawingInfo {
        public CircularLabelInfo getLabelInfo();

        public double getDestinationX();

        public double getDestinationY();

        public boolean isRightJustified();

        public double getLabelAttachmentY();
    }
}
